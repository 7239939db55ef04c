/*
 * Opens SMStudentPanelActivity with the student's details, read from seven positional arguments.
 * As a side effect, it records the numeric id in Extension.studentId. When linkage is "schoolwork"
 * and an eighth argument is given, the first two items of that array become a JExamSubject sent as
 * the "subject" extra; otherwise that extra is null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Intent;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JExamSubject;
import com.velritix.ane.AirTWShare.SugarMaths.SMStudentPanelActivity;

public class ShowStudentPanelFunction extends BaseFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);

		int stud_id = getIntFromFREObject(args[0]);
		// Stored as a string in shared state before the activity starts, so anything reading
		// Extension.studentId afterwards sees this student.
		Extension.studentId = String.valueOf(stud_id);
		
		String stud_id_alphanumeric = getStringFromFREObject(args[1]);
		String stud_class = getStringFromFREObject(args[2]);
		String linkage = getStringFromFREObject(args[3]);
		String hasSchoolInfo = getStringFromFREObject(args[4]);
		boolean isNewStudent = getBooleanFromFREObject(args[5]);
		String studentName = getStringFromFREObject(args[6]);
		
		JExamSubject subject = null;
		try {
			// If linkage is null, equals throws NullPointerException inside the try; the catch
			// swallows it and subject stays null.
			if(linkage.equals("schoolwork") && args.length > 7) {
				// Expects an array with the subject id at index 0 and its name at index 1. A wrong
				// type or a short array throws, and subject stays null.
				FREArray ar = (FREArray) args[7];
				FREObject o0 = ar.getObjectAt(0);
				FREObject o1 = ar.getObjectAt(1);
				int subject_id = o0.getAsInt();
				String subject_name = o1.getAsString();
				
				// Only the id and name come from the arguments; the other constructor values are
				// fixed as 0, 0, "" and false.
				subject = new JExamSubject(subject_id, subject_name, 0, 0, "", false);
			}
		}
		catch(Exception e) {
			
		}
		
		Intent i = new Intent(context.getActivity(), SMStudentPanelActivity.class);
		i.putExtra("student_name", studentName);
		i.putExtra("stud_id", stud_id);
		i.putExtra("stud_id_alphanumeric", stud_id_alphanumeric);
		i.putExtra("stud_class", stud_class);
		i.putExtra("linkage", linkage);
		i.putExtra("has_school_info", hasSchoolInfo);
		i.putExtra("is_new_student", isNewStudent);
		i.putExtra("subject", subject);
		
		context.getActivity().startActivity(i);
		return null;
	}
	
}
