/*
 * Drives ExampleActivity through a whole cycle under Robolectric. It declares the Activity as the
 * launcher and creates it, then advances the LogPush worker's clock so the device registers and
 * reports its features, and flushes the tags queued in onCreate. It then delivers a push
 * broadcast, taps the notification that results and hands the started intent back to the Activity.
 * It prints the notification text and the final token instead of asserting them.
 */
package net.nortavan.logpush.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs ExampleActivity under Robolectric, which does Android's part: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, ExampleActivity.class);
        // The notification's tap intent targets the app's launcher Activity, so one must be
        // registered before a push can open anything.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The worker is found by its thread name so the run can move its clock with idleFor and
        // run its pending work with idle.
        ShadowLooper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("LogPush-Worker")) {
                worker = shadowOf(looper);
            }
        }

        // The first flush registers the device; the features follow at 10 s.
        worker.idleFor(Duration.ofSeconds(10));
        // Tags set in onCreate wait for a flush, so asking for one here and idling the worker
        // sends them without waiting for the periodic flush.
        controller.get().logPush.flush();
        worker.idle();

        // The payload rides under the logpush extra, which is where the receiver reads it;
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("logpush", "{\"message\":\"Hello from LogPush\",\"push_token\":\"push-1\","
                        + "\"custom_field\":{\"coupon\":\"SPRING\"}}"));
        // Receivers run on the main looper, so it has to be idled before the notification exists.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("notification: " + shadowOf(notification).getContentText());

        // Sending the content intent records an Activity start, which getNextStartedActivity
        // returns for newIntent; the last idle lets the worker send the open report.
        notification.contentIntent.send();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        worker.idle();
        System.out.println("token: " + controller.get().logPush.getToken());
    }
}
