package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.MainActivity;

/**
 * Opens MainActivity with function "view_messages", which shows the messages list.
 */
public class ViewMessagesFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		Extension.log("ViewMessagesFunction()");
		Activity activity = context.getActivity();
		Intent intent = new Intent(activity, MainActivity.class);
		intent.putExtra("function", "view_messages");
		activity.startActivity(intent);
		return null;
	}
}
