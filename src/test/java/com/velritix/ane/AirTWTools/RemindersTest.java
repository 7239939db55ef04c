package com.velritix.ane.AirTWTools;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	private static final long HOUR = 60 * 60 * 1000L;
	private FREContext context;
	private Context app;

	@Before
	public void setUp() throws Exception {
		context = AirHost.start("AirTWTools");
		app = RuntimeEnvironment.getApplication();
		AirHost.call(context, "init");
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private FREObject[] alarmArgs(long when, long interval, String title, String message) throws Exception {
		return new FREObject[] { FREObject.newObject((double) when), FREObject.newObject((double) interval),
				FREObject.newObject(title), FREObject.newObject(message) };
	}

	@Test
	public void setAlarmSchedulesTheReminderAndItsBroadcastShowsIt() throws Exception {
		long when = System.currentTimeMillis() + HOUR;
		AirHost.call(context, "setAlarm", alarmArgs(when, 24 * HOUR, "Practice", "Time to train"));

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(when, alarm.getTriggerAtMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(24 * HOUR, fired.getLongExtra(Constants.KEY_INTERVAL, 0));

		new OnAlarmReceiver().onReceive(app, fired);
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		assertEquals("Practice", note.extras.getString(NotificationCompat.EXTRA_TITLE));
		assertEquals("Time to train", note.extras.getString(NotificationCompat.EXTRA_TEXT));
		// the receiver chains the next reminder one interval on
		long next = alarms().getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		assertEquals(24 * HOUR, next, 60 * 1000);
	}

	@Test
	public void bootSetsTheSavedReminderAgainAfterNow() throws Exception {
		long past = System.currentTimeMillis() - 3 * HOUR - 60 * 1000;
		AirHost.call(context, "setAlarm", alarmArgs(past, HOUR, "Belt", "Next belt"));
		alarms().getNextScheduledAlarm();

		new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		long due = alarms().getNextScheduledAlarm().getTriggerAtMs();
		assertEquals(past + 4 * HOUR, due);
	}

	@Test
	public void cancelPendingAlarmsLeavesNone() throws Exception {
		AirHost.call(context, "setAlarm", alarmArgs(System.currentTimeMillis() + HOUR, HOUR, "T", "M"));
		AirHost.call(context, "cancelPendingAlarms");
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void isInternetConnectedFollowsTheDevice() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, AirHost.call(context, "isInternetConnected").getAsInt());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE, true,
				NetworkInfo.State.CONNECTED));
		assertEquals(4, AirHost.call(context, "isInternetConnected").getAsInt());

		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, AirHost.call(context, "isInternetConnected").getAsInt());
	}
}
