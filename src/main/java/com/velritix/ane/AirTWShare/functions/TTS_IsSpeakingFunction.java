/*
 * Reports, as a boolean FREObject, whether the shared text-to-speech engine is speaking. With no
 * engine created yet the answer is false, and if the FREObject cannot be built on this thread the
 * call returns null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.speech.tts.TextToSpeech;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;

public class TTS_IsSpeakingFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		
		boolean is_speaking = false;
		
		TextToSpeech tts = Extension.getTTS();
		if(tts != null) {
			is_speaking = tts.isSpeaking();
		}
		
		FREObject retobj = null;
		try {
			retobj = FREObject.newObject(is_speaking);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		
		return retobj;
	}

}
