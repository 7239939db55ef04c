/*
 * Restores the reminder after the device starts, because scheduled alarms do not survive a reboot.
 * It reads the last persisted time, interval, title and message, then schedules the next future
 * occurrence.
 */
package com.velritix.ane.AirTWTools;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class OnBootReceiver extends BroadcastReceiver
{
	private static String TAG = "AirTWTools";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Set the alarm here.
        ReminderManager reminderMgr = new ReminderManager(context);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdfDateTime = new SimpleDateFormat(Constants.DATE_TIME_FORMAT);
        String when = "";
        long defInterval = AlarmManager.INTERVAL_DAY;
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored time, the current time is used, and the loop then pushes it one interval
        // ahead.
        long time = settings.getLong(Constants.KEY_DATE_TIME, System.currentTimeMillis());
        long interval = settings.getLong(Constants.KEY_INTERVAL, defInterval);
        
        // These fallbacks differ from the defaults OnAlarmReceiver uses.
        String title = settings.getString(Constants.KEY_TITLE, "AirTWTools");
        String message = settings.getString(Constants.KEY_MESSAGE, "AirTWTools");
        
        calendar.setTimeInMillis(time);
		Calendar now = Calendar.getInstance();
		// Steps forward by whole intervals until the time is strictly after now; e.g. stored 08:00
		// on day 1 with a one-day interval and a boot at 10:00 on day 4 gives 08:00 on day 5.
		while(!calendar.after(now)) {
			calendar.setTimeInMillis(calendar.getTimeInMillis() + interval);
		}
		when = sdfDateTime.format(calendar.getTime());
		
        reminderMgr.setReminder(calendar, interval, title, message);
        
        String logmsg = String.format(Locale.getDefault(), "OnBootReceiver->Adding alarm from boot# WHEN: %s, INTERVAL(mins): %d, TITLE: %s, MSG: %s",
				when, interval/1000/60, title, message);
		Log.e(TAG, logmsg);
	}
}
