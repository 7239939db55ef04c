package com.velritix.ane.AirTWShare.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.SectionRankingActivity;

/**
 * Opens SectionRankingActivity, the section toppers screen, with the student id as an int extra.
 */
public class ShowSectionToppers extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);

		int stud_id = getIntFromFREObject(args[0]);

		Extension.log("ShowSectionToppers(): stud_id=" + String.valueOf(stud_id));

		Intent i = new Intent(context.getActivity(), SectionRankingActivity.class);
		i.putExtra("stud_id", stud_id);

		context.getActivity().startActivity(i);
		return null;
	}

}
