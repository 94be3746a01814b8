/*
 * Callback through which the app gets the custom_field object of a push after the user opens it.
 */
package net.nortavan.logpush;

import org.json.JSONObject;

/**
 * Receives the custom_field of a push that the user opened.
 */
public interface CustomFieldHandler {
    void handleCustomField(JSONObject customField);
}
