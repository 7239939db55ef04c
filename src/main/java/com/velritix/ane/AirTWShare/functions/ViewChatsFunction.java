package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.ViewChatsActivity;

/**
 * Opens the list of the member's active chats over the AIR activity.
 */
public class ViewChatsFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		Extension.log("ViewChatsFunction()");
		Activity activity = context.getActivity();
		Intent intent = new Intent(activity, ViewChatsActivity.class);
		activity.startActivity(intent);
		return null;
	}
}
