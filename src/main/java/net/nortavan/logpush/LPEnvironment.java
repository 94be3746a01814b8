/*
 * Environments a device can be registered in, sent to the server in lower case, so DEVELOPMENT
 * goes out as development.
 */
package net.nortavan.logpush;

import java.util.Locale;

/**
 * The LogPush environment an app registers its devices in.
 */
public enum LPEnvironment {
    DEVELOPMENT,
    PRODUCTION;

    /**
     * The name sent to the LogPush server.
     */
    String getValue() {
        return name().toLowerCase(Locale.US);
    }
}
