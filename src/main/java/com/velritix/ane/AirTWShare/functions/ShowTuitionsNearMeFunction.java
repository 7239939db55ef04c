/*
 * Opens SMTuitionsMapActivity, passing the student's int id from args[0] and string alphanumeric
 * id from args[1] as the "stud_id" and "stud_id_alphanumeric" extras. It returns null and logs
 * nothing.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.SugarMaths.SMTuitionsMapActivity;

public class ShowTuitionsNearMeFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		
		int stud_id = getIntFromFREObject(args[0]);
		String stud_id_alphanumeric = getStringFromFREObject(args[1]);
		
		Intent i = new Intent(context.getActivity(), SMTuitionsMapActivity.class);
		i.putExtra("stud_id", stud_id);
		i.putExtra("stud_id_alphanumeric", stud_id_alphanumeric);
		context.getActivity().startActivity(i);
		
		return null;
	}
	
}
