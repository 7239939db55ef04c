/*
 * Opens ContactsListActivity from the runtime's activity. It returns whatever BaseFunction.call
 * returned, unlike the screen-opening calls, which return null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.ContactsListActivity;
import com.velritix.ane.AirTWShare.Extension;

public class SuggestMembersFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject retobj = super.call(context, args);
		
		Extension.log("SuggestMembersFunction()");
		
		showContacts(context.getActivity());
		return retobj;
	}

	/**
	 * Called here only with the runtime's Activity, which can start another activity without
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public void showContacts(Context context) {
		Intent intent = new Intent(context, ContactsListActivity.class);
		context.startActivity(intent);
	}

}
