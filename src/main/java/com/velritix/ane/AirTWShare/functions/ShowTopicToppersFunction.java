/*
 * Opens TopicRankingActivity for one student and one topic. args[0] and args[1] are read as ints
 * and args[2] as the filter string; all three are logged and passed as the "stud_id", "topic_id"
 * and "filter" extras.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.TopicRankingActivity;

public class ShowTopicToppersFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);

		int stud_id = getIntFromFREObject(args[0]);
		int topic_id = getIntFromFREObject(args[1]);
		String filter = getStringFromFREObject(args[2]);

		Extension.log("ShowToppersFunction(): stud_id=" + String.valueOf(stud_id) + ", topic_id=" + topic_id + ", filter=" + filter);

		Intent i = new Intent(context.getActivity(), TopicRankingActivity.class);
		i.putExtra("stud_id", stud_id);
		// topic_id is an int extra, unlike the string ids passed to the funzone and olympiad
		// topper screens.
		i.putExtra("topic_id", topic_id);
        i.putExtra("filter", filter);
		
		context.getActivity().startActivity(i);
		return null;
	}

}
