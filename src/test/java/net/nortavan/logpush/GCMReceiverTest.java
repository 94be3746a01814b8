/*
 * Checks the receiver that turns a push broadcast into a notification and passes intents on to the
 * app's other receivers. Robolectric's shadow NotificationManager shows what was posted, and its
 * shadow PackageManager adds meta-data to the receiver's manifest entry. Payloads come from
 * LogPushTest.push and the launcher from LogPushTest.addLaunchActivity.
 */
package net.nortavan.logpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Another receiver of the app's, named in meta-data under GCMReceiver. */
    public static class AppReceiver extends BroadcastReceiver {
        /**
         * Static so that the instances created by reflection all record into one list, which each
         * test that uses it must clear first.
         */
        static final List<Intent> received = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    }

    @Test
    public void showsAPushAsANotificationThatOpensTheApp() throws Exception {
        // The notification's tap intent is expected to target this launcher Activity.
        ComponentName launcher = LogPushTest.addLaunchActivity();
        new GCMReceiver().onReceive(app, LogPushTest.push(LogPushTest.PUSH));

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The title is the app's label, while both the text and the ticker come from the payload's
        // message.
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()),
                shadowOf(notification).getContentTitle());
        assertEquals("Hello", shadowOf(notification).getContentText());
        assertEquals("Hello", notification.tickerText);
        assertEquals(GCMHandler.DEFAULT_ICON, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(launcher, tap.getComponent());
        // The whole payload rides on the tap intent under logpush, which is what
        // LogPush.onNewIntent later reads to report the open.
        assertEquals(LogPushTest.PUSH, tap.getStringExtra("logpush"));
    }

    @Test
    public void showsNothingForABadPayload() {
        // Neither text that is not JSON nor a payload holding only a message may show a
        // notification.
        new GCMReceiver().onReceive(app, LogPushTest.push("not json"));
        new GCMReceiver().onReceive(app, LogPushTest.push("{\"message\":\"Hello\"}"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void handsEveryIntentOnToTheAppsOtherReceivers() throws Exception {
        PackageManager packageManager = app.getPackageManager();
        // The receiver's entry is fetched, given meta-data and written back with
        // addOrUpdateReceiver.
        ActivityInfo info = packageManager.getReceiverInfo(new ComponentName(app, GCMReceiver.class), 0);
        info.metaData = new Bundle();
        info.metaData.putString("receiver", AppReceiver.class.getName());
        // A class that cannot be loaded, showing that one bad entry does not stop the others.
        info.metaData.putString("missing", "net.nortavan.logpush.NoSuchReceiver");
        shadowOf(packageManager).addOrUpdateReceiver(info);
        AppReceiver.received.clear();

        Intent push = LogPushTest.push(LogPushTest.PUSH);
        new GCMReceiver().onReceive(app, push);
        Intent other = new Intent("net.nortavan.logpush.OTHER");
        // Any intent is forwarded, not only pushes; assertSame shows the very same objects arrive,
        // in order.
        new GCMReceiver().onReceive(app, other);
        assertEquals(2, AppReceiver.received.size());
        assertSame(push, AppReceiver.received.get(0));
        assertSame(other, AppReceiver.received.get(1));
    }
}
