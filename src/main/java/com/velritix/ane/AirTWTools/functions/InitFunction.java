/*
 * Prepares the extension when the caller runs init. It creates the shared reminder manager, copies
 * the bundled alarm sound into the app's files directory once, and stores a device id under
 * key_device_id, where UpdateService reads it. The id is a UUID built from hashes of build
 * properties and the serial. If that fails it falls back to telephony and ANDROID_ID values, and
 * finally to "ERROR".
 */
package com.velritix.ane.AirTWTools.functions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWTools.Extension;
import com.velritix.ane.AirTWTools.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class InitFunction extends BaseFunction 
{
	@Override	
	public FREObject call(FREContext context, FREObject[] args)
	{
		super.call(context, args);
		
        Extension.initReminderManager();                
        initDefaultNotificationSound(context.getActivity());
        saveDeviceId(context.getActivity());
        		
		Extension.log("init(): Initialization success!");
		
		return null;
	}
	
	private void initDefaultNotificationSound(Context context)
	{	
		// Code for init sound
        File destDir;
        // External app storage is preferred, and internal storage is used when it is not writable,
        // so the sound path can differ between runs.
        if (Extension.isExternalStorageWritable())
        {
        	destDir=context.getExternalFilesDir(null);
        }
        else
        {
        	destDir=context.getFilesDir();
        }
        if (!destDir.exists())
        {
        	destDir.mkdirs();
        }
        String soundpath = destDir.getAbsolutePath() + File.separator +  "TWNotifSound.mp3";
		File soundfile = new File(soundpath);
		// The copy happens only when the file is missing, so later init calls reuse the existing
		// copy.
		if (!soundfile.exists())
		{
			createSoundFile(context, soundfile);
		}
		// End code for init sound
	}
	
	void saveDeviceId(Context context)
	{
		String deviceid = getUniquePsuedoID();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_device_id", deviceid);
        editor.apply();
        editor.commit();
	}
		
	void createSoundFile(Context context, File soundfile)
	{
		InputStream is = context.getResources().openRawResource(R.raw.sugarmaths_alarm);

		int read;
		byte[] buffer = new byte[1024];
		FileOutputStream out = null;


		try
		{
			out = new FileOutputStream(soundfile);
			// The loop copies in 1024-byte chunks until read returns -1 at the end of the stream.
			while  ((read = is.read(buffer)) > 0)
			{
				out.write(buffer, 0, read);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			// The partial file is deleted so that the existence check in
			// initDefaultNotificationSound retries the copy on the next init.
			soundfile.delete();
		}
		finally
		{
			try {
				is.close();
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	
	
	@SuppressLint("NewApi")
	String getUniquePsuedoID() { 
		Extension.log("getUniquePsuedoID ()");	
	    String m_szDevIDShort;
	    
	    String uuid;
	    
	    try
	    {	   
	    	String CPU_ABI = "CPU_ABI";
	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) 
	    	{
	    	    if ( android.os.Build.SUPPORTED_ABIS.length > 0)
	    	    {
	    	    	CPU_ABI = android.os.Build.SUPPORTED_ABIS[0];
	    	    }
	    	}
	    	else
	    	{
	    		CPU_ABI = android.os.Build.CPU_ABI;
	    	}
	        // Builds a digit string of "35" followed by the last digit of seven property lengths,
	        // nine characters in all; for example, a 12-character BOARD contributes 2.
	        m_szDevIDShort = "35" +
	        (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + 
	        (CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + 
	        (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + 
	        (Build.PRODUCT.length() % 10);
	    	
	    	String serial;
	    	try 
	    	{
	    	    // SERIAL is read through reflection; any failure substitutes the fixed text
	    	    // "serial", which gives the same low half to every device where that happens.
	    	    serial = Build.class.getField("SERIAL").get(null).toString();
	    	} 
	    	catch (final Exception ex) 
	    	{
	    	    serial = "serial";
	    	}
	    	// The UUID's high 64 bits come from the digit string's hash and its low 64 bits from
	    	// the serial's hash, so unchanged device properties give the same id on each run.
	    	uuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	    }
	    catch (Exception e)
	    {
	    	uuid = getUniqueDeviceID();
	    }
	    
	    String deviceId;
	    // A missing, blank or literal "null" id counts as unusable, and the telephony-based id is
	    // used instead.
	    if (uuid == null|| uuid.isEmpty() || uuid.trim().length() < 1 || uuid.trim().equalsIgnoreCase("null"))
	    {
	    	deviceId = getUniqueDeviceID();
	    }
	    else
	    {
	    	deviceId = uuid;
	    }
	    
	    if (deviceId == null|| deviceId.isEmpty() || deviceId.trim().length() < 1 || deviceId.trim().equalsIgnoreCase("null"))
	    {
	    	deviceId = "ERROR";	    	
	    }
        Extension.log(deviceId);

        return deviceId; 
	}
	
	String getUniqueDeviceID()
	{
		Activity mAct = Extension.context.getActivity();
		final TelephonyManager tm = (TelephonyManager) mAct.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

	    final String tmDevice, tmSerial, androidId;
	    // Concatenating with "" turns a null result into the text "null", so the hash calls below
	    // never receive null.
	    tmDevice = "" + tm.getDeviceId();
	    tmSerial = "" + tm.getSimSerialNumber();
	    androidId = "" + Settings.Secure.getString(mAct.getContentResolver(), 
	    		Settings.Secure.ANDROID_ID);

	    final UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	    final String deviceId = deviceUuid.toString();
		return deviceId;
	}
}
