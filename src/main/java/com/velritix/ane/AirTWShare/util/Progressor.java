/*
 * Shows one shared progress dialog from any thread by posting work to the activity's UI thread,
 * and dismisses it. A counter guarded by the class lock numbers the requests. show takes the next
 * number and dismiss bumps it, so a show still queued when dismiss runs finds its number stale and
 * does nothing. show requires the context to be an Activity.
 */
package com.velritix.ane.AirTWShare.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class Progressor implements Runnable
{
	Context mContext;
	String mTitle;
	String mMessage;
	int mRequest;
	
	private static ProgressDialog mProgressDialog;
	private static int sRequest;
	
	public static void show(Context con, String title, String msg)
	{
		Activity act = (Activity) con;
		Progressor p = new Progressor(con, title, msg);
		synchronized (Progressor.class)
		{
			p.mRequest = ++sRequest;
		}
		act.runOnUiThread(p);
	}
	
	public static void dismiss()
	{
		synchronized (Progressor.class)
		{
			sRequest++;
			if (null != mProgressDialog && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}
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
		synchronized (Progressor.class)
		{
			if (mRequest != sRequest)
				return;

			if (null != mProgressDialog && mProgressDialog.isShowing())
				mProgressDialog.dismiss();

			mProgressDialog = ProgressDialog.show(mContext, mTitle, mMessage, true, false);
		}
		// Records the activity so that dismiss(Activity) can match the dialog's owner.
		mProgressDialog.setOwnerActivity((Activity) mContext);
	}
}
