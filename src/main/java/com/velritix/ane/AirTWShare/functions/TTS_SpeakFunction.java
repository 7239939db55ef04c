package com.velritix.ane.AirTWShare.functions;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;

import java.util.Locale;

/**
 * Speaks the first argument in English (India) on the shared engine. The second argument, when
 * given, is the utterance id that the TTS_UTTERANCE_* events carry; otherwise the text is used.
 * Returns nothing; without an engine nothing is spoken.
 */
public class TTS_SpeakFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		String text = getStringFromFREObject(args[0]);
		String utteranceId = args.length > 1 ? getStringFromFREObject(args[1]) : null;
		if (utteranceId == null) utteranceId = text;

		TextToSpeech tts = Extension.getTTS();
		if (tts != null && text != null) {
			tts.setLanguage(new Locale("en", "IN"));
			speak(tts, text, utteranceId);
		} else {
			Extension.log("TTS_SpeakFunction(): no TTS engine or no text!");
		}
		return null;
	}

	static void speak(TextToSpeech tts, String text, String utteranceId) {
		Extension.log("speak(): " + text);
		Bundle params = new Bundle();
		params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
	}
}
