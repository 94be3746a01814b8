/*
 * Posts the application id, key, environment and token to /token. The token is written to the
 * TokenStore only in onSuccess, so a rejected or failed request leaves the store unchanged and a
 * later flush registers again.
 */
package net.nortavan.logpush;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device's GCM token with the LogPush server, and stores it once the server
 * accepts it.
 */
final class SendTokenTask extends PostJsonTask {
    private static final String TAG = SendTokenTask.class.getSimpleName();

    private final TokenStore tokenStore;
    private final Settings settings;
    private final String token;

    SendTokenTask(TokenStore tokenStore, Settings settings, String token) {
        this.tokenStore = tokenStore;
        this.settings = settings;
        this.token = token;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(settings.getBaseUrl() + "/token");
    }

    @Override
    protected JSONObject genJson() throws JSONException {
        return new JSONObject()
                .put("application_id", settings.getApplicationId())
                .put("secret_key", settings.getSecretKey())
                .put("environment", settings.getEnvironment().getValue())
                .put("token", token);
    }

    @Override
    protected void onSuccess(RichHandler handler, HttpResponse resp) {
        // saveToken also records the base URL, application, sender and environment, so existsToken
        // turns false once any of them changes.
        tokenStore.saveToken(settings, token);
    }

    @Override
    public String getName() {
        return TAG;
    }
}
