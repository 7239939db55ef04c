/*
 * Lets the caller cancel pending reminders by delegating to the shared reminder manager held on
 * Extension; it returns null.
 */
package com.velritix.ane.AirTWTools.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWTools.Extension;

public class CancelPendingAlarmsFunction extends BaseFunction 
{
	@Override	
	public FREObject call(FREContext context, FREObject[] args)
	{		
		super.call(context, args);
		
		Extension.reminderManager.cancelPendingReminders();
		return null;
	}
}
