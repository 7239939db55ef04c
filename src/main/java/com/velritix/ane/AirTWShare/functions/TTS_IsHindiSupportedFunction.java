/*
 * Returns the shared Extension.isTTSHindiSupported flag to the runtime as an FREObject. If
 * creation throws FREWrongThreadException, the stack trace is printed and null is returned.
 */
package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;

public class TTS_IsHindiSupportedFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		
		FREObject retval = null;
		
		try {
			retval = FREObject.newObject(Extension.isTTSHindiSupported);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		
		return retval;
	}

}
