package com.velritix.ane.AirTWTools;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the CPU awake (a partial wake lock) while its subclass does its work.
 */
public abstract class WakeReminderIntentService extends IntentService
{
	private static final String LOCK_NAME = "AirTWTools:WakeReminderIntentService";

	public WakeReminderIntentService(String name)
	{
		super(name);
	}

	abstract void doBackgroundWork(Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
		lock.acquire();
		try {
			doBackgroundWork(intent);
		} finally {
			lock.release();
		}
	}
}
