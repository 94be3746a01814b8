/*
 * Starts a real LogPush against a local TestServer before each test and stops both after. It
 * drives the worker thread's looper by hand to check the timing, registration, the tag queue,
 * reporting an opened push and registering again. Assertions read what the server received by
 * path, and the static push and addLaunchActivity helpers are shared with GCMReceiverTest.
 */
package net.nortavan.logpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each job of LogPush, from the app's call to what reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LogPushTest {
    /**
     * Carries message, push_token and custom_field, which the tests read back as Hello in the
     * notification, p1 in the /open report and k in the handler.
     */
    static final String PUSH = "{\"message\":\"Hello\",\"push_token\":\"p1\",\"custom_field\":{\"k\":\"v\"}}";

    /**
     * Filled by the handler passed as customFields::add, so a test can see what an opened push
     * delivered.
     */
    private final List<JSONObject> customFields = new ArrayList<>();
    private TestServer server;
    private LogPush logPush;
    private ShadowLooper worker;

    static Intent push(String payload) {
        // No package is set, since the tests call the receiver directly instead of broadcasting.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("logpush", payload);
    }

    /** The launch activity that an app declares. */
    static ComponentName addLaunchActivity() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, "net.nortavan.logpush.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    @Before
    public void start() throws Exception {
        server = new TestServer();
        logPush = LogPush.start(LogPushParams.builder()
                .activity(Robolectric.buildActivity(Activity.class).get())
                .applicationId("app").secretKey("secret").senderId("sender")
                .environment(LPEnvironment.DEVELOPMENT)
                .baseUrl(server.url())
                .customFieldHandler(customFields::add)
                .build());
        // The worker is found by thread name so each test can step its clock with idleFor.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("LogPush-Worker")) {
                worker = shadowOf(looper);
            }
        }
    }

    @After
    public void stop() {
        ((LogPushWithSettings) logPush).stop();
        server.stop();
    }

    @Test
    public void flushesAfter3sThenEvery60sAndSendsFeaturesAfter10s() throws Exception {
        // 2999 ms then 1 ms pins the first flush, which registers the device, to exactly 3 s after
        // start.
        worker.idleFor(Duration.ofMillis(2999));
        assertTrue(server.posts("/token").isEmpty());
        worker.idleFor(Duration.ofMillis(1));
        assertEquals(1, server.posts("/token").size());

        // The clock stands at 3 s, so 6999 ms more reaches 9999 ms, and the last 1 ms brings it to
        // 10 s, when the features go out.
        worker.idleFor(Duration.ofMillis(6999));
        assertTrue(server.posts("/feature").isEmpty());
        worker.idleFor(Duration.ofMillis(1));
        JSONObject feature = server.posts("/feature").get(0);
        assertEquals("development", feature.getString("environment"));
        assertEquals("net.nortavan.logpush", feature.getJSONObject("features").getString("package"));

        // Set at 10 s; 52999 ms reaches 62999 ms, and 1 ms more hits 63 s, the periodic flush 60 s
        // after the one at 3 s, which sends the tag.
        logPush.setTag("color", "blue");
        worker.idleFor(Duration.ofMillis(52999));
        assertTrue(server.posts("/tags").isEmpty());
        worker.idleFor(Duration.ofMillis(1));
        assertEquals(1, server.posts("/tags").size());
    }

    @Test
    public void registersTheDevice() throws Exception {
        assertNull(logPush.getToken());
        // There is no token before the first flush at 3 s; afterwards the stored token equals the
        // one the server received.
        worker.idleFor(Duration.ofSeconds(3));
        JSONObject sent = server.posts("/token").get(0);
        assertEquals("app", sent.getString("application_id"));
        assertEquals(sent.getString("token"), logPush.getToken());
    }

    @Test
    public void sendsQueuedTagChangesInOrderOnTheNextFlushOnce() throws Exception {
        logPush.setTag("color", "blue").setTag("born", new Date(0)).deleteTag("old");
        // An empty name is refused and never queued, so it is absent from the posted list.
        assertThrows(IllegalArgumentException.class, () -> logPush.setTag("", "x"));
        worker.idleFor(Duration.ofSeconds(3));
        // The first flush only registers the device, so the queued tags wait for the next one.
        assertTrue(server.posts("/tags").isEmpty());

        logPush.flush();
        worker.idle();
        // This second flush finds the queue emptied by the first send and posts nothing, so
        // exactly one /tags post is seen.
        logPush.flush();
        worker.idle();
        List<JSONObject> posts = server.posts("/tags");
        assertEquals(1, posts.size());
        assertEquals(logPush.getToken(), posts.get(0).getString("token"));
        // Order follows insertion, the date becomes ISO 8601 UTC and the delete row has no value
        // key.
        assertEquals("[{\"name\":\"color\",\"type\":\"string\",\"value\":\"blue\"},"
                + "{\"name\":\"born\",\"type\":\"datetime\",\"value\":\"1970-01-01T00:00:00.000Z\"},"
                + "{\"name\":\"old\",\"type\":\"delete\"}]", posts.get(0).getJSONArray("tags").toString());
    }

    @Test
    public void reportsTheOpenOfTheTappedNotification() throws Exception {
        addLaunchActivity();
        worker.idleFor(Duration.ofSeconds(3));
        Context context = RuntimeEnvironment.getApplication();
        new GCMReceiver().onReceive(context, push(PUSH));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // The notification's saved intent stands for the one the app's Activity would receive in
        // onNewIntent.
        logPush.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        worker.idle();
        JSONObject open = server.posts("/open").get(0);
        assertEquals("p1", open.getString("push_token"));
        assertEquals(logPush.getToken(), open.getString("token"));
        // The custom_field reaches the app's handler as well as the open report.
        assertEquals("v", customFields.get(0).getString("k"));
    }

    @Test
    public void registersAgainAfterUnregistration() throws Exception {
        worker.idleFor(Duration.ofSeconds(3));
        // The UNREGISTERED extra makes the receiver drop the stored token, so getToken is null at
        // once.
        new GCMReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(GCMReceiver.REGISTRATION_ACTION).putExtra(GCMReceiver.UNREGISTERED, "x"));
        assertNull(logPush.getToken());

        // With no token, flush registers again, giving a second /token post whose token becomes
        // the current one.
        logPush.flush();
        worker.idle();
        assertEquals(2, server.posts("/token").size());
        assertEquals(server.posts("/token").get(1).getString("token"), logPush.getToken());
    }
}
