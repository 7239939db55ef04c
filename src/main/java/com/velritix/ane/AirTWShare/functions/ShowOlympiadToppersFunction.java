/*
 * Opens WeeklyOlympiadToppersActivity for a student and a contest. args[0] is read as an int
 * student id and args[1] as a string contest id; both are logged and passed as the "stud_id" and
 * "contest_id" extras.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.Olympiad.WeeklyOlympiadToppersActivity;

public class ShowOlympiadToppersFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);

		int stud_id = getIntFromFREObject(args[0]);
		String contest_id = getStringFromFREObject(args[1]);

		Extension.log("ShowOlympiadToppersFunction(): stud_id=" + String.valueOf(stud_id) + ", contest_id=" + contest_id);

		Intent i = new Intent(context.getActivity(), WeeklyOlympiadToppersActivity.class);
		i.putExtra("stud_id", stud_id);
		// contest_id is a String extra while stud_id is an int, so the receiver needs
		// getStringExtra and getIntExtra respectively.
		i.putExtra("contest_id", contest_id);

		context.getActivity().startActivity(i);

		return null;
	}

}
