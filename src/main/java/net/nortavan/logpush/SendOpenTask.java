/*
 * Posts to /open the pair that identifies an opened push: this device's token and the push_token
 * from the push's payload, along with the application id and key. Unlike the token and feature
 * requests, it sends no environment.
 */
package net.nortavan.logpush;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports that this device opened a push.
 */
final class SendOpenTask extends PostJsonTask {
    private static final String TAG = SendOpenTask.class.getSimpleName();

    private final Settings settings;
    private final String token;
    private final String pushToken;

    SendOpenTask(Settings settings, String token, String pushToken) {
        this.settings = settings;
        // The token is captured when the task is made, so the report names the token held at the
        // time the push was opened.
        this.token = token;
        this.pushToken = pushToken;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(settings.getBaseUrl() + "/open");
    }

    @Override
    protected JSONObject genJson() throws JSONException {
        return new JSONObject()
                .put("application_id", settings.getApplicationId())
                .put("secret_key", settings.getSecretKey())
                .put("token", token)
                .put("push_token", pushToken);
    }

    @Override
    public String getName() {
        return TAG;
    }
}
