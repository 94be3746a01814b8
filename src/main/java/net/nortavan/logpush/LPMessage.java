package net.nortavan.logpush;

import android.content.Intent;
import android.os.Bundle;

import lombok.NonNull;
import lombok.Value;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent an LogPush payload with value objects.
 */
@Value
final class LPMessage {
    private static final String TAG = LPMessage.class.getSimpleName();

    @NonNull
    private String message;

    @NonNull
    private String pushToken;

    private JSONObject customField;

    /**
     * Create an instance of LPMessage class from Bundle object given from GCM.
     * @param bundle Bundle object included in an intent from GCM
     *
     * @return A new LPMessage, or null if failed to parse LPMessage.
     */
    static LPMessage parse(Bundle bundle) {
        LPMessage message = null;

        if (bundle != null) {
            // The payload is a JSON string stored under the "logpush" extra.
            String logpushValue = bundle.getString("logpush");
            if (logpushValue != null) {
                // Perform a few conversions from raw intent to LPMessage
                try {
                    JSONObject logpush = new JSONObject(logpushValue);

                    // getString throws when a key is missing, so a missing message or push_token
                    // ends in the outer catch and returns null.
                    String messageBody = logpush.getString("message");
                    String pushToken = logpush.getString("push_token");
                    JSONObject customField;

                    // customField is an optional field.
                    try {
                        // A missing or non-object custom_field is only logged; the message is
                        // still built with a null customField.
                        customField = logpush.getJSONObject("custom_field");
                    } catch (JSONException e) {
                        customField = null;
                        Logger.lib.i(TAG, "Failed to parse custom_field: " + logpush.toString());
                    }

                    // messageBody and pushToken are both required.
                    if (messageBody != null && pushToken != null) {
                        message = new LPMessage(messageBody, pushToken, customField);
                    }
                } catch (JSONException e) {
                    // Invalid JSON yields null, and callers skip the message.
                    Logger.lib.i(TAG, "logpush key has an invalid JSON: " + logpushValue, e);
                    e.printStackTrace();
                    message = null;
                }
            }
        }

        return message;
    }

    /**
     * Create an instance of LPMessage class from an Intent object given from GCM.
     * @param intent An incoming intent from GCM
     *
     * @return A new LPMessage, or null if failed to parse LPMessage.
     */
    static LPMessage parse(Intent intent) {
        LPMessage message;

        // A null intent or a null extras bundle both yield null.
        if (intent == null) {
            message = null;
        } else {
            Bundle bundle = intent.getExtras();
            message = parse(bundle);
        }

        return message;
    }
}
