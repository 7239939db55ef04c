/*
 * Opens SMTeacherPanelExActivity with four string arguments: teacher id, teacher and student
 * alphanumeric ids, and linkage, each passed as an extra. Before the launch it sets the shared
 * Extension.teacherConfig to null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.SMTeacherPanelExActivity;

public class ShowTeacherPanelFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		
		String teacherId = getStringFromFREObject(args[0]);
		String teacherAlphaNumericId = getStringFromFREObject(args[1]);
		String studentAlphaNumbericId = getStringFromFREObject(args[2]);
		String linkage = getStringFromFREObject(args[3]);
		
		// Cleared before the activity starts, so the panel cannot pick up a value left by an
		// earlier call.
		Extension.teacherConfig = null;

		Activity activity = context.getActivity();
		Intent intent = new Intent(activity, SMTeacherPanelExActivity.class);
		intent.putExtra("teacher_id", teacherId);
		intent.putExtra("teacher_alphanumeric_id", teacherAlphaNumericId);
		intent.putExtra("student_alphanumeric_id", studentAlphaNumbericId);
		intent.putExtra("linkage", linkage);

		activity.startActivity(intent);
		
		return null;
	}
	
}
