/*
 * Starts LogPush once when the Activity is created, with fixed development credentials, a base URL
 * read from a system property, and a handler that prints the custom_field of an opened push. It
 * queues two tags right away and passes every later intent on to LogPush, so that a tapped
 * notification is reported.
 */
package net.nortavan.logpush.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

import net.nortavan.logpush.CustomFieldHandler;
import net.nortavan.logpush.LPEnvironment;
import net.nortavan.logpush.LogPush;
import net.nortavan.logpush.LogPushParams;

import org.json.JSONObject;

/**
 * An app's Activity that starts LogPush, against the server at the system property
 * logpush.baseUrl. ExampleRun runs it.
 */
public class ExampleActivity extends Activity {
    /**
     * Kept in a field so that onNewIntent, and ExampleRun through controller.get(), can reach the
     * started instance.
     */
    LogPush logPush;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPush = LogPush.start(LogPushParams.builder()
                .activity(this)
                .applicationId("example-app")
                .secretKey("example-secret")
                .senderId("123456789")
                .environment(LPEnvironment.DEVELOPMENT)
                .baseUrl(System.getProperty("logpush.baseUrl"))
                .customFieldHandler(new CustomFieldHandler() {
                    @Override
                    public void handleCustomField(JSONObject customField) {
                        System.out.println("custom field: " + customField);
                    }
                })
                .build());
        // setTag returns the LogPush, so the calls chain; a Date is queued as an ISO 8601 UTC
        // datetime, not as text.
        logPush.setTag("plan", "premium").setTag("signed_up", new Date());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent that reaches the running Activity comes here rather than through onCreate, and
        // passing it on is what lets LogPush report the opened push.
        logPush.onNewIntent(intent);
    }
}
