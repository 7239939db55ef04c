package com.velritix.ane.AirTWShare.functions;

import android.speech.tts.TextToSpeech;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;

/**
 * Stops the current utterance and drops the queued ones. The engine is kept for later calls.
 */
public class TTS_StopFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		TextToSpeech tts = Extension.getTTS();
		if (tts != null) {
			tts.stop();
		}
		return null;
	}
}
