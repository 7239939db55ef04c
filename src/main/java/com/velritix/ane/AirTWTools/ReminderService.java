/*
 * Builds and posts the reminder notification when the background work runs. It resolves the app's
 * icon and launch activity from the package manager, reads the title and body from default shared
 * preferences, and posts a notification that reopens the launch activity when tapped. All of this
 * happens inside doBackgroundWork, which overrides the base class hook; it uses the triggering
 * intent only for logging.
 */
package com.velritix.ane.AirTWTools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class ReminderService extends WakeReminderIntentService {
	private static final String TAG = "AirTWTools";

    public ReminderService() {
		super("ReminderService");
	}

	@SuppressWarnings({ "deprecation", "rawtypes" })
	@Override
	void doBackgroundWork(Intent intent) {
        Log.d(TAG, String.format("doReminderWork(): intent name: " + intent.getClass().getName()));

        String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The platform's generic app icon is the fallback, because the icon id is 0 when the
        // manifest declares none.
        int icon = android.R.drawable.sym_def_app_icon;
        if (appInfo.icon != 0) {
            icon = appInfo.icon;
        }


        // The launcher intent's component supplies the entry activity's class name, which is
        // loaded by reflection so the notification can target that activity.
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        String className = launchIntent.getComponent().getClassName();

        Class mainActivity = null;
        if (className != null) {
            try {
                mainActivity = Class.forName(className);
            } catch (ClassNotFoundException e) {
                Log.i(TAG, "Throw exception when try to get the main class.");
                e.printStackTrace();
            }
        }
        Intent notificationIntent = new Intent(this, mainActivity);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 before making
        // this one, so the tap action is rebuilt each time.
        PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences ( this );
        // Both texts fall back to the log tag when the preference keys are absent.
        String title = prefs.getString ("title", TAG);
        String message = prefs.getString ("body", TAG);
        Extension.log(String.format("Title: %s, Message: %s", title, message));

           Notification note = new NotificationCompat.Builder(this)
        .setContentIntent(pi)
        .setContentTitle(title)
        .setContentText(message)
        .setWhen(System.currentTimeMillis())
        .setSmallIcon(icon)
        .setAutoCancel(true)
        .setOnlyAlertOnce(false)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sugarmaths_alarm))
        .setDefaults(Notification.DEFAULT_VIBRATE)	
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
        .build();

        // The fixed id 1004 means each reminder replaces the previous one instead of stacking.
        mgr.notify(1004, note);
	}
}
