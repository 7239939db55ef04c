/*
 * Starts screen recording by opening CaptureActivity, but only on Android 5.0 (API 21) or later.
 * On older devices the call only writes a log line.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Intent;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.CaptureActivity;
import com.velritix.ane.AirTWShare.Extension;

public class StartCaptureFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		
		Extension.log("StartCaptureFunction()");
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Extension.log("SCREEN CAPTURING IS SUPPORTED FROM ANDROID VERSION 5.0 ONWARDS ONLY!");
		}
		else {
			// Set before the activity starts, so the topic is already in shared state when
			// CaptureActivity runs.
			Extension.vidrecTopic = "SugarMaths";
			Intent intent = new Intent(context.getActivity(), CaptureActivity.class);
			context.getActivity().startActivity(intent);
		}
		
		return null;
	}

}
