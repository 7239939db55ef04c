package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ECSignupActivity;

/**
 * A teacher signs up as an expert: opens ECSignupActivity (phone number sign-up, answered with the
 * ON_EXPERT_SIGNUP event) and passes the first argument through unchanged as the "param" extra.
 * Always returns null to AIR.
 */
public class TeacherSignupFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);

		String param = getStringFromFREObject(args[0]);

		Activity _activity = context.getActivity();

		Intent intent = new Intent(_activity, ECSignupActivity.class);
		intent.putExtra("param", param);
		_activity.startActivity(intent);

		return null;
	}

}
