/*
 * Entry point of the AIR native extension. The runtime calls initialize and then createContext,
 * and the returned context carries status events back to ActionScript. The class also holds
 * process-wide public static fields that other classes read and write, such as the selected
 * school, location, class and teacher configuration. It owns one lazily created Volley request
 * queue and image loader for network work. A small font cache is filled from the app's assets on
 * first use. Logging reaches logcat only in debug builds.
 */
package com.velritix.ane.AirTWShare;

import android.content.Context;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Models.JSMCity;
import com.velritix.ane.AirTWShare.Models.JSMState;
import com.velritix.ane.AirTWShare.Models.JSchool;
import com.velritix.ane.AirTWShare.Models.JTeacherConfig;
import com.velritix.ane.AirTWShare.util.LruBitmapCache;

import java.util.HashMap;
import java.util.Map;

public class Extension implements FREExtension {

    public static CaptureActivity mCaptureActivity;

    /**
     * Set by createContext; getContext falls back to currentContext while this is still null.
     */
    private static ExtensionContext context;

    public static FREContext currentContext;

    public static synchronized TextToSpeech getTTS() {
        return tts;
    }

    public static synchronized void setTTS(TextToSpeech obj) {
        tts = obj;
    }

    private static TextToSpeech tts = null;

    public static boolean isPremiumTeacher() {
        // Without a loaded teacher configuration, the user counts as not premium.
        boolean premium = false;
        if(teacherConfig!=null) {
            premium = teacherConfig.purchased;
        }
        return premium;
    }

    public static String studentId = "0";

    public static JSchool selectedSchool;
    public static JSMState selectedState;
    public static JSMCity selectedCity;

    public static JTeacherConfig teacherConfig;

    public static String shareImagePath;
    public static String selectedCountry;
    public static String selectedBoard;
    public static String selectedClass;
    public static String selectedSection;

    public static boolean currentLocationFound = false;
    public static boolean isSchool = false;
    public static boolean isOrientationApp = false;
    public static boolean isTTSHindiSupported = true;
    public static boolean showContestBanner = true;

    public static String parent;

    public static String vidrecTopic;
    public static String capturedOutpuatPath;

    @Override
    public FREContext createContext(String s) {
        context = new ExtensionContext();
        return context;
    }

    public static synchronized ExtensionContext getContext() {
        // Returns null if neither is set, so callers such as dispatchEvent must check for it.
        // currentContext must hold an ExtensionContext, or the cast throws.
        return (context == null) ? (ExtensionContext)currentContext : context;
    }

    public static synchronized void dispatchEvent(String event, String data) {
        FREContext context = getContext();
        if(context!=null) {
            context.dispatchStatusEventAsync(event, data);
        } else log("FAILED TO DISPATCH EVENT TO FLASH: " + event + ", DATA: " + data);
    }

    @Override
    public void dispose() {
        log("Extension disposed.");
    }

    @Override
    public void initialize() {
        log("Extension initialized.");
        initFonts();
    }

    private static Typeface montserrat_regular;
    private static Typeface montserrat_bold;

    private static Map<String,String> fontPaths;

    private static Map<String,Typeface> fonts;

    private void initFonts() {
        // The keys start out mapped to null because the typeface fields are never loaded here.
        // getFont fills each entry the first time its key is requested.
        fonts = new HashMap<>();

        fonts.put("Montserrat-Regular", montserrat_regular);
        fonts.put("Montserrat-Bold", montserrat_bold);

        initFontPaths();
    }

    private void initFontPaths() {
        fontPaths = new HashMap<>();

        fontPaths.put("Montserrat-Regular", "fonts/Montserrat-Regular.ttf");
        fontPaths.put("Montserrat-Bold","fonts/Montserrat-Bold.ttf");
    }

    private static String TAG = "AirTWShare";

    public static void log(String msg) {
        // Release builds drop all output sent through this method, including request and response
        // dumps.
        if(BuildConfig.DEBUG)
            Log.d(TAG,msg);
    }

    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    public static void initVolley(Context ctx) {
        getRequestQueue(ctx);
        getImageLoader(ctx);
    }

    public static synchronized RequestQueue getRequestQueue(Context ctx) {
        // Created once per process and reused afterwards; Volley is built with the context of the
        // first caller.
        if(mRequestQueue==null) mRequestQueue = Volley.newRequestQueue(ctx);
        return mRequestQueue;
    }

    public static synchronized ImageLoader getImageLoader(Context ctx) {
        // Ensures the queue exists first, since the image loader is built from the mRequestQueue
        // field.
        getRequestQueue(ctx);
        if(mImageLoader==null) mImageLoader = new ImageLoader(mRequestQueue, new LruBitmapCache());
        return mImageLoader;
    }

    public static synchronized <T> void addToRequestQueue(Context ctx, Request<T> req, String tag) {
        log("addToRequestQueue (): tag: " + tag);
        // An empty or null tag falls back to TAG, so every request carries some tag that can be
        // cancelled.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // 30000 ms initial timeout, up to 3 retries, backoff multiplier 2. Volley's
        // DefaultRetryPolicy adds twice the current timeout on each retry, giving attempts of 30
        // s, 90 s, 270 s and 810 s.
        req.setRetryPolicy(new DefaultRetryPolicy(3000*10,3,2f));
        RequestQueue rq = getRequestQueue(ctx);
        if(rq!=null) rq.add(req);
    }

    public static synchronized <T> void addToRequestQueue(Context ctx, Request<T> req, String tag, boolean shouldCache) {
        req.setShouldCache(shouldCache);
        addToRequestQueue(ctx, req, tag);
    }

    /**
     * Unlike the other overloads, the caller supplies the retry policy instead of the fixed
     * default above.
     */
    public static synchronized <T> void addToRequestQueue(Context ctx, Request<T> req, String tag, RetryPolicy retryPolicy, boolean shouldCache) {
        req.setShouldCache(shouldCache);
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        req.setRetryPolicy(retryPolicy);
        RequestQueue rq = getRequestQueue(ctx);
        if(rq!=null) rq.add(req);
    }

    public static synchronized void cancelPendingRequests(Object tag) {
        // Before the queue is first created there is nothing to cancel, so this does nothing.
        if (mRequestQueue != null)
            mRequestQueue.cancelAll(tag);
    }

    /**
     * Returns null for a key not registered in initFonts. Needs initialize to have run, and on a
     * first load needs a context whose activity can reach the assets.
     */
    public static synchronized Typeface getFont(String key) {
        Typeface font = null;
        if(fonts.containsKey(key)) {
            font = fonts.get(key);
            if (font == null) {
                font = Typeface.createFromAsset(context.getActivity().getApplicationContext().getAssets(), fontPaths.get(key));
                fonts.put(key, font);
            }
        }
        return font;
    }

}
