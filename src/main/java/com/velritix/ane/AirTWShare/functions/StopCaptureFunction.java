/*
 * Stops a running screen recording by sending a stop action to ScreenRecorderService. The stop is
 * gated on the capturing flag kept in the extension context.
 */
package com.velritix.ane.AirTWShare.functions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.service.ScreenRecorderService;

public class StopCaptureFunction extends BaseFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		
		Extension.log("StopCaptureFunction()");
		stopVideoCapture(context.getActivity());
		
		return null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void stopVideoCapture(Activity activity) {
		// When the flag is false, no intent is sent, so a second stop call does nothing.
		if (Extension.getContext().isCapturing()) {
			Intent intent = new Intent(activity, ScreenRecorderService.class);
			intent.setAction("com.velritix.service.ScreenRecorderService.ACTION_STOP");
			activity.startService(intent);
			// The flag is cleared right after the stop intent is sent, not when the service
			// finishes stopping.
			Extension.getContext().setCapturing(false);
		}
	}
	
}
