/*
 * Robolectric tests that run retryable POST tasks on a background HandlerThread and advance its
 * clock with the shadow looper, so retry delays are checked to the millisecond without real
 * waiting. A local TestServer answers with a chosen status and records each POST by path for the
 * assertions to count. start and stop give each test a fresh server and looper, so no schedule or
 * record carries over between tests.
 */
package net.nortavan.logpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Retries and error reports of the tasks that POST to the LogPush server.
 */
@RunWith(RobolectricTestRunner.class)
public class PostJsonTaskTest {
    private TestServer server;
    private RichHandler handler;
    private ShadowLooper looper;

    /**
     * Only the base URL varies; the app id, secret, sender and DEVELOPMENT environment stay fixed,
     * and RulesTest reuses this helper.
     */
    static Settings settings(String baseUrl) {
        return new Settings(RuntimeEnvironment.getApplication(), baseUrl, "app", "secret", "sender",
                LPEnvironment.DEVELOPMENT);
    }

    @Before
    public void start() throws Exception {
        server = new TestServer();
        HandlerThread thread = new HandlerThread("test");
        thread.start();
        handler = new RichHandler(thread.getLooper());
        looper = shadowOf(thread.getLooper());
    }

    @After
    public void stop() {
        handler.getLooper().quit();
        server.stop();
    }

    @Test
    public void retriesAServerErrorAfter2sThen4sUpTo8Times() {
        server.status = 503;
        handler.postRetryableTask(new SendOpenTask(settings(server.url()), "t", "p"));
        // Trace for 503: the first POST runs at once and the retry is due 2000 ms later, so 1999
        // ms shows none and 1 ms more shows the second; the next is due 4000 ms after that. An
        // hour outlasts the remaining delays, so 9 means one attempt plus 8 retries.
        looper.idle();
        assertEquals(1, server.posts("/open").size());
        looper.idleFor(Duration.ofMillis(1999));
        assertEquals(1, server.posts("/open").size());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(2, server.posts("/open").size());
        looper.idleFor(Duration.ofMillis(3999));
        assertEquals(2, server.posts("/open").size());
        looper.idleFor(Duration.ofHours(1));
        assertEquals(9, server.posts("/open").size());
    }

    @Test
    public void doesNotRetryAClientError() {
        server.status = 400;
        handler.postRetryableTask(new SendOpenTask(settings(server.url()), "t", "p"));
        // A 4xx status ends the task at its first attempt, even after an hour of idling.
        looper.idleFor(Duration.ofHours(1));
        assertEquals(1, server.posts("/open").size());
    }

    @Test
    public void retriesAnIOExceptionAndARuntimeException() {
        server.stop();
        handler.postRetryableTask(new SendOpenTask(settings(server.url()), "t", "p"));
        // The stopped server makes the connection fail, and the retry is then due exactly 2000 ms
        // after the current uptime, as for a 503.
        looper.idle();
        assertEquals(SystemClock.uptimeMillis() + 2000, looper.getNextScheduledTaskTime().toMillis());

        final int[] attempts = {0};
        // Throws on its first attempt only; with the arguments given below the retry comes within
        // 1 ms, so two attempts show that a RuntimeException is retried.
        handler.postRetryableTask(new RetryableTask() {
            @Override
            public boolean attempt(RichHandler handler) {
                if (++attempts[0] == 1) {
                    throw new IllegalStateException();
                }
                return true;
            }

            @Override
            public String getName() {
                return "fails once";
            }
        }, 0, 1, 1);
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(2, attempts[0]);
    }

    @Test
    public void reportsAMalformedUrlOnceToTheDefaultServer() throws Exception {
        final int port = server.port();
        // Routes https requests to the test server over plain http with the same path; returning
        // null keeps the JDK's handlers for other protocols. The factory can be set only once per
        // JVM.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
        // The unknown protocol makes the URL malformed; an hour later exactly one /error POST
        // holds the exception.
        handler.postRetryableTask(new SendOpenTask(settings("nowhere://host"), "t", "p"));
        looper.idleFor(Duration.ofHours(1));
        List<JSONObject> errors = server.posts("/error");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getString("error").startsWith("java.net.MalformedURLException"));
    }
}
