/*
 * Returns the string from Utils.get_imei to ActionScript, or null if the FREObject cannot be
 * created on the calling thread.
 */
package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.util.Utils;

public class GetIMEIFunction extends BaseFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		super.call(context, args);
		String imei = Utils.get_imei();

        FREObject returnValue = null;
		try
		{
			returnValue = FREObject.newObject(imei);
		}
		catch (FREWrongThreadException e)
		{
			e.printStackTrace();
		}
		return returnValue;
	}

}
