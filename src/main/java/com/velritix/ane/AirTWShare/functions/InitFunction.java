/*
 * Initializes the extension's shared state when ActionScript calls init: it clears
 * Extension.parent, starts a text-to-speech engine whose asynchronous setup later reports Hindi
 * support, sets up Volley and the Universal Image Loader singleton, and reads a boolean manifest
 * meta-data flag into Extension.isOrientationApp. The Hindi result arrives later as a
 * TTS_HINDI_SUPPORT status event, so the success log and null return do not mean TTS is ready. The
 * listener field forwards each utterance's start, finish and error to ActionScript as status
 * events.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.velritix.ane.AirTWShare.Extension;

import java.util.Locale;

public class InitFunction extends BaseFunction {

    private MyUtteranceProgressListener listener = new MyUtteranceProgressListener();
    private TextToSpeech tts = null;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        Extension.parent = "";

        checkTTSHindiSupport(context.getActivity().getApplicationContext());

        Extension.initVolley(context.getActivity());
        initImageLoader(context.getActivity().getApplicationContext());
        Extension.isOrientationApp = getBooleanMetadata(context.getActivity().getApplicationContext(), "air.sugarmaths.android.orientation_app");
        Extension.log("init(): Initialization success!");

        return null;
    }

    /**
     * The engine is handed to Extension before onInit fires, so Extension holds it while setup is
     * still pending; tts is a field because the anonymous callback reads it.
     */
    public void checkTTSHindiSupport(Context context){
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR){
                    // Hindi counts as supported for any result other than LANG_NOT_SUPPORTED, so
                    // LANG_MISSING_DATA still reports true.
                    Extension.isTTSHindiSupported = (tts.isLanguageAvailable(new Locale("hi")) != TextToSpeech.LANG_NOT_SUPPORTED);
                    tts.setOnUtteranceProgressListener(listener);
                    Extension.getContext().dispatchStatusEventAsync("TTS_HINDI_SUPPORT", (Extension.isTTSHindiSupported ? "true" : "false"));
                }
            }
        });

        Extension.setTTS(tts);
    }

    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(3);
        // Keeps only one decoded size per image URI in the memory cache.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // LIFO makes the most recently queued image load run first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Returns false when the package lookup fails, the app has no meta-data bundle, or the key is
     * absent, since Bundle.getBoolean defaults to false.
     */
    public static boolean getBooleanMetadata(Context context, String key) {
        boolean toRet = false;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (app.metaData != null) {
                toRet = app.metaData.getBoolean(key);
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
        }
        return toRet;
    }

    /**
     * Each callback sends its fixed event code with the utterance id as the event's level string.
     */
    private class MyUtteranceProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String s) {
            Extension.getContext().dispatchStatusEventAsync("TTS_UTTERANCE_STARTED", s);
        }

        @Override
        public void onDone(String s) {
            Extension.getContext().dispatchStatusEventAsync("TTS_UTTERANCE_FINISHED", s);
        }

        @Override
        public void onError(String s) {
            Extension.getContext().dispatchStatusEventAsync("TTS_UTTERANCE_ERROR", s);
        }
    }

}
