/*
 * Saves one tag with either a string value or a date value through LPDbAdapter, as a
 * RetryableTask. TagValidator checks the name in the constructor, and the string constructor also
 * checks the value, so bad input is caught before the task is posted. attempt then writes
 * whichever value was set and never asks for a retry.
 */
package net.nortavan.logpush;

import java.util.Date;

import lombok.NonNull;

/* package */ final class SaveTagTask implements RetryableTask {

    private static final String TAG = SaveTagTask.class.getSimpleName();

    private final LPDbAdapter lpDbAdapter;
    private final String name;
    private final String stringValue;
    private final Date dateTimeValue;

    /* package */ SaveTagTask(@NonNull LPDbAdapter lpDbAdapter, @NonNull String name, @NonNull String stringValue) {
        this.lpDbAdapter = lpDbAdapter;

        this.name = TagValidator.validateName(name).getStringOrThrowException();
        this.stringValue = TagValidator.validateValue(stringValue).getStringOrThrowException();
        this.dateTimeValue = null;
    }

    /* package */ SaveTagTask(@NonNull LPDbAdapter lpDbAdapter, @NonNull String name, @NonNull Date dateTimeValue) {
        this.lpDbAdapter = lpDbAdapter;

        this.name = TagValidator.validateName(name).getStringOrThrowException();
        this.stringValue = null;
        this.dateTimeValue = dateTimeValue;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean attempt(RichHandler handler) {
        // Each constructor sets the other value field to null, so this null check picks the
        // matching addTag overload.
        if (stringValue != null) {
            lpDbAdapter.addTag(name, stringValue);
        } else {
            lpDbAdapter.addTag(name, dateTimeValue);
        }
        return true;
    }
}
