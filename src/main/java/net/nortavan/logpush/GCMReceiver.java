/*
 * Receives GCM broadcasts. A registration intent carrying an unregistered extra clears the stored
 * token, while a regular GCM message is parsed into an LPMessage and shown as a notification.
 * Other message types and non-GCM intents are only logged, and the parent ReceiverHub.onReceive
 * runs afterwards in every case.
 */
package net.nortavan.logpush;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Entry point of receiving an event from GCM.
 */
public class GCMReceiver extends ReceiverHub {
    public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";

    public static final String UNREGISTERED = "unregistered";

    private static final String TAG = GCMReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (REGISTRATION_ACTION.equals(action)) {
            handleRegistrationIntent(context, intent);
        } else {
            // Runtime errors from Google Play services are logged instead of thrown.
            try {
                GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
                // getMessageType returns null for intents that did not come from GCM.
                String messageType = googleCloudMessaging.getMessageType(intent);
                if (messageType != null) {
                    switch (messageType) {
                        case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
                            Logger.lib.v(TAG, "intent:" + intent.getExtras());
                            // A payload that lacks the logpush key, lacks its message or
                            // push_token, or holds invalid JSON yields null, and no notification
                            // is shown.
                            LPMessage message = LPMessage.parse(intent);
                            if (message != null) {
                                GCMHandler handler = new GCMHandler();
                                handler.showNotification(context, intent, message);
                            }
                            break;
                        default:
                            Logger.lib.v(TAG, "Unhandled GCM messageType: " + messageType);
                    }
                } else {
                    Logger.lib.v(TAG, "Non GCM message");
                }
            } catch (RuntimeException e) {
                Logger.user.e(TAG, e);
            }
        }

        super.onReceive(context, intent);
    }

    private void handleRegistrationIntent(Context context, Intent intent) {
        // Only the presence of the extra matters; any value clears the token.
        String error = intent.getStringExtra(UNREGISTERED);
        if (error != null) {
            TokenStore tokenStore = new TokenStore(context);
            Logger.lib.i(TAG, "Received unregistered. Token will be cleared.");
            tokenStore.clearToken();
        }
    }
}
