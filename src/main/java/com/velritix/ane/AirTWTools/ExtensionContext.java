package com.velritix.ane.AirTWTools;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.velritix.ane.AirTWTools.functions.CancelPendingAlarmsFunction;
import com.velritix.ane.AirTWTools.functions.InitFunction;
import com.velritix.ane.AirTWTools.functions.IsInternetConnectedFunction;
import com.velritix.ane.AirTWTools.functions.SetAlarmFunction;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext
{
	@Override
	public void dispose()
	{
		Extension.log("Context disposed.");
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

		functions.put("init", new InitFunction());
		functions.put("setAlarm", new SetAlarmFunction());
		functions.put("cancelPendingAlarms", new CancelPendingAlarmsFunction());
		functions.put("isInternetConnected", new IsInternetConnectedFunction());

		return functions;
	}
}
