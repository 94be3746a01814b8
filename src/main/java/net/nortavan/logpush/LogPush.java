/*
 * Public entry point of the library. start builds the settings from the app's parameters, wraps
 * them in the concrete implementation, installs the custom-field handler and starts it before
 * returning. The rest of the API is abstract, so the app only sees this type, and the tag calls
 * return the instance so that they can be chained.
 */
package net.nortavan.logpush;

import android.content.Intent;

import java.util.Date;

import lombok.NonNull;

/**
 * The LogPush API. An app starts it once from its Activity with {@link #start(LogPushParams)}.
 */
public abstract class LogPush {
    /**
     * Starts LogPush: the device is registered and the tags are sent by a worker thread.
     * @param params The parameters given by the app
     * @return The started LogPush
     */
    public static LogPush start(@NonNull LogPushParams params) {
        // Lombok's @NonNull makes a null params throw NullPointerException here; the handler is
        // set before start is called, so it is already in place when the instance begins work.
        LogPushWithSettings logPush = new LogPushWithSettings(new Settings(params));
        logPush.setCustomFieldHandler(params.getCustomFieldHandler());
        logPush.start();
        return logPush;
    }

    /**
     * @throws IllegalArgumentException if the name or the value is invalid.
     */
    public abstract LogPush setTag(String name, String value);

    /**
     * @throws IllegalArgumentException if the name is invalid.
     */
    public abstract LogPush setTag(String name, Date value);

    /**
     * @throws IllegalArgumentException if the name is invalid.
     */
    public abstract LogPush deleteTag(String name);

    /**
     * Sends the queued tags now, or registers the device if it has no token yet.
     */
    public abstract LogPush flush();

    /**
     * @return The device token, or null before the device is registered.
     */
    public abstract String getToken();

    /**
     * Call this from the Activity's onNewIntent, so that an opened push is reported.
     */
    public abstract void onNewIntent(Intent intent);
}
