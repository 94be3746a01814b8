/*
 * For each intent it receives, looks up the meta-data of its own receiver entry in the manifest,
 * and for every value creates that receiver class by reflection and calls its onReceive with the
 * same context and intent.
 */
package net.nortavan.logpush;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Hands each intent on to every receiver that the app names in meta-data under this
 * receiver's entry in its manifest, so that the app keeps its other GCM receivers.
 */
public class ReceiverHub extends BroadcastReceiver {
    private static final String TAG = ReceiverHub.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle metaData;
        try {
            // getClass() rather than a fixed class makes a subclass look up its own manifest
            // entry.
            metaData = context.getPackageManager()
                    .getReceiverInfo(new ComponentName(context, getClass()), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.user.e(TAG, getClass().getName() + " is not declared in AndroidManifest.xml", e);
            return;
        }
        // An entry without meta-data has nothing to forward.
        if (metaData == null) {
            return;
        }
        for (String key : metaData.keySet()) {
            Object name = metaData.get(key);
            try {
                // Each named class needs an accessible no-argument constructor, and a fresh
                // instance is made for every intent.
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(String.valueOf(name)).newInstance();
                receiver.onReceive(context, intent);
            } catch (ReflectiveOperationException | ClassCastException e) {
                Logger.user.e(TAG, "meta-data " + key + ": " + name + " is not a BroadcastReceiver", e);
            }
        }
    }
}
