/*
 * Opens SMTeacherZoneActivity with a student's details and a latest-version string, taken from
 * seven positional arguments. The argument order differs from the student panel's: there is no
 * linkage argument, so has_school_info is args[3] and every later argument moves down by one.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.SugarMaths.SMTeacherZoneActivity;

public class ShowTeacherZoneFunction extends BaseFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);

		int stud_id = getIntFromFREObject(args[0]);
		String stud_id_alphanumeric = getStringFromFREObject(args[1]);
		String stud_class = getStringFromFREObject(args[2]);
		// linkage is not read from the arguments; it is always sent as an empty string, never
		// null.
		String linkage = "";
		String hasSchoolInfo = getStringFromFREObject(args[3]);
		boolean isNewStudent = getBooleanFromFREObject(args[4]);
		String studentName = getStringFromFREObject(args[5]);
		String latestVersion = getStringFromFREObject(args[6]);
		
		Intent i = new Intent(context.getActivity(), SMTeacherZoneActivity.class);
		i.putExtra("student_name", studentName);
		i.putExtra("stud_id", stud_id);
		i.putExtra("stud_id_alphanumeric", stud_id_alphanumeric);
		i.putExtra("stud_class", stud_class);
		i.putExtra("linkage", linkage);
		i.putExtra("has_school_info", hasSchoolInfo);
		i.putExtra("is_new_student", isNewStudent);
		// latest_version appears here but not on the student panel intent, which carries a subject
		// extra instead.
		i.putExtra("latest_version", latestVersion);
		
		context.getActivity().startActivity(i);
		return null;
	}
	
}
