/*
 * Schedules one wake-up alarm that fires once and broadcasts to OnAlarmReceiver with the interval
 * as an extra. It also records the time, interval, title and message in the default preferences,
 * where both receivers read them back. Title and message are not put in the intent, so the alarm
 * receiver gets them only from those stored values.
 */
package com.velritix.ane.AirTWTools;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReminderManager
{
	private AlarmManager mAlarmManager;
	private Context mContext;
	private PendingIntent mPendingIntent;
	
	public ReminderManager(Context context)
	{
		Extension.log("ReminderManager->ReminderManager()");
		
		mContext = context;
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	public void setReminder(Calendar when, long intervalMillis, String title, String message)
	{
		Extension.log("ReminderManager->setReminder()");
		
		Intent i = new Intent(mContext, OnAlarmReceiver.class);
		i.putExtra(Constants.KEY_INTERVAL, intervalMillis);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a new call
		// replaces the earlier alarm and refreshes the interval extra.
		mPendingIntent = PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		SimpleDateFormat sdfDateTime = new SimpleDateFormat(Constants.DATE_TIME_FORMAT);
		String when_str = sdfDateTime.format(when.getTime());
		
		String logmsg = String.format("mAlarmManager.setRepeating(): when: %d (%s), interval: %d, TITLE: %s, MSG: %s", when.getTimeInMillis(), when_str, intervalMillis, title, message);
		Extension.log(logmsg);
		
		// setExact is only available from KitKat on
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), mPendingIntent);
		else
			mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), mPendingIntent);
		
		persistAlarm(when.getTimeInMillis(), intervalMillis, title, message);
	}
	
	public void cancelPendingReminders()
	{
		// Cancels only the pending intent that setReminder created on this same instance.
		mAlarmManager.cancel(mPendingIntent);
	}
	
	@SuppressLint("NewApi")
	private void persistAlarm(long whenMillis, long intervalMillis, String title, String message)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(Constants.KEY_DATE_TIME, whenMillis);
		editor.putLong(Constants.KEY_INTERVAL, intervalMillis);
		editor.putString(Constants.KEY_TITLE, title);
		editor.putString(Constants.KEY_MESSAGE, message);
		
		editor.apply();
		
		editor.commit();
	}
	
	@SuppressLint("NewApi")
	public void setNotificationDefaults(String title, String message)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		// Stored under keys separate from those persistAlarm writes, so these values do not change
		// the scheduled reminder.
		editor.putString(Constants.KEY_DEFAULT_TITLE, title);
		editor.putString(Constants.KEY_DEFAULT_MESSAGE, message);

		editor.apply();
		
		editor.commit();
	}
}
