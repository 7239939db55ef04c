/*
 * Makes sure a Hindi (India) text-to-speech voice is available, then closes itself. onCreate asks
 * the engine to check its voice data. onActivityResult then either creates a TextToSpeech instance
 * or opens the voice-data installer. onInit runs once the engine is ready: it logs the installed
 * voices, tests and sets the hi-IN locale, starts the installer if the data is missing, and
 * finishes. The engine is shut down in onStop.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class TTS_PrepareHindiActivity extends Activity implements TextToSpeech.OnInitListener
{
    /**
     * Request code that lets onActivityResult match the result of the voice-data check.
     */
    private static final int MY_DATA_CHECK_CODE = 1;
    /**
     * Stays null until initTTS runs, which happens only after the voice-data check passes.
     * releaseTTS checks for null because of this.
     */
    private TextToSpeech tts = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Extension.log("TTS_PrepareHindiActivity.onCreate().");

// Invoke TextToSpeech check intent
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
    }

    @Override
    protected void onStop()
    {
        Extension.log("onStop ()");
        releaseTTS();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Extension.log("onActivityResult ()");

        if (requestCode == MY_DATA_CHECK_CODE)
        {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {
                // This code indicates that the device has the necessary resources to
                // support a TTS engine. Carry on as usual.
                initTTS();
            } else
            {
                // Missing data, install it
                installVoiceData();
            }
        } else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // TextToSpeech.OnInitListener
    @Override
    public void onInit(int initStatus)
    {
        Extension.log("onInit ()->status = " + initStatus);

        // check for successful instantiation
        if (initStatus != TextToSpeech.ERROR)
        {
            // getVoices exists only from API level 21, so older devices skip the voice listing.
            if (android.os.Build.VERSION.SDK_INT >= 21)
            {
                Set<Voice> voices = tts.getVoices();

                Iterator<Voice> itr = voices.iterator();

                while (itr.hasNext())
                {
                    Voice v = itr.next();
                    Extension.log("Name: " + v.getName() + ", LANG:  " + v.getLocale().getLanguage() + ", COUNTRY: " + v.getLocale().getCountry());
                }
            }

            int isHindiAvailable;
            // Records whether the installer was already started, so the setLanguage check below
            // does not launch it a second time.
            boolean installLaunched = false;

            isHindiAvailable = tts.isLanguageAvailable(new Locale("hi", "IN")); // check Hindi availability
            Extension.log("isHindiAvailable: " + isHindiAvailable);
            if (isHindiAvailable == TextToSpeech.LANG_MISSING_DATA)
            {
                Extension.log("LANG_MISSING_DATA");
                installVoiceData();
                installLaunched = true;
            }

            // setLanguage returns the same kind of availability code as isLanguageAvailable, so
            // its result is checked against LANG_MISSING_DATA again.
            isHindiAvailable = tts.setLanguage(new Locale("hi", "IN")); // set the locale
            Extension.log("isHindiAvailable: " + isHindiAvailable);
            if (!installLaunched && isHindiAvailable == TextToSpeech.LANG_MISSING_DATA)
            {
                Extension.log("LANG_MISSING_DATA");
                installVoiceData();
            }

            // Finishes in every non-error case, whether or not Hindi was found or an installer was
            // started. The installer runs as a separate activity, and onStop then releases the
            // engine.
            finish();
        } else
        {
            Extension.log("onInit ()-status = ERROR");
            Toast.makeText(this, "TTS initialization failed!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // Instantiate TextToSpeech engine
    private void initTTS()
    {
        Extension.log("initTTS ()");
        // Passing this as the listener makes the engine call onInit when it is ready.
        tts = new TextToSpeech(this, this);
    }

    // Launch the TextToSpeech install activity
    private void installVoiceData()
    {
        Extension.log("installVoiceData()");
        Intent installIntent = new Intent();

        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

        ArrayList<String> languages = new ArrayList<String>();
        languages.add("hi-IN");
        // Asks the installer for hi-IN data by passing a one-item language list under the
        // checkVoiceDataFor extra.
        installIntent.putStringArrayListExtra("checkVoiceDataFor", languages);

        startActivity(installIntent);
    }

    // Release resources held by TextToSpeech engine
    private void releaseTTS()
    {
        Extension.log("releaseTTS ()");
        if (tts != null)
        {
            // stop halts any speech in progress before shutdown frees the engine's resources.
            tts.stop();
            tts.shutdown();
        }
    }
}
