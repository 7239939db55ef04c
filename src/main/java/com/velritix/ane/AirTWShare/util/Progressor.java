package com.velritix.ane.AirTWShare.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows one process-wide progress dialog. The static field holds the dialog currently shown.
 */
public class Progressor implements Runnable
{
	Context mContext;
	String mTitle;
	String mMessage;
	
	private static ProgressDialog mProgressDialog;
	
	public static void show(Context con, String title, String msg)
	{
		// The context must be an Activity; any other context throws ClassCastException.
		Activity act = (Activity) con;
		act.runOnUiThread(new Progressor(con, title, msg));
	}
	
	public static void dismiss()
	{
		if (null != mProgressDialog && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
	
	/** Dismisses the dialog only if the given activity showed it, so a screen that stops leaves the next screen's dialog. */
	public static void dismiss(Activity owner)
	{
		if (null != mProgressDialog && mProgressDialog.getOwnerActivity() == owner)
			dismiss();
	}
	
	public Progressor(Context con, String title, String message)
	{
		this.mContext = con;
		this.mTitle = title;
		this.mMessage = message;
	}
	
	@Override
	public void run()
	{
		if (null != mProgressDialog && mProgressDialog.isShowing())
			mProgressDialog.dismiss();

		// Indeterminate and not cancelable, so the user cannot close it; only dismiss() does.
		mProgressDialog = ProgressDialog.show(mContext, mTitle, mMessage, true, false);
		mProgressDialog.setOwnerActivity((Activity) mContext);
	}
}
