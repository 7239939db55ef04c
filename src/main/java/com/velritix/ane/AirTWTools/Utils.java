/*
 * Classifies the current network into a coarse speed code read from the active NetworkInfo's type
 * and subtype: 0 for none, 1 for Wi-Fi, and 2, 3 or 4 for mobile generations.
 */
package com.velritix.ane.AirTWTools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Utils {
	/**
	 * These are the return codes of isInternetConnected; IsInternetConnectedFunction passes the
	 * number straight to the caller, so the values must stay stable.
	 */
	static int NO_INTERNET = 0;
	static int SPEED_WIFI = 1;
	static int SPEED_2G = 2;
	static int SPEED_3G = 3;
	static int SPEED_4G = 4;
	
	
public static int isInternetConnected(Context context)
{
    int retval = NO_INTERNET;
    boolean isConnected;
    
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork=cm.getActiveNetworkInfo();

    // A connection that is still being set up counts as connected, so a device in the middle of a
    // handover reports a speed rather than 0.
    isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting()); 
    
    if (isConnected)
    {
    	int networktype = activeNetwork.getType();
    	
    	if (networktype == ConnectivityManager.TYPE_WIFI )
    	{
    		retval = SPEED_WIFI;
    	}
    	else if (networktype == ConnectivityManager.TYPE_MOBILE)
    	{
    	    
    	    // On mobile links the subtype picks the generation; for example NETWORK_TYPE_LTE
    	    // yields 4 and NETWORK_TYPE_HSPA yields 3.
    	    int networkCategory = activeNetwork.getSubtype();
    	    // Need to keep an eye on this mapping as new radio technologies are added
    	    // by network providers and google
    	    switch (networkCategory) {

    	    case TelephonyManager.NETWORK_TYPE_1xRTT:
    	    case TelephonyManager.NETWORK_TYPE_CDMA:
    	    case TelephonyManager.NETWORK_TYPE_EDGE:
    	    case TelephonyManager.NETWORK_TYPE_GPRS:
    	    case TelephonyManager.NETWORK_TYPE_IDEN:
    	            retval = SPEED_2G;

    	            break;
    	    case TelephonyManager.NETWORK_TYPE_UMTS:
    	    case TelephonyManager.NETWORK_TYPE_EVDO_0:
    	    case TelephonyManager.NETWORK_TYPE_EVDO_A:
    	    case TelephonyManager.NETWORK_TYPE_HSPA:
    	    case TelephonyManager.NETWORK_TYPE_HSDPA:
    	    case TelephonyManager.NETWORK_TYPE_HSPAP:
    	    case TelephonyManager.NETWORK_TYPE_HSUPA:
    	    case TelephonyManager.NETWORK_TYPE_EVDO_B:
    	    case TelephonyManager.NETWORK_TYPE_EHRPD: 	    	
    	            retval = SPEED_3G;

    	            break;
    	    case TelephonyManager.NETWORK_TYPE_LTE:
    	    	            retval = SPEED_4G;

    	            break;
    	    // Any subtype not listed above, including newer radio types, is reported as the
    	    // slowest mobile class, 2.
    	    default:
    	            retval = SPEED_2G;

    	            break;
    	    }
    	}
    	else
    	{
    		// Other connected types, such as Ethernet or Bluetooth tethering, are also reported as
    		// 2.
    		retval = SPEED_2G;
    	}
    }

    return retval;
}	
}
