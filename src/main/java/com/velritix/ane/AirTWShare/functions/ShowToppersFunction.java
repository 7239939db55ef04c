/*
 * Opens SMRankingActivity with an int student id from args[0] and a filter string from args[1].
 * Both are logged and passed as the "stud_id" and "filter" extras; the topic variant inserts a
 * topic id between these two arguments.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.SMRankingActivity;

public class ShowToppersFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);

		int stud_id = getIntFromFREObject(args[0]);
		String filter = getStringFromFREObject(args[1]);

		Extension.log("ShowToppersFunction(): stud_id=" + String.valueOf(stud_id) + ", filter=" + filter);
		
		Intent i = new Intent(context.getActivity(), SMRankingActivity.class);
		i.putExtra("stud_id", stud_id);
        i.putExtra("filter", filter);
		
		context.getActivity().startActivity(i);
		return null;
	}

}
