package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.ReferContactActivity;

/**
 * Opens ReferContactActivity, which lists the contacts the member has referred and their status.
 */
public class ViewReferralsFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		Extension.log("ViewReferralsFunction()");
		Activity activity = context.getActivity();
		Intent intent = new Intent(activity, ReferContactActivity.class);
		activity.startActivity(intent);
		return null;
	}
}
