/*
 * Makes sure a GCM token exists for the configured sender. If the token store already holds one
 * for these settings, nothing is fetched. Otherwise a token is requested from InstanceID and
 * handed, together with the store, to a SendTokenTask posted on the same handler.
 */
package net.nortavan.logpush;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import lombok.NonNull;

final class GetTokenTask implements RetryableTask {
    private static final String TAG = GetTokenTask.class.getSimpleName();

    private static String getGCMToken(Context context, String senderId) throws IOException {
        Logger.lib.v(TAG, "Start getToken()");
        // Authorization scope passed to InstanceID.getToken.
        final String GCM = "GCM";

        InstanceID instanceId = InstanceID.getInstance(context);
        String token = instanceId.getToken(senderId, GCM);
        Logger.lib.d(TAG, "Got token from InstanceID");

        return token;
    }

    private final Settings settings;

    GetTokenTask(@NonNull Settings settings) {
        if (settings == null) {
            throw new NullPointerException("settings");
        }

        this.settings = settings;
    }

    @Override
    public boolean attempt(RichHandler handler) {
        String token;
        boolean successful;

        try {
            Context context = settings.getContext();
            String senderId = settings.getSenderId();

            // Skip asking GCM for a token if one has already been stored.
            TokenStore tokenStore = new TokenStore(context);
            if (tokenStore.existsToken(settings)) {
                Logger.lib.v(TAG, "Token for " + settings + " is found. Skipped to try to ask GCM.");
            } else {
                token = getGCMToken(context, senderId);
                SendTokenTask sendTokenTask = new SendTokenTask(tokenStore, settings, token);
                // The token is not saved here; the SendTokenTask receives the store along with it.
                handler.postRetryableTask(sendTokenTask);
            }
            // Reports success both when a token already existed and when a fresh one was fetched
            // and queued.
            successful = true;
        } catch (IOException e) {
            String message = "Failed to getToken()";
            Logger.lib.i(TAG, message, e);
            // Only an IOException from the token request yields false; runtime exceptions are not
            // caught.
            successful = false;
        }

        return successful;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
