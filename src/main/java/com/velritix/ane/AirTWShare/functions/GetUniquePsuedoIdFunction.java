package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

/**
 * Returns the device's pseudo-unique id from Utils.getUniquePsuedoID as an AIR string, or null if
 * it can't be created on this thread.
 */
public class GetUniquePsuedoIdFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		FREObject retObj = null;
		String id = Utils.getUniquePsuedoID();
		try {
			Extension.log("GetUniquePsuedoIdFunction()-returns: " + id);
			retObj = FREObject.newObject(id);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return retObj;
	}
}
