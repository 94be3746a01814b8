/*
 * Runs LogPush work on a dedicated lowest-priority HandlerThread, where tag changes, token
 * fetching, tag uploads and open reports are all posted as tasks to one RichHandler. start() must
 * come before any other call that uses the handler, since the handler is null until then; it
 * schedules a flush every minute and a one-time SendFeatureTask. Each flush either queues a
 * GetTokenTask when no token is stored or uploads the saved tags with that token. Incoming push
 * intents are turned into open reports and custom-field callbacks.
 */
package net.nortavan.logpush;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Process;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.Setter;

import org.json.JSONObject;

final class LogPushWithSettings extends LogPushBase {
    public static final long FLUSH_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    public static final long FLUSH_INITIAL_DELAY = TimeUnit.SECONDS.toMillis(3);
    /**
     * 3 s plus 7 s, so the feature report goes out 10 s after start, which is 7 s after the first
     * flush.
     */
    public static final long SEND_FEATURE_DELAY = FLUSH_INITIAL_DELAY + TimeUnit.SECONDS.toMillis(7);

    private static final String TAG = LogPushWithSettings.class.getSimpleName();

    private final Settings settings;

    private final HandlerThread handlerThread;

    private RichHandler handler;

    private final LPDbAdapter dbAdapter;

    private final TokenStore tokenStore;

    @Setter
    private CustomFieldHandler customFieldHandler;

    LogPushWithSettings(Settings settings) {
        this.settings = settings;
        this.handlerThread = new HandlerThread("LogPush-Worker", Process.THREAD_PRIORITY_LOWEST);
        this.dbAdapter = new LPDbAdapter(settings.getContext());

        this.tokenStore = new TokenStore(settings.getContext());
    }

    void start() {
        this.handlerThread.start();
        // Bound to the worker's looper, so every posted task runs on that thread one after
        // another.
        this.handler = new RichHandler(handlerThread.getLooper());
        this.handler.postPeriodically(new Runnable() {
            @Override
            public void run() {
                LogPushWithSettings.this.flush();
            }
        }, FLUSH_INTERVAL, FLUSH_INITIAL_DELAY);
        this.handler.postRetryableTask(new SendFeatureTask(settings), SEND_FEATURE_DELAY);
    }

    void stop() {
        // Looper quit drops the tasks still queued, including the periodic flush.
        this.handlerThread.quit();
    }

    /*
     * Handle a message incoming from the server.
     */
    synchronized void handleMessage(LPMessage message) {
        String token = this.tokenStore.loadToken();
        // A push that arrives before any token has been stored is not reported as opened.
        if (token == null) {
            Logger.lib.w(TAG, "LPMessage comes before storing token: " + message);
        } else {
            SendOpenTask task = new SendOpenTask(this.settings, token, message.getPushToken());
            handler.postRetryableTask(task);
        }

        // Launch the custom field handler only if registered.
        JSONObject customField = message.getCustomField();
        // The callback runs on the caller's thread while this object's lock is held, not on the
        // worker; its runtime exceptions are logged so they cannot escape into the caller.
        if ((customFieldHandler != null) && (customField != null)) {
            try {
                customFieldHandler.handleCustomField(customField);
            } catch (RuntimeException e) {
                Logger.user.e(TAG, e);
            }
        }
    }

    void handleMessageInIntent(Intent intent) {
        LPMessage message = LPMessage.parse(intent);
        if (message != null) {
            this.handleMessage(message);
        }
    }

    @Override
    protected LogPush setVerifiedTag(String key, String value) {
        SaveTagTask task = new SaveTagTask(dbAdapter, key, value);
        this.handler.postRetryableTask(task);
        return this;
    }

    @Override
    protected LogPush setVerifiedTag(String key, Date value) {
        SaveTagTask task = new SaveTagTask(dbAdapter, key, value);
        this.handler.postRetryableTask(task);
        return this;
    }

    @Override
    protected LogPush deleteVerifiedTag(String key) {
        SaveDeleteTagTask task = new SaveDeleteTagTask(dbAdapter, key);
        this.handler.postRetryableTask(task);
        return this;
    }

    @Override
    public LogPush flush() {
        if (!this.tokenStore.existsToken(this.settings)) {
            Logger.lib.d(TAG, "No token found. Starting GetTokenTask instead.");
            handler.postRetryableTask(new GetTokenTask(this.settings));
        } else {
            String token = this.tokenStore.loadToken();
            SendTagTask sendTagTask = new SendTagTask(settings, token, dbAdapter);
            // Uses a plain post, so a failed upload is not retried here; the next periodic flush
            // tries again.
            this.handler.post(sendTagTask); // no need to retry
        }
        return this;
    }

    @Override
    public String getToken() {
        String token;
        // Reports null whenever no token exists for the current settings, without reading the
        // store.
        if (!this.tokenStore.existsToken(this.settings)) {
            token = null;
        } else {
            token = this.tokenStore.loadToken();
        }
        return token;
    }

    @Override
    public void onNewIntent(Intent intent) {
        this.handleMessageInIntent(intent);
    }
}
