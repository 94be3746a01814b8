/*
 * Two fixed loggers that differ only in their tag prefix, so output tagged LogPush.lib.X can be
 * told apart from LogPush.X meant for the app's developer. Each method prepends the prefix and
 * forwards to the matching android.util.Log level.
 */
package net.nortavan.logpush;

import android.util.Log;

/**
 * Logging over android.util.Log: {@link #lib} traces the library itself, {@link #user} tells
 * the app's developer what they must see.
 */
final class Logger {
    static final Logger lib = new Logger("LogPush.lib.");
    static final Logger user = new Logger("LogPush.");

    private final String prefix;

    private Logger(String prefix) {
        this.prefix = prefix;
    }

    void v(String tag, String message) {
        Log.v(prefix + tag, message);
    }

    void d(String tag, String message) {
        Log.d(prefix + tag, message);
    }

    void d(String tag, String message, Throwable throwable) {
        Log.d(prefix + tag, message, throwable);
    }

    void i(String tag, String message) {
        Log.i(prefix + tag, message);
    }

    void i(String tag, String message, Throwable throwable) {
        Log.i(prefix + tag, message, throwable);
    }

    void w(String tag, String message) {
        Log.w(prefix + tag, message);
    }

    void e(String tag, String message) {
        Log.e(prefix + tag, message);
    }

    void e(String tag, String message, Throwable throwable) {
        Log.e(prefix + tag, message, throwable);
    }

    void e(String tag, Throwable throwable) {
        // Uses the throwable's toString as the message, so the log line names the exception type
        // together with its message.
        Log.e(prefix + tag, throwable.toString(), throwable);
    }
}
