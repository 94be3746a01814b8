/*
 * Returns a Result holding either the checked string or an error text, so the caller chooses when
 * to throw. A null name or value fails like an over-long one, and length counts UTF-16 chars.
 */
package net.nortavan.logpush;

/**
 * A tag name is 1 to 255 characters, a tag value at most 255.
 */
final class TagValidator {
    static final int MAX_LENGTH = 255;

    /**
     * The checked string, or why it is refused.
     */
    static final class Result {
        private final String string;
        private final String error;

        private Result(String string, String error) {
            this.string = string;
            this.error = error;
        }

        /**
         * Throws IllegalArgumentException carrying the stored message, e.g. for an empty name the
         * text that names the 1 to 255 range.
         */
        String getStringOrThrowException() {
            if (error != null) {
                throw new IllegalArgumentException(error);
            }
            return string;
        }
    }

    private TagValidator() {
    }

    static Result validateName(String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_LENGTH) {
            return new Result(null, "Tag name must be 1 to " + MAX_LENGTH + " characters: " + name);
        }
        return new Result(name, null);
    }

    static Result validateValue(String value) {
        // An empty value passes, unlike an empty name, while 256 characters fail.
        if (value == null || value.length() > MAX_LENGTH) {
            return new Result(null, "Tag value must be at most " + MAX_LENGTH + " characters: " + value);
        }
        return new Result(value, null);
    }
}
