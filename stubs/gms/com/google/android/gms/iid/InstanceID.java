/*
 * Stand-in for Google Play services' InstanceID, which no registry here serves: only what
 * LogPush calls. The registration token is made on the device in place of Google's server.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * @return a new registration token for this app and sender.
     * @throws IOException for an empty sender id.
     */
    public String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // Random per call; Play services returns a cached token for the same sender and scope.
        return context.getPackageName() + ":" + senderId + ":" + scope + ":" + UUID.randomUUID();
    }
}
