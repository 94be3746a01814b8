/*
 * Holds the fixed configuration the push client needs: context, server base URL, application ID,
 * secret key, sender ID and environment. Lombok's @Value makes the fields private and final and
 * generates the getters. The @NonNull parameters make Lombok add null checks to the constructor.
 */
package net.nortavan.logpush;

import android.content.Context;

import lombok.NonNull;
import lombok.Value;

@Value
/* package */ class Settings {

    public static final String DEFAULT_BASE_URL = "https://push-sdk-api.example";

    @NonNull
    Context context;
    @NonNull
    String baseUrl;
    @NonNull
    String applicationId;
    @NonNull
    String secretKey;
    @NonNull
    String senderId;

    /**
     * LogPush Environment
     */
    @NonNull
    LPEnvironment environment;

    public Settings(
            @NonNull Context context,
            @NonNull String baseUrl,
            @NonNull String applicationId,
            @NonNull String secretKey,
            @NonNull String senderId,
            @NonNull LPEnvironment environment) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.applicationId = applicationId;
        this.secretKey = secretKey;
        this.senderId = senderId;
        this.environment = environment;
    }

    /* package */ Settings(LogPushParams logPushParams) {
        // Stores the activity's application context instead of the activity itself. It uses
        // DEFAULT_BASE_URL when no base URL was given. The other values are passed through
        // unchanged, so a null among them fails the null checks.
        this(logPushParams.getActivity().getApplicationContext(),
                logPushParams.getBaseUrl() == null ? DEFAULT_BASE_URL : logPushParams.getBaseUrl(),
                logPushParams.getApplicationId(),
                logPushParams.getSecretKey(),
                logPushParams.getSenderId(),
                logPushParams.getEnvironment());
    }
}
