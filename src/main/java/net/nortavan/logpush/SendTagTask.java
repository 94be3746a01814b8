/*
 * Reads a snapshot of the queue in genJson and deletes it only in onSuccess, so a failed or
 * retried send keeps every change. lastTagId carries the cutoff from genJson to onSuccess.
 */
package net.nortavan.logpush;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the queued tag changes in order, and removes from the queue just the ones it sent.
 */
final class SendTagTask extends PostJsonTask {
    private static final String TAG = SendTagTask.class.getSimpleName();

    private final Settings settings;
    private final String token;
    private final LPDbAdapter dbAdapter;
    /**
     * Set by each genJson call and read by onSuccess, so the two must run in that order within one
     * attempt; a retry reads it again and picks up changes queued meanwhile.
     */
    private long lastTagId;

    SendTagTask(Settings settings, String token, LPDbAdapter dbAdapter) {
        this.settings = settings;
        this.token = token;
        this.dbAdapter = dbAdapter;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(settings.getBaseUrl() + "/tags");
    }

    @Override
    protected JSONObject genJson() throws JSONException {
        lastTagId = dbAdapter.getLastTagId();
        if (lastTagId == LPDbAdapter.NO_TAG_ID) {
            // An empty queue yields no body; in LogPushTest the second flush finds nothing and no
            // second /tags post appears.
            return null;
        }
        return new JSONObject()
                .put("application_id", settings.getApplicationId())
                .put("secret_key", settings.getSecretKey())
                .put("token", token)
                .put("tags", dbAdapter.getTags(lastTagId));
    }

    @Override
    protected void onSuccess(RichHandler handler, HttpResponse resp) {
        // Uses the id read in genJson, not the current maximum, so tags set while the request was
        // in flight wait for the next flush.
        dbAdapter.deleteTags(lastTagId);
    }

    @Override
    public String getName() {
        return TAG;
    }
}
