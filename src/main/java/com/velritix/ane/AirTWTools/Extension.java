/*
 * Entry point of the native extension. The runtime calls createContext, and the returned context
 * is kept in a static field so that initReminderManager can later build a ReminderManager on that
 * context's activity.
 */
package com.velritix.ane.AirTWTools;

import android.os.Environment;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {

	private static String TAG = "AirTWTools";
	public static ReminderManager reminderManager;
	
	public static ExtensionContext context;
	
	@Override
	public FREContext createContext(String contextType) 
	{
		context = new ExtensionContext();
		return context;
	}

	@Override
	public void dispose() 
	{
		
		log("Extension disposed.");
	}

	@Override
	public void initialize() 
	{
		log("AirTWTools Extension initialized.");
	}

	public static void log(String message)
	{
		Log.d(TAG, message);
	}  
	  
	public static int[] getResourcesIds(String resname)
	{
		// Returns an empty array for any name.
		return new int[] {};
	}

	public static void initReminderManager()
    {
    	// Must follow createContext; before that call, context is null.
    	reminderManager = new ReminderManager(context.getActivity());
    }
	
	public static boolean isExternalStorageWritable()
	{
		String state = Environment.getExternalStorageState();
		
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
