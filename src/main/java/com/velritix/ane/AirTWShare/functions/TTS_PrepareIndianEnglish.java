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

/**
 * Makes sure a shared TextToSpeech engine exists, then switches it to English (India). It opens
 * the voice data installer when data is missing.
 */
public class TTS_PrepareIndianEnglish extends BaseFunction {

	private Activity _activity = null;
	private TextToSpeech tts = null;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		_activity = context.getActivity();
		tts = Extension.getTTS();

		if(tts == null) {
			tts = new TextToSpeech(_activity.getApplicationContext(), new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					Extension.log("onInit ()->status = " + status);
					if (status == TextToSpeech.ERROR) {
						Extension.log("onInit ()-status = ERROR");
						Toast.makeText(_activity, "TTS initialization failed!", Toast.LENGTH_SHORT).show();
					} else if (status == TextToSpeech.SUCCESS) {
						setIndianEnglish();
					}
				}
			});
			Extension.setTTS(tts);
		} else {
			setIndianEnglish();
		}

		return null;
	}

	private void setIndianEnglish() {
		int result = tts.setLanguage(new Locale("en", "IN"));
		Extension.log("isIndianEnglishAvailable: " + result);
		if (result == TextToSpeech.LANG_MISSING_DATA) {
			Extension.log("LANG_MISSING_DATA");
			installVoiceData();
		}
	}

	/**
	 * Opens the platform TTS data installer and asks for en-IN through the "checkVoiceDataFor"
	 * extra.
	 */
	private void installVoiceData() {
		Extension.log("installVoiceData()");
		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		ArrayList<String> languages = new ArrayList<String>();
		languages.add("en-IN");
		installIntent.putStringArrayListExtra("checkVoiceDataFor", languages);
		_activity.startActivity(installIntent);
	}
}
