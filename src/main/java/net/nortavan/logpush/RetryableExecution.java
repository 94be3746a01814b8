/*
 * Runs a RetryableTask on a RichHandler, and whenever an attempt returns false or throws a
 * RuntimeException, it posts the same runnable again after a delay that doubles each time. start
 * or startDelayed posts the first attempt, and scheduleRetry posts the rest from inside the
 * runnable. Because every post uses that one runnable, removing getRunnable from the handler
 * cancels a pending retry.
 */
package net.nortavan.logpush;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

/* package */ final class RetryableExecution {

    public static final int DEFAULT_MAX_RETRY = 8;
    public static final long DEFAULT_INITIAL_RETRY_DELAY = TimeUnit.SECONDS.toMillis(2);

    private static final String TAG = RetryableExecution.class.getSimpleName();
    /**
     * Counts the attempts made, including the first one; scheduleRetry compares this count with
     * maxRetry.
     */
    private final AtomicInteger tries = new AtomicInteger(0);
    private final RetryableTask task;
    private final RichHandler handler;
    private final int maxRetry;
    private long retryDelay;
    private final Runnable runnable;

    public Runnable getRunnable() {
        return runnable;
    }

    /* package */ RetryableExecution(@NonNull final RichHandler handler, @NonNull final RetryableTask task, final int maxRetry, final long initialRetryDelay) {

        this.task = task;
        this.handler = handler;
        this.maxRetry = maxRetry;
        this.retryDelay = initialRetryDelay;

        this.runnable = new Runnable() {

            @Override
            public void run() {

                tries.incrementAndGet();

                boolean retried = false;

                try {
                    boolean successful = task.attempt(handler);
                    if (!successful) {
                        scheduleRetry();
                        retried = true;
                    }
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught here; it is logged and handled the same way
                    // as a false result.
                    Logger.lib.i(TAG, "Exception occurred during attempt()", e);
                    scheduleRetry();
                    retried = true;
                }

                if (!retried) {
                    Logger.lib.d(TAG, task.getName() + " finished");
                }
            }
        };
    }

    /* package */ RetryableExecution(@NonNull RichHandler handler, @NonNull RetryableTask task) {
        this(handler, task, DEFAULT_MAX_RETRY, DEFAULT_INITIAL_RETRY_DELAY);
    }

    /* package */ boolean start() {
        return handler.post(runnable);
    }

    /* package */ boolean startDelayed(long delay) {
        return handler.postDelayed(runnable, delay);
    }

    private void scheduleRetry() {
        // With maxRetry 8, the ninth failed attempt sees tries 9 > 8 and stops, so a task runs at
        // most maxRetry + 1 times. With the default 2000 ms delay, the retries wait 2000, 4000 and
        // so on, up to 256000 ms.
        if (tries.get() > maxRetry) {
            Logger.lib.w(TAG, task.getName() + " was tried " + tries.get() + " times. Retry stopped.");
        } else {
            Logger.lib.d(TAG, "Retry " + task.getName() + " in " + retryDelay + " msec");
            handler.postDelayed(runnable, retryDelay);
            retryDelay = nextDelay(retryDelay);
        }
    }

    private long nextDelay(long currentDelay) {
        return 2 * currentDelay;
    }
}
