/*
 * Reports to a remote counter that this device got a notification update. The IntentService worker
 * thread calls onHandleIntent, which builds a GET URL from the count endpoint plus the device id
 * saved under key_device_id, then sends the request. The response body is never read, because only
 * the request matters. The connection is released in the finally block.
 */
package com.velritix.ane.AirTWTools;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateService extends IntentService {
   	private static final String TAG = "AirTWTools";
   	
   	public static final String url_path = "http://www.notify-host.example/app/get_newnotification.php";
   	public static final String url_update_count = "http://www.notify-host.example/app/notif_count.php?id=";
   	
    public UpdateService() {
		super("UpdateService");
	}

	void doBackgroundWork(Intent intent) {
		Log.d(TAG, "UpdateService.doBackgroundWork()!");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences ( this );
        String title = prefs.getString ("title", TAG);
        String message = prefs.getString ("body", TAG);
        Extension.log(String.format("Title: %s, Message: %s", title, message));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e(TAG, "UpdateService.onHandleIntent()!");
		
		// This runs on the IntentService worker thread, so the blocking network call does not hold
		// up the main thread.
		updateServerCount();
	}
    
    private void updateServerCount() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// InitFunction.saveDeviceId writes this id; until it has run, the empty default leaves the
    	// URL ending in "id=".
    	String device_id = prefs.getString("key_device_id", "");
    	String server_url = url_update_count + device_id;
    	Log.e(TAG,"----UpdateService.updateServerCount ()- device_id: " + device_id + ", server_url: " + server_url);
    	
    	HttpURLConnection connection = null;
        BufferedReader reader = null;

        try
        {
        	URL url = new URL(server_url);
        	connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The 5000 ms read timeout bounds how long the worker waits for the server's reply.
            connection.setReadTimeout(5000);
            connection.connect();

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            
            if (reader == null) return;
             
            // Closing the reader also closes the response stream; nothing is read, because the
            // server's reply is not used.
            try { reader.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
            return;
        }
        catch (MalformedURLException mue)
        {
            mue.printStackTrace();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            if (connection != null) {
                // After an HTTP error the error stream is closed so the underlying connection can
                // be released.
                InputStream es = connection.getErrorStream();
                if (es != null) try { es.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
    }
}
