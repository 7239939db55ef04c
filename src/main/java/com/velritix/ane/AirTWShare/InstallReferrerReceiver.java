package com.velritix.ane.AirTWShare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velritix.ane.AirTWShare.util.Utils;

/**
 * The app store broadcasts the install referrer once the app is installed; this receiver keeps it
 * where Utils.getInstallReferrer reads it (getInstallReferrer, the sign-up's referrer_id).
 */
public class InstallReferrerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null)
			Utils.setInstallReferrer(context, referrer);
	}
}
