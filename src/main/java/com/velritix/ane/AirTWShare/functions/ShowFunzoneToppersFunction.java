/*
 * Opens SMGameToppersActivity for one student and one funzone. args[0] is read as an int and
 * args[1] as a string; both are logged and put on the intent as "stud_id" and "funzone_id".
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.SMGameToppersActivity;

public class ShowFunzoneToppersFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);

		int stud_id = getIntFromFREObject(args[0]);
		String funzone_id = getStringFromFREObject(args[1]);

		Extension.log("ShowFunzoneToppersFunction(): stud_id=" + String.valueOf(stud_id) + ", funzone_id=" + funzone_id);

		Intent i = new Intent(context.getActivity(), SMGameToppersActivity.class);
		// stud_id is put in as an int extra, so the receiver must read it with getIntExtra.
		i.putExtra("stud_id", stud_id);
		i.putExtra("funzone_id", funzone_id);

		context.getActivity().startActivity(i);

		return null;
	}

}
