/*
 * Builds the /feature request from the settings and from live device data: the app's identity and
 * environment at the top level, and a nested features object. The package, app version, Android
 * release and model are read at the moment genJson runs.
 */
package net.nortavan.logpush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports this installation's features: the app's package and version, the Android version
 * and the device model.
 */
final class SendFeatureTask extends PostJsonTask {
    private static final String TAG = SendFeatureTask.class.getSimpleName();

    private final Settings settings;

    SendFeatureTask(Settings settings) {
        this.settings = settings;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(settings.getBaseUrl() + "/feature");
    }

    @Override
    protected JSONObject genJson() throws JSONException {
        Context context = settings.getContext();
        // A missing version is logged and left null; JSONObject.put with null drops the key, so
        // the request then lacks app_version instead of failing.
        String appVersion = null;
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.lib.d(TAG, "Can't get PackageInfo", e);
        }
        // Build.VERSION.RELEASE is the user-visible Android version string and Build.MODEL the
        // device's model name.
        JSONObject features = new JSONObject()
                .put("package", context.getPackageName())
                .put("app_version", appVersion)
                .put("os_version", Build.VERSION.RELEASE)
                .put("model", Build.MODEL);
        // The environment goes out lower-cased through getValue, e.g. development, which
        // LogPushTest checks.
        return new JSONObject()
                .put("application_id", settings.getApplicationId())
                .put("secret_key", settings.getSecretKey())
                .put("environment", settings.getEnvironment().getValue())
                .put("features", features);
    }

    @Override
    public String getName() {
        return TAG;
    }
}
