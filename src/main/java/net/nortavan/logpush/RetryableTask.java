/*
 * Unit of work for the worker thread: attempt is given the worker's handler and reports done or
 * retry, and getName identifies the task.
 */
package net.nortavan.logpush;

/**
 * A task that {@link RetryableExecution} runs on the worker thread and retries on failure.
 */
interface RetryableTask {
    /**
     * @return true when finished, false to ask for a retry.
     */
    boolean attempt(RichHandler handler);

    String getName();
}
