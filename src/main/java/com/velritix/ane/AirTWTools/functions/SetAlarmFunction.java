/*
 * Schedules a reminder from four caller arguments: the start time and repeat interval in
 * milliseconds, then the title and message, all handed to the shared reminder manager.
 */
package com.velritix.ane.AirTWTools.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWTools.Extension;
import com.velritix.ane.AirTWTools.ReminderManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SetAlarmFunction extends BaseFunction 
{	
	@Override	
	public FREObject call(FREContext context, FREObject[] args)
	{		
		super.call(context, args);
		
		double when_double = getDoubleFromFREObject (args[0]);		
		double freq_double = getDoubleFromFREObject (args[1]);
		String title = getStringFromFREObject (args[2]);
		String message =  getStringFromFREObject (args[3]);

        // The doubles are truncated to whole milliseconds; for example, a frequency of 3600000 is
        // logged as 3600000/1000/60 = 60 minutes.
        long when_long = Double.valueOf(when_double).longValue();
        long freq_long = ((Double)freq_double).longValue();
        Calendar when=Calendar.getInstance();
        when.setTimeInMillis(when_long);
        // The kk pattern gives hours 1 to 24, so midnight prints as 24.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        String reminderDateTime = dateTimeFormat.format(when.getTime());
        Extension.log(String.format("SET ALARM @%s, EVERY %d minutes, TITLE: %s, MESSAGE: %s",
                reminderDateTime, freq_long/1000/60, title, message));
        
        ReminderManager reminderManager = Extension.reminderManager;
        reminderManager.setReminder(when, freq_long, title, message);
        reminderManager.setNotificationDefaults(title, message);
        
        return null;
	}
}
