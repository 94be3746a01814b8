/*
 * Turns a parsed push message into a system-tray notification. showNotification looks up the app's
 * own ApplicationInfo and derives the icon and title from it, with fallbacks when the lookup
 * fails. It builds a tap action that relaunches the app's launcher activity carrying the incoming
 * GCM intent's extras. Every notification is posted under the fixed id NOTIFICATION_ID, so a new
 * push replaces the one still shown rather than stacking.
 */
package net.nortavan.logpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import lombok.NonNull;

/**
 * Handle notification from GCM.
 */
final class GCMHandler {
    /**
     * Fallback small icon, used when the app's ApplicationInfo is missing or has no icon resource.
     */
    public static final int DEFAULT_ICON = android.R.drawable.sym_def_app_icon;

    /**
     * Serves both as the notify id and as the PendingIntent request code, so each push reuses the
     * same notification slot and the same PendingIntent.
     */
    public static final int NOTIFICATION_ID = 0;

    /**
     * ApplicationInfo.icon is 0 when the app declares no icon.
     */
    public static final int UNDEFINED_ICON = 0;

    private static final String TAG = GCMHandler.class.getSimpleName();

    /**
     * Show notification in system tray of android device.
     * @param context The context of the application
     * @param intent The notification intent from GCM
     * @param message Parsed message from the intent
     */
    void showNotification(@NonNull Context context, @NonNull Intent intent, @NonNull LPMessage message) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (intent == null) {
            throw new NullPointerException("intent");
        }
        if (message == null) {
            throw new NullPointerException("message");
        }

        // Get application meta data into ApplicationInfo.
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Stays null if the lookup fails; getIcon and getTitle both accept null and fall back to
        // defaults.
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is only logged, so the notification can still be shown with the
            // default icon and an empty title.
            Logger.lib.d(TAG, "Can't get ApplicationInfo", e);
        }

        // Setup notification fields.
        int icon = getIcon(appInfo);
        CharSequence contentTitle = getTitle(packageManager, appInfo);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        PendingIntent pendingIntent = createPendingIntent(context, intent);

        // The message body serves as both content text and ticker; auto-cancel removes the
        // notification once the user taps it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                                                 .setSmallIcon(icon)
                                                 .setContentTitle(contentTitle)
                                                 .setContentText(message.getMessage())
                                                 .setTicker(message.getMessage())
                                                 .setAutoCancel(true)
                                                 .setSound(sound)
        ;
        // Without a launch intent the notification is still posted, but it has no tap action.
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        // Build notification object.
        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Show notification.
        if (notificationManager != null) {
            // Posting under the same id replaces any notification this app is showing with that
            // id.
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            Logger.user.w(TAG, "Failed to get NotificationManager");
        }
    }

    private int getIcon(ApplicationInfo appInfo) {
        // Example: a failed lookup (appInfo null) or an app whose icon is 0 yields
        // sym_def_app_icon; otherwise the app's own icon resource is used.
        return (appInfo == null || appInfo.icon == UNDEFINED_ICON)
            ? DEFAULT_ICON
            : appInfo.icon;
    }

    private PendingIntent createPendingIntent(@NonNull Context context, Intent messageIntent) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        PackageManager pm = context.getPackageManager();
        // Returns null when the package declares no activity for the launcher or info category,
        // which the error below reports.
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());

        PendingIntent pendingIntent;
        if (intent == null) {
            String errMessage = "getLaunchIntentForPackage(" + context.getPackageName() + ") returns null. "
                    + "Please set a main activity for android.intent.category.INFO or android.intent.category.LAUNCHER in AndroidManifest.xml.";
            Logger.user.e(TAG, errMessage);
            pendingIntent = null;
        } else {
            // Copies every extra of the GCM intent, including the logpush payload, so the launched
            // activity can parse the same message with LPMessage.parse.
            intent.putExtras(messageIntent);
            // FLAG_UPDATE_CURRENT with the fixed request code overwrites the extras of any
            // existing PendingIntent, so a tap always delivers the latest push's payload.
            pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

    /**
     * Get application title from PackageManager and ApplicationInfo.
     * If ApplicationInfo or its label is null, this method returns an empty string.
     */
    private CharSequence getTitle(@NonNull PackageManager manager, ApplicationInfo appInfo) {
        if (manager == null) {
            throw new NullPointerException("manager");
        }

        CharSequence result;

        if (appInfo == null) {
            result = "";
        } else {
            result = manager.getApplicationLabel(appInfo);
            if (result == null) {
                result = "";
            }
        }

        return result;
    }
}
