package com.velritix.ane.AirTWTools.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Base for the extension functions. Each getter swallows conversion errors and returns a default
 * instead: null or 0.0.
 */
public class BaseFunction implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		return null;
	}

	protected String getStringFromFREObject(FREObject fObject)
	{
		String temp;
		try {
			temp = fObject.getAsString();
		} catch (Exception ee) {
			ee.printStackTrace();
			temp = null;
		}
		return temp;
	}

	protected double getDoubleFromFREObject(FREObject fObject)
	{
		double temp;
		try {
			temp = fObject.getAsDouble();
		} catch (Exception ee) {
			ee.printStackTrace();
			temp = 0.0;
		}
		return temp;
	}
}
