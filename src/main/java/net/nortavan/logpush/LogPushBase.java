/*
 * Validates tag names and values through TagValidator, throwing IllegalArgumentException, and
 * hands only accepted ones to the abstract verified methods that the implementation provides. For
 * a Date only the name is checked, since the value is formatted later.
 */
package net.nortavan.logpush;

import java.util.Date;

/**
 * Checks the tags that the app gives before they are handed to the implementation.
 */
abstract class LogPushBase extends LogPush {
    @Override
    public LogPush setTag(String name, String value) {
        // Both checks run before setVerifiedTag, so a refused name or value queues nothing.
        return setVerifiedTag(TagValidator.validateName(name).getStringOrThrowException(),
                TagValidator.validateValue(value).getStringOrThrowException());
    }

    @Override
    public LogPush setTag(String name, Date value) {
        return setVerifiedTag(TagValidator.validateName(name).getStringOrThrowException(), value);
    }

    @Override
    public LogPush deleteTag(String name) {
        return deleteVerifiedTag(TagValidator.validateName(name).getStringOrThrowException());
    }

    protected abstract LogPush setVerifiedTag(String key, String value);

    protected abstract LogPush setVerifiedTag(String key, Date value);

    protected abstract LogPush deleteVerifiedTag(String key);
}
