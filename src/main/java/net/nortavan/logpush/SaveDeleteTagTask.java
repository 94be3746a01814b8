/*
 * Records a tag name for deletion through LPDbAdapter as a RetryableTask. attempt always returns
 * true, so RetryableExecution retries it only when addDeleteTag throws a RuntimeException.
 */
package net.nortavan.logpush;

/* package */ final class SaveDeleteTagTask implements RetryableTask {

    private static final String TAG = SaveDeleteTagTask.class.getSimpleName();

    private final LPDbAdapter lpDbAdapter;
    private final String tagName;

    /* package */ SaveDeleteTagTask(LPDbAdapter lpDbAdapter, String tagName) {
        this.lpDbAdapter = lpDbAdapter;
        this.tagName = tagName;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean attempt(RichHandler handler) {

        lpDbAdapter.addDeleteTag(tagName);

        return true;
    }
}
