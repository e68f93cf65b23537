/*
 * Shows one status-bar notification about new updates, but only when the update count is positive
 * and the user's notification setting allows it. Tapping it opens AndroidSecurityNewsActivity, and
 * the notification then dismisses itself.
 */
package de.dalvitor.securitynews.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.activity.AndroidSecurityNewsActivity;

public class Notifier {

    public static void showNotification(Context context, int updateCount) {
        // A count of zero or less shows nothing.
        if (updateCount > 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // If the setting has never been saved it counts as enabled, so notifications appear
            // until the user clears the checkbox.
            if (sp.getBoolean("checkBoxNotification", true)) {
                CharSequence text = context.getString(R.string.notification_text);
                long when = System.currentTimeMillis();

                Notification notification = new Notification(R.drawable.ic_notification, text, when);
                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                Intent notificationIntent = new Intent();
                // With ACTION_MAIN and CATEGORY_LAUNCHER, tapping starts the activity the same way
                // its launcher icon does.
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                ComponentName cn = new ComponentName(context, AndroidSecurityNewsActivity.class);
                notificationIntent.setComponent(cn);

                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                notification.setLatestEventInfo(
                            context.getApplicationContext(),
                            context.getString(R.string.app_name),
                            text, contentIntent);

                NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 1 means each new call replaces the notification already shown
                // instead of adding a second one.
                notificationManager.notify(1, notification);
            }
        }
    }
}
