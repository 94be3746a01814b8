/*
 * Lombok's @Value makes this immutable with a constructor and getters; the checks sort a status by
 * its hundreds digit, so 204 / 100 == 2 is ok and 503 is a server error.
 */
package net.nortavan.logpush;

import lombok.Value;

/**
 * Status and body of an answer from the LogPush server.
 */
@Value
final class HttpResponse {
    int status;
    String body;

    boolean isOk() {
        return status / 100 == 2;
    }

    boolean isServerError() {
        return status / 100 == 5;
    }
}
