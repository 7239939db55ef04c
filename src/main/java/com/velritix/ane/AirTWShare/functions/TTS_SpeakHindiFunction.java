package com.velritix.ane.AirTWShare.functions;

import android.speech.tts.TextToSpeech;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;

import java.util.Locale;

/**
 * Speaks the first argument in Hindi (India) on the shared engine, with the same utterance id
 * rule as TTS_SpeakFunction.
 */
public class TTS_SpeakHindiFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		String text = getStringFromFREObject(args[0]);
		String utteranceId = args.length > 1 ? getStringFromFREObject(args[1]) : null;
		if (utteranceId == null) utteranceId = text;

		TextToSpeech tts = Extension.getTTS();
		if (tts != null && text != null) {
			int result = tts.setLanguage(new Locale("hi", "IN"));
			Extension.log("TTS_SpeakHindiFunction(): setLanguage = " + result);
			TTS_SpeakFunction.speak(tts, text, utteranceId);
		} else {
			Extension.log("TTS_SpeakHindiFunction(): no TTS engine or no text!");
		}
		return null;
	}
}
