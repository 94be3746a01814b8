package net.nortavan.logpush;

import android.app.Activity;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;

/**
 * Parameters of LogPush.
 */
@Value
@Builder
public final class LogPushParams {
    /**
     * Activity of the application.
     */
    @NonNull
    private Activity activity;

    /**
     * Application Id of Log Push.
     */
    @NonNull
    private String applicationId;

    /**
     * Secret Key of Log Push.
     */
    @NonNull
    private String secretKey;

    /**
     * Sender ID of GCM.
     */
    @NonNull
    private String senderId;

    /**
     * Log Push Environment. */
    @NonNull
    private LPEnvironment environment;

    /**
     * Whether the device tag is set automatically. Always true.
     */
    @Getter(lombok.AccessLevel.NONE)
    private final boolean setDeviceTag = true;

    /**
     * Base URL of the LogPush API. Change this for testing an endpoint
     * which is configured different from default one.
     */
    private String baseUrl;

    /**
     * Custom field handler which is called when any push arrives with
     * the custom field JSONObject as a parameter.
     */
    private CustomFieldHandler customFieldHandler;

    public boolean isSetDeviceTag() {
        return this.setDeviceTag;
    }
}
