/*
 * Prepares the shared text-to-speech engine to speak Hindi (hi-IN). The first call only creates
 * the engine and stores it in Extension; the init listener then calls call again, which now finds
 * the engine and sets the language. Both the availability check and the setLanguage result are
 * tested for missing voice data. Either one can open the system's TTS data install screen, so one
 * call may open it twice.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.Locale;

public class TTS_PrepareHindiVoice extends BaseFunction {

	/**
	 * Reassigned on every call; used by the error toast and by installVoiceData to start
	 * activities.
	 */
	private Activity _activity = null;
	/**
	 * This object's copy of the engine reference that is also stored in Extension.
	 */
	private TextToSpeech tts = null;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		super.call(context, args);

		_activity = context.getActivity();
		
		tts = Extension.getTTS();
		if(tts == null) {
			// The engine is built on the application context and stored in Extension, so later
			// calls reuse it. Init runs asynchronously: ERROR gives a toast, and once the engine
			// is ready this call runs again to switch it to Hindi.
			tts = new TextToSpeech(_activity.getApplicationContext(), new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					Extension.log("onInit ()->status = " + status);
					
					if (status == TextToSpeech.ERROR) {
						Extension.log("onInit ()-status = ERROR");
						Toast.makeText(_activity, "TTS initialization failed!", Toast.LENGTH_SHORT).show();
					} else {
						// The re-entrant call reuses the original context and args captured by the
						// listener; by then Extension holds the engine, so the else branch runs.
						TTS_PrepareHindiVoice.this.call(context, args);
					}
				}

			});
			
			Extension.setTTS(tts);
		} else {
			// Returns a LANG_ code, for example LANG_COUNTRY_AVAILABLE (1) or LANG_MISSING_DATA
			// (-1). Only the missing-data code triggers an install prompt; LANG_NOT_SUPPORTED (-2)
			// is only logged.
			int isHindiAvailable = tts.isLanguageAvailable(new Locale("hi", "IN"));

			Extension.log("isHindiAvailable: " + isHindiAvailable);

			if (isHindiAvailable == TextToSpeech.LANG_MISSING_DATA) {
				Extension.log("LANG_MISSING_DATA");
				installVoiceData();
			}

			// setLanguage runs even after an install prompt, and its own result is checked again.
			isHindiAvailable = tts.setLanguage(new Locale("hi", "IN"));
			Extension.log("isHindiAvailable: " + isHindiAvailable);
			
			if (isHindiAvailable == TextToSpeech.LANG_MISSING_DATA) {
				Extension.log("LANG_MISSING_DATA");
				installVoiceData();
			}
		}

		return null;
	}

	private void installVoiceData() {
		Extension.log("installVoiceData()");
		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		ArrayList<String> languages = new ArrayList<String>();
		languages.add("hi-IN");
		// The key is the value of TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR, naming hi-IN as
		// the voice data wanted.
		installIntent.putStringArrayListExtra("checkVoiceDataFor", languages);
		_activity.startActivity(installIntent);
	}

	/**
	 * Stops and shuts down the engine held in this object's field; the reference stored in
	 * Extension is left unchanged.
	 */
	private void releaseTTS() {
		Extension.log("releaseTTS ()");

		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
	}

}
