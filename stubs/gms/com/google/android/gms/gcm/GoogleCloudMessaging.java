/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no registry here serves:
 * only what LogPush calls. It tells the type of a GCM intent as the device would.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    private GoogleCloudMessaging() {
    }

    /**
     * Gives a new object on every call, unlike Play services, which returns one singleton.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * @return the message_type of a GCM intent, a plain message where it has none, or null for
     * an intent that is not from GCM.
     */
    public String getMessageType(Intent intent) {
        if (!RECEIVE_ACTION.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
