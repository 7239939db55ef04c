package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.ViewForumActivity;

/**
 * Opens the forum (questions list) over the AIR activity.
 */
public class ViewForumFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		Extension.log("ViewForumFunction()");
		Activity activity = context.getActivity();
		Intent intent = new Intent(activity, ViewForumActivity.class);
		activity.startActivity(intent);
		return null;
	}
}
