package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.SMWebViewActivity;

/**
 * Opens the given URL (first argument) in the extension's in-app web view.
 */
public class WebClientFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		String url = getStringFromFREObject(args[0]);
		Extension.log("WebClientFunction(): url=" + url);
		Activity activity = context.getActivity();
		Intent intent = new Intent(activity, SMWebViewActivity.class);
		intent.putExtra("url", url);
		activity.startActivity(intent);
		return null;
	}
}
