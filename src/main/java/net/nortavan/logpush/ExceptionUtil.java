/*
 * Renders a throwable's full printed stack trace, causes included, into one string by writing it
 * to an in-memory writer.
 */
package net.nortavan.logpush;

import java.io.PrintWriter;
import java.io.StringWriter;

final class ExceptionUtil {
    private ExceptionUtil() {
    }

    static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
