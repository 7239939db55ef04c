package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

/**
 * Returns the stored member id (the user id of the signed-up or logged-in member) as a string.
 */
public class getUserIdFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		FREObject retObj = null;
		String user_id = Utils.getMemberId(context.getActivity());
		try {
			Extension.log("getUserIdFunction()-returns: " + user_id);
			retObj = FREObject.newObject(user_id);
		} catch (FREWrongThreadException e) {
			Extension.log("Wrong Thread Exception in getUserIdFunction(): " + e.getMessage());
		}
		return retObj;
	}
}
