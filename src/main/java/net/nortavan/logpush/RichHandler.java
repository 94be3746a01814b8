package net.nortavan.logpush;

import android.os.Handler;
import android.os.Looper;

import lombok.NonNull;

/**
 * Handler with helpers for periodic runnables and retried tasks; each helper returns what it
 * posted, or null when the handler refused the post.
 */
class RichHandler extends Handler {

    RichHandler(Looper looper) {
        super(looper);
    }

    /**
     * Creates runnable which will be posted again
     * when the task is finished. This task can be
     * removed from handler with {@link android.os.Handler#removeCallbacks(Runnable)}
     */
    Runnable createPeriodicRunnable(@NonNull final Runnable runnable, final long every) {
        // Reposts itself, so this wrapper, not the caller's runnable, must be passed to
        // removeCallbacks to stop the schedule.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // In finally so the schedule continues even when the runnable throws; the
                    // exception still propagates after reposting.
                    postDelayed(this, every);
                }
            }
        };
    }

    /**
     * Posts runnable and the runnable is periodically executed.
     * When the runnable is executed, next execution is posted to
     * the handler.
     *
     * @return the posted runnable, or {@code null} if posting failed
     */
    Runnable postPeriodically(@NonNull Runnable runnable, long every, long initialDelay) {

        Runnable wrapped = createPeriodicRunnable(runnable, every);

        boolean succeed = postDelayed(wrapped, initialDelay);
        // Handler.postDelayed returns false when the looper is quitting, and then nothing will
        // run.
        if (!succeed) {
            wrapped = null;
        }

        return wrapped;
    }

    /**
     * Posts runnable and the runnable is periodically executed.
     * When the runnable is executed, next execution is posted to
     * the handler. The first execution is posted without delay.
     *
     * @return the posted runnable, or {@code null} if posting failed
     */
    Runnable postPeriodically(@NonNull Runnable runnable, long every) {
        return postPeriodically(runnable, every, 0);
    }

    /*package*/ RetryableExecution postRetryableTask(@NonNull RetryableTask retryableTask, long initialDelay, int maxRetry, long initialRetryDelay) {

        RetryableExecution execution = new RetryableExecution(this, retryableTask, maxRetry, initialRetryDelay);

        boolean succeed = execution.startDelayed(initialDelay);
        if (!succeed) {
            // Callers get null instead of an execution that will never run.
            execution = null;
        }

        return execution;
    }

    /*package*/ RetryableExecution postRetryableTask(RetryableTask retryableTask, long initialDelay) {
        return postRetryableTask(retryableTask, initialDelay, RetryableExecution.DEFAULT_MAX_RETRY, RetryableExecution.DEFAULT_INITIAL_RETRY_DELAY);
    }

    /*package*/ RetryableExecution postRetryableTask(RetryableTask retryableTask) {
        return postRetryableTask(retryableTask, 0);
    }

    /*package*/ RetryableExecution postDelayed(RetryableTask retryableTask, long initialDelay) {
        // maxRetry 0 gives a single attempt with no retry.
        return postRetryableTask(retryableTask, initialDelay, 0, 0L);
    }

    /*package*/ RetryableExecution post(RetryableTask retryableTask) {
        return postDelayed(retryableTask, 0L);
    }

    /*package*/ void removeRetryableExecutions(@NonNull RetryableExecution retryableExecution) {
        // Works for the first run and every retry alike, since all of them share one runnable.
        removeCallbacks(retryableExecution.getRunnable());
    }
}
