/*
 * Posts a library error as {"error": text} to the /error path of the constant default base. Its
 * URL and body come only from that constant and the error string, carrying no application id or
 * key.
 */
package net.nortavan.logpush;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports an error of the library itself. It has no settings, so it goes to the default
 * LogPush server.
 */
final class SendErrorTask extends PostJsonTask {
    private static final String TAG = SendErrorTask.class.getSimpleName();

    private final String error;

    SendErrorTask(String error) {
        this.error = error;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(Settings.DEFAULT_BASE_URL + "/error");
    }

    @Override
    protected JSONObject genJson() throws JSONException {
        return new JSONObject().put("error", error);
    }

    @Override
    public String getName() {
        return TAG;
    }
}
