/*
 * Collects the preference keys, intent extra names, file names, date pattern and default
 * notification text shared by the reminder receivers and the manager.
 */
package com.velritix.ane.AirTWTools;

public class Constants
{
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DATE_TIME = "reminder_date_time";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "body";
	public static final String KEY_INTERVAL = "reminder_interval";
	public static final String KEY_SOUND_URI = "reminder_sound";
	public static final String KEY_DEFAULT_TITLE = "default_title";
	public static final String KEY_DEFAULT_MESSAGE = "default_message";
	public static final String KEY_DEVICE_ID = "key_device_id";
	
	/**
	 * kk is the 1-24 hour field, so midnight is formatted as 24 rather than 00.
	 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd kk:mm:ss";
	public static final String SOUND_FILENAME = "TWNotifSound.mp3";
	public static final String CONTENT_FILENAME = "NotifContent.dat";
	
	// default notification data
	public static final String DATA_DEFAULT_TITLE = "Sugar Maths";
	/**
	 * Used by the alarm receiver when preferences hold no message yet.
	 */
	public static final String DATA_DEFAULT_MESSAGE = "Tring! Tring! Time to Train Your Brain in Mental Maths. Complete 6 Belts in a row and Win Half a Million Gold Bars!";
}
