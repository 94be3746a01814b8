package net.nortavan.logpush;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base class for POSTing JSON.
 */
abstract class PostJsonTask implements RetryableTask {
    private static final String TAG = PostJsonTask.class.getSimpleName();

    /**
     * Override this method to specify POST URL. This method should be as free
     * from any side-effects as possible since this run on a worker thread.
     * @return URL to be navigated.
     */
    protected abstract URL getUrl() throws MalformedURLException;

    /**
     * Override this method if this task needs to do anything after successfully
     * POSTing JSON and receiving an OK response.
     */
    protected void onSuccess(RichHandler handler, HttpResponse resp) {
    }

    /**
     * Override this method to generate a JSON as POST body. This method
     * should be as free from any side-effects as possible since this run on a
     * worker thread.
     * @return JSONObject object for POST body. null will be returned
     * instead for POST nothing and finish everything immediately.
     * @throws JSONException call fails if JSON is unable to be generated.
     */
    protected abstract JSONObject genJson() throws JSONException;

    protected HttpResponse postJson(URL url, JSONObject json) throws IOException {
        return Network.postJson(url, json);
    }

    @Override
    public boolean attempt(RichHandler handler) {
        // Starts as success, so responses that are neither OK nor server errors (for example 4xx)
        // are not retried.
        boolean successful = true;

        try {
            JSONObject json = this.genJson();
            if (json == null) {
                Logger.lib.d(TAG, this.getName() + ": JSON is null. Stopped.");
            } else {
                URL url = this.getUrl();
                Logger.lib.v(TAG, this.getName() + ": POSTing " + url + ", " + json);
                HttpResponse resp = this.postJson(url, json);
                Logger.lib.v(TAG, this.getName() + ": " + resp);
                // A server error returns false so the task is retried.
                if (resp.isServerError()) {
                    Logger.lib.i(TAG, this.getName() + ": Server error");
                    successful = false;
                } else if (resp.isOk()) {
                    // The POST already succeeded, so a failure in onSuccess is logged and does not
                    // trigger a retry.
                    try {
                        this.onSuccess(handler, resp);
                    } catch (RuntimeException e) {
                        Logger.lib.e(TAG, this.getName() + ": Exception during onSuccess()", e);
                    }
                }
            }
        } catch (MalformedURLException | JSONException e) {
            Logger.lib.e(TAG, this.getName(), e);
            // SendErrorTask does not report its own failures, which would otherwise post error
            // reports in a loop.
            if(!(this instanceof SendErrorTask)) {
                String error = ExceptionUtil.getStackTrace(e);
                reportError(handler, error);
            }
        } catch (IOException | RuntimeException e) {
            Logger.lib.i(TAG, this.getName() + ": Exception during send", e);
            successful = false;
        }

        return successful;
    }

    private void reportError(final RichHandler handler, String error) {
        final SendErrorTask sendErrorTask = new SendErrorTask(error);
        // The error report is attempted once as a plain Runnable, and its result is ignored.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendErrorTask.attempt(handler);
            }
        });
    }
}
