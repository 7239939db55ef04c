/*
 * Returns the network speed code from Utils.isInternetConnected to the caller as an FRE number,
 * where 0 means no connection and 1 to 4 a link type; a wrong-thread error yields null instead.
 */
package com.velritix.ane.AirTWTools.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWTools.Utils;

public class IsInternetConnectedFunction extends BaseFunction 
{
	private static final String TAG = "AirTWTools";

	@Override	
	public FREObject call(FREContext context, FREObject[] args)
	{
		super.call(context, args);
		int internet = Utils.isInternetConnected(context.getActivity());
		
		Log.e (TAG, "IsInternetConnectedFunction(). RETURNS: " + String.valueOf(internet));
		
		FREObject returnValue = null;
        try {
			returnValue = FREObject.newObject(internet);
		} catch (FREWrongThreadException e1) {
			e1.printStackTrace();
		}
	    return returnValue;
		
	}
}
