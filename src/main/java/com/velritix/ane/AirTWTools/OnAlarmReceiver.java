/*
 * Handles each fired reminder alarm. It reads the title and message persisted in the default
 * preferences, posts a notification that opens the app's launch activity, and schedules the next
 * alarm one interval later through ReminderManager, which persists the new time. The alarm sound
 * is copied once from a raw resource into external app storage, or into internal storage when
 * external storage is not mounted. The notification uses that file when it is present and all
 * platform defaults otherwise.
 */
package com.velritix.ane.AirTWTools;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class OnAlarmReceiver extends BroadcastReceiver
{
	private static final String TAG = "AirTWTools";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// default to a day
        long interval = intent.getLongExtra(Constants.KEY_INTERVAL, AlarmManager.INTERVAL_DAY);
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
     
        // Reads the values written by ReminderManager.persistAlarm; the defaults apply until a
        // reminder has been set.
        String title = settings.getString(Constants.KEY_TITLE, Constants.DATA_DEFAULT_TITLE);
        String message = settings.getString(Constants.KEY_MESSAGE, Constants.DATA_DEFAULT_MESSAGE);
        
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        
        try {
            applicationInfo = packageManager.getApplicationInfo (packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        	applicationInfo = null;
        	e.printStackTrace();
        }
        
        // Fallback large icon when the app declares none.
        int appIcon = android.R.drawable.sym_def_app_icon;
        
        if(applicationInfo.icon != 0)
        {
        	appIcon = applicationInfo.icon;
        }
        
        int icon = R.drawable.ic_stat_notify;
        
        Resources res = context.getResources();
        // The raw resource is opened and closed here only to log whether it was found.
        InputStream is = res.openRawResource(R.raw.sugarmaths_alarm);
        Log.d(TAG, "is (InputStream) is " + (is == null ? "NULL" : "FOUND"));
        try {
        	if (is != null)
        		is.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
        Uri soundUri = getSoundUri(context);
        
        // The interval is logged in minutes; e.g. 86400000 ms / 1000 / 60 gives 1440.
        String logmsg = String.format(Locale.getDefault(), "OnAlarmReceiver.onReceive()->TITLE: %s, MSG: %s, WHEN: %d, INTERVAL(mins): %d, ICON: %d, URI: %s",
				title, message, System.currentTimeMillis(), interval/1000/60, icon, (soundUri != null) ? soundUri.toString() : "NULL");
		Log.d(TAG, logmsg);
        
        // Resolves the launch activity by class name so that tapping the notification opens it.
        String className = packageManager.getLaunchIntentForPackage(packageName)
                    .getComponent().getClassName();
        Class<?> activityClass = null;
        
        if (className != null) {
        	try {
                activityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                Log.i(TAG, "Throw exception when try to get the main class.");
                e.printStackTrace();
            }
        }
        
    	Intent notificationIntent = new Intent(context, activityClass);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
        // newest intent is the one delivered.
        PendingIntent pi = PendingIntent.getActivity(context, 0,
        		notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        			.setContentIntent(pi)
        			.setContentTitle(title)
        			.setContentText(message)
        			.setWhen(System.currentTimeMillis())
        			.setSmallIcon(icon)
        			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appIcon))
        			.setAutoCancel(true)
        			.setPriority(Notification.PRIORITY_MAX)
        			.setDefaults(Notification.DEFAULT_VIBRATE)
        			.setOnlyAlertOnce(false)
        			.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        
        if (soundUri != null)
        	builder.setSound(soundUri);
        else
        	builder.setDefaults(Notification.DEFAULT_ALL);
        
        Notification note = builder.build();
        
        // Id 0 makes each alarm replace the previous notification rather than stack beside it.
        manager.notify(0, note);
        
        // Trigger the next
        ReminderManager reminderMgr = new ReminderManager(context);
        Calendar calendar = Calendar.getInstance();
        // The next time is delivery time plus the interval, so delays carry forward; e.g. an alarm
        // delivered at 9:02 with a one-day interval next fires at 9:02.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + interval);

        // Each alarm fires once, so rescheduling on every delivery is what makes the reminder
        // repeat.
        reminderMgr.setReminder(calendar, interval, title, message);
	}
	
	boolean isExternalStorageWritable()
	{
		String state = Environment.getExternalStorageState();
		
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Returns null when no directory is usable or the copy failed, and the caller then falls back
	 * to default sound.
	 */
	Uri getSoundUri(Context context)
	{
		Uri uri = null;
		
		File dir = isExternalStorageWritable() ?
				context.getExternalFilesDir(null) :
				context.getFilesDir();
		
		
		// getExternalFilesDir can return null when storage is unavailable, so internal storage is
		// used instead.
		if (dir == null)
			dir = context.getFilesDir();
		
		
		if (dir != null)
		{
			if (!isSoundFileExists(dir))
				createSoundFile(context, dir);
			
			if (isSoundFileExists(dir))
			{
				String filepath = dir.getAbsolutePath() + File.separator + Constants.SOUND_FILENAME;
				uri = Uri.parse(filepath);
			}
		}
		
		return uri;
	}
	
	boolean isFileExists(File parent, String filename)
	{
		boolean result = false;
		
		// Returns false when the parent is missing or is not a directory, without looking for the
		// file.
		if (!parent.exists() || !parent.isDirectory())
			return result;
		
		String filepath = parent.getAbsolutePath() + File.separator + filename;
		File file = new File(filepath);
		result = file.exists();
		
		return result;
	}
	
	boolean isSoundFileExists(File parent)
	{
		return isFileExists(parent, Constants.SOUND_FILENAME);
	}
	
	boolean isContentFileExists(File parent)
	{
		return isFileExists(parent, Constants.CONTENT_FILENAME);
	}
	
	void createSoundFile(Context context, File parent)
	{
		// mkdir creates only the last path element.
		if (!parent.exists())
			parent.mkdir();
		
		String filepath = parent.getAbsolutePath() + File.separator + Constants.SOUND_FILENAME;
		File file = new File(filepath);
		
		InputStream is = context.getResources().openRawResource(R.raw.sugarmaths_alarm);
		byte[] buffer = new byte[1024];
		int size = 0;
		
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while ((size = is.read(buffer)) > 0)
				fos.write(buffer, 0, size);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A partial copy is deleted so that getSoundUri does not accept it and the next alarm
			// tries the copy again.
			if (file != null)
				file.delete();
		}
		finally
		{
			try {
				// Both streams are closed here whether or not the copy succeeded.
				is.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
