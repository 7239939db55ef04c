/*
 * Bridges an Adobe AIR app to Android by handing ActionScript a table of named native functions,
 * and records the screen with MediaProjection into a MediaRecorder that writes an MP4 file.
 * basicInitScreenCapture picks the video size and bitrate, configures and prepares the recorder,
 * and fetches the projection manager. Once the permission result arrives,
 * handleMediaProjectionPermission obtains the projection and shareScreenOn mirrors the screen into
 * the recorder's surface and starts it. shareScreenOff stops and resets the recorder, then
 * configures and prepares it again for a new file. The recorder, the display size, outfilepath and
 * the _prepared and _isRecording flags are shared across these steps, and progress reaches
 * ActionScript as CAPTURE_STARTED and CAPTURE_ERROR status events.
 */
package com.velritix.ane.AirTWShare;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.functions.AddUserFunction;
import com.velritix.ane.AirTWShare.functions.AutoJoinedMyOrgFunction;
import com.velritix.ane.AirTWShare.functions.BaseFunction;
import com.velritix.ane.AirTWShare.functions.CreateOrganisationFunction;
import com.velritix.ane.AirTWShare.functions.EditMultilineFunction;
import com.velritix.ane.AirTWShare.functions.EditProfileFunction;
import com.velritix.ane.AirTWShare.functions.FullVolumeFunction;
import com.velritix.ane.AirTWShare.functions.GetAndroidVersionFunction;
import com.velritix.ane.AirTWShare.functions.GetContactsFunction;
import com.velritix.ane.AirTWShare.functions.GetIMEIFunction;
import com.velritix.ane.AirTWShare.functions.GetInstallReferrerFunction;
import com.velritix.ane.AirTWShare.functions.GetReferralStatusFunction;
import com.velritix.ane.AirTWShare.functions.GetSchoolInfoFunction;
import com.velritix.ane.AirTWShare.functions.GetSignupStatusFunction;
import com.velritix.ane.AirTWShare.functions.GetUniquePsuedoIdFunction;
import com.velritix.ane.AirTWShare.functions.GetVolumeFunction;
import com.velritix.ane.AirTWShare.functions.HasIREmitterFunction;
import com.velritix.ane.AirTWShare.functions.InitFunction;
import com.velritix.ane.AirTWShare.functions.InviteFunction;
import com.velritix.ane.AirTWShare.functions.IsAutoJoinedFunction;
import com.velritix.ane.AirTWShare.functions.IsLoggedInFunction;
import com.velritix.ane.AirTWShare.functions.LauncherFunction;
import com.velritix.ane.AirTWShare.functions.LoginFunction;
import com.velritix.ane.AirTWShare.functions.MatSearchFunction;
import com.velritix.ane.AirTWShare.functions.MatSignupFunction;
import com.velritix.ane.AirTWShare.functions.MyOrganisationsFunction;
import com.velritix.ane.AirTWShare.functions.OlympiadStudentInfoFunction;
import com.velritix.ane.AirTWShare.functions.OpenSugar3dFunction;
import com.velritix.ane.AirTWShare.functions.ParentTypeFunction;
import com.velritix.ane.AirTWShare.functions.ReferContactFunction;
import com.velritix.ane.AirTWShare.functions.RestoreVolumeFunction;
import com.velritix.ane.AirTWShare.functions.SearchOrganisationsFunction;
import com.velritix.ane.AirTWShare.functions.SelectBoardFunction;
import com.velritix.ane.AirTWShare.functions.SelectContactsFunction;
import com.velritix.ane.AirTWShare.functions.SelectSingleContactFunction;
import com.velritix.ane.AirTWShare.functions.SetShareImageBitmapFunction;
import com.velritix.ane.AirTWShare.functions.SetVolumeFunction;
import com.velritix.ane.AirTWShare.functions.ShareFunction;
import com.velritix.ane.AirTWShare.functions.ShareImageFBFunction;
import com.velritix.ane.AirTWShare.functions.ShareMessageFBFunction;
import com.velritix.ane.AirTWShare.functions.ShareMessageWhatsAppFunction;
import com.velritix.ane.AirTWShare.functions.ShareVideoFBFunction;
import com.velritix.ane.AirTWShare.functions.ShareVideoWhatsAppFunction;
import com.velritix.ane.AirTWShare.functions.ShareWhatsappFunction;
import com.velritix.ane.AirTWShare.functions.ShowExpertSignupFunction;
import com.velritix.ane.AirTWShare.functions.ShowFunzoneToppersFunction;
import com.velritix.ane.AirTWShare.functions.ShowOlympiadToppersFunction;
import com.velritix.ane.AirTWShare.functions.ShowSectionToppers;
import com.velritix.ane.AirTWShare.functions.ShowStudentPanelFunction;
import com.velritix.ane.AirTWShare.functions.ShowTeacherPanelFunction;
import com.velritix.ane.AirTWShare.functions.ShowTeacherZoneFunction;
import com.velritix.ane.AirTWShare.functions.ShowTopicToppersFunction;
import com.velritix.ane.AirTWShare.functions.ShowToppersFunction;
import com.velritix.ane.AirTWShare.functions.ShowTuitionsNearMeFunction;
import com.velritix.ane.AirTWShare.functions.StartCaptureFunction;
import com.velritix.ane.AirTWShare.functions.StopCaptureFunction;
import com.velritix.ane.AirTWShare.functions.SuggestMembersFunction;
import com.velritix.ane.AirTWShare.functions.TTS_IsHindiSupportedFunction;
import com.velritix.ane.AirTWShare.functions.TTS_IsSpeakingFunction;
import com.velritix.ane.AirTWShare.functions.TTS_PrepareHindiVoice;
import com.velritix.ane.AirTWShare.functions.TTS_PrepareIndianEnglish;
import com.velritix.ane.AirTWShare.functions.TTS_SpeakFunction;
import com.velritix.ane.AirTWShare.functions.TTS_SpeakHindiFunction;
import com.velritix.ane.AirTWShare.functions.TTS_StopFunction;
import com.velritix.ane.AirTWShare.functions.TeacherSignupFunction;
import com.velritix.ane.AirTWShare.functions.UploadContactsFunction;
import com.velritix.ane.AirTWShare.functions.ViewChatsFunction;
import com.velritix.ane.AirTWShare.functions.ViewForumFunction;
import com.velritix.ane.AirTWShare.functions.ViewMembersFunction;
import com.velritix.ane.AirTWShare.functions.ViewMessagesFunction;
import com.velritix.ane.AirTWShare.functions.ViewReferralsFunction;
import com.velritix.ane.AirTWShare.functions.WebClientFunction;
import com.velritix.ane.AirTWShare.functions.getUserIdFunction;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ExtensionContext extends FREContext {
    /**
     * Defaults hold only until basicInitScreenCapture overwrites them. The same pair feeds both
     * setVideoSize and createVirtualDisplay, so the recorded frame and the mirrored display always
     * share one size.
     */
    public int DISPLAY_WIDTH = 480;
    public int DISPLAY_HEIGHT = 640;
    public static final int MAX_WIDTH = 720;
    public static final int MAX_HEIGHT = 1280;
    /**
     * Becomes true at the end of basicInitScreenCapture only if prepareRecorder succeeded; it is
     * never reset to false in this class.
     */
    public boolean basicInited = false;
    /**
     * Set true in shareScreenOn after the recorder starts; set false on permission denial and at
     * the end of a successful shareScreenOff.
     */
    private boolean _isRecording = false;
    /**
     * Outcome of the most recent prepareRecorder call; it is cleared before each attempt, so a
     * failed re-prepare leaves it false.
     */
    private boolean _prepared = false;
    private String _videoFilePath = "";
    /**
     * Path of the file the current recorder configuration writes to; every initRecorder call
     * replaces it with a new timestamped name.
     */
    private String outfilepath = "";


    /**
     * Stops and shuts down the shared TextToSpeech held by Extension, then frees the capture
     * objects. The virtual display is released before the recorder whose surface it draws into.
     * Each object is null-checked because capture may never have been set up.
     */
    public void dispose() {
        TextToSpeech tts = Extension.getTTS();
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if(mVirtualDisplay != null)
            mVirtualDisplay.release();
        if(mMediaRecorder != null)
            mMediaRecorder.release();
        if(mMediaProjection != null)
            mMediaProjection.stop();
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new map is built on every call. The keys are the names ActionScript uses to call into
        // the extension, and putting a key twice would keep only the later function.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        functionMap.put("init", new InitFunction());
        functionMap.put("share", new ShareFunction());
        functionMap.put("shareWhatsApp", new ShareWhatsappFunction());
        functionMap.put("shareMessageWhatsApp", new ShareMessageWhatsAppFunction());
        functionMap.put("shareVideoWhatsApp", new ShareVideoWhatsAppFunction());
        functionMap.put("shareImageFB", new ShareImageFBFunction());
        functionMap.put("shareMessageFB", new ShareMessageFBFunction());
        functionMap.put("shareVideoFB", new ShareVideoFBFunction());
        functionMap.put("getUniquePsuedoId", new GetUniquePsuedoIdFunction());
        functionMap.put("uploadContacts",   new UploadContactsFunction());
        functionMap.put("selectContacts",   new SelectContactsFunction());
        functionMap.put("selectSingleContact", new SelectSingleContactFunction());
        functionMap.put("getIMEI", new GetIMEIFunction());
        functionMap.put("startCapture",   new StartCaptureFunction());
        functionMap.put("stopCapture",   new StopCaptureFunction());
        functionMap.put("getAndroidVersion",   new GetAndroidVersionFunction());
        // Maps to the inner class below, which is bound to this context instance.
        functionMap.put("getCapturedFilepath", new GetCapturedFilepathFunction());
        functionMap.put("getVolume", new GetVolumeFunction());
        functionMap.put("setVolume", new SetVolumeFunction());
        functionMap.put("fullVolume", new FullVolumeFunction());
        functionMap.put("restoreVolume", new RestoreVolumeFunction());
        functionMap.put("getContacts", new GetContactsFunction());
        functionMap.put("getInstallReferrer", new GetInstallReferrerFunction());
        functionMap.put("referContact", new ReferContactFunction());
        functionMap.put("getUserId", new getUserIdFunction());
        functionMap.put("launcher", new LauncherFunction());
        functionMap.put("vansh_AddIndividual", new AddUserFunction());
        functionMap.put("vansh_ViewMembers", new ViewMembersFunction());
        functionMap.put("vansh_SuggestMembers", new SuggestMembersFunction());
        functionMap.put("vansh_ViewMessages", new ViewMessagesFunction());
        functionMap.put("vansh_ViewReferrals",   new ViewReferralsFunction());
        functionMap.put("vansh_ViewForum",  new ViewForumFunction());
        functionMap.put("vansh_getSignupStatus", new GetSignupStatusFunction());
        functionMap.put("vansh_getReferralStatus", new GetReferralStatusFunction());
        functionMap.put("vansh_ViewChats", new ViewChatsFunction());
        functionMap.put("vansh_EditProfile", new EditProfileFunction());
        functionMap.put("isLoggedIn",   new IsLoggedInFunction());
        functionMap.put("vansh_CreateOrganisation", new CreateOrganisationFunction());
        functionMap.put("vansh_SearchOrganisations",new SearchOrganisationsFunction());
        functionMap.put("vansh_MyOrganisations", new MyOrganisationsFunction());
        functionMap.put("vansh_Login", new LoginFunction());
        functionMap.put("matSignup", new MatSignupFunction());
        functionMap.put("matSearch", new MatSearchFunction());
        functionMap.put("isAutoJoin", new IsAutoJoinedFunction());
        functionMap.put("vansh_MyOrg", new AutoJoinedMyOrgFunction());
        functionMap.put("getSchoolInfo", new GetSchoolInfoFunction());
        functionMap.put("showToppers", new ShowToppersFunction());
        functionMap.put("showTopicToppers", new ShowTopicToppersFunction());
        functionMap.put("showSectionToppers", new ShowSectionToppers());
        functionMap.put("hasIREmitter", new HasIREmitterFunction());
        functionMap.put("showTeacherPanel", new ShowTeacherPanelFunction());
        functionMap.put("showStudentPanel", new ShowStudentPanelFunction());
        functionMap.put("showTuitionsNearMe", new ShowTuitionsNearMeFunction());
        functionMap.put("showTeacherSignup", new TeacherSignupFunction());
        functionMap.put("webClient", new WebClientFunction());
        functionMap.put("setParentType", new ParentTypeFunction());
        functionMap.put("doInvite", new InviteFunction());
        functionMap.put("setShareImgBitmap", new SetShareImageBitmapFunction());
        functionMap.put("TTS_isHindiSupported", new TTS_IsHindiSupportedFunction());
        functionMap.put("TTS_prepareHindiVoice", new TTS_PrepareHindiVoice());
        functionMap.put("TTS_PrepareIndianEnglish", new TTS_PrepareIndianEnglish());
        functionMap.put("TTS_Speak", new TTS_SpeakFunction());
        functionMap.put("TTS_SpeakHindi", new TTS_SpeakHindiFunction());
        functionMap.put("TTS_IsSpeaking", new TTS_IsSpeakingFunction());
        functionMap.put("TTS_Stop", new TTS_StopFunction());
        functionMap.put("openSugar3d", new OpenSugar3dFunction());
        functionMap.put("showFunzoneToppers", new ShowFunzoneToppersFunction());
        functionMap.put("selectBoard", new SelectBoardFunction());
        functionMap.put("showTeacherZone", new ShowTeacherZoneFunction());
        functionMap.put("showExpertSignup", new ShowExpertSignupFunction());
        functionMap.put("editMultiLineText", new EditMultilineFunction());
        functionMap.put("showWeeklyOlympiadToppers", new ShowOlympiadToppersFunction());
        functionMap.put("showOlympiadStudentInfo", new OlympiadStudentInfoFunction());

        return functionMap;
    }

    /**
     * Only densityDpi is kept from the display metrics; it is passed to createVirtualDisplay.
     */
    public int mScreenDensity;
    private CamcorderProfile mProfile;
    /**
     * Video bitrate in bits per second, chosen in basicInitScreenCapture and applied in
     * initRecorder.
     */
    private int bitrate;


    /**
     * Created in basicInitScreenCapture and registered once a projection is obtained.
     */
    private MediaProjectionCallback mMediaProjectionCallback;

    public MediaProjection mMediaProjection;
    public MediaProjectionManager mProjectionManager;
    public MediaRecorder mMediaRecorder;
    public VirtualDisplay mVirtualDisplay;

    public boolean isCapturing() {
        return _isRecording;
    }

    public void setCapturing(boolean val) {
        _isRecording = val;
    }

    /**
     * Reads the static Extension.capturedOutpuatPath, not this context's outfilepath, and logs it
     * before returning it.
     */
    public String getCapturedFilepath() {
        Extension.log("ExtensionContext.getCapturedFilepath()-returning " + Extension.capturedOutpuatPath);
        return Extension.capturedOutpuatPath;
    }

    /**
     * basicInited is set only as the last step, and only when the recorder was prepared. If any
     * earlier step throws, it stays false.
     */
    @TargetApi(21)
    public void basicInitScreenCapture() {
        Extension.log("basicInitScreenCapture()");
        // The camcorder profile is looked up first because, when one exists, it decides the
        // recording size and bitrate.
        mProfile = getPreferredCamcorderProfile();
        DisplayMetrics displayMetrics = this.getActivity().getResources().getDisplayMetrics();
        // These screen sizes are replaced in both branches below, so they never reach
        // DISPLAY_WIDTH or DISPLAY_HEIGHT.
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        mScreenDensity = displayMetrics.densityDpi;
        // Fallback of 16 * 1,048,576 = 16,777,216 bits per second, kept only when no profile is
        // found.
        this.bitrate = 16 * 1048576;

        if(mProfile != null) {
            if(BuildConfig.DEBUG)
                Extension.log(String.format(Locale.getDefault(), "PreferredCamcorderProfile: %d x %d, FPS: %d ", mProfile.videoFrameWidth, mProfile.videoFrameHeight, mProfile.videoFrameRate));
            // The recording takes the profile's frame size, not the screen size. For example, a
            // profile reporting 1280 x 720 sets DISPLAY_WIDTH to 1280 and DISPLAY_HEIGHT to 720,
            // whatever the screen's orientation.
            width = mProfile.videoFrameWidth;
            height = mProfile.videoFrameHeight;
            this.bitrate = mProfile.videoBitRate;
            int FRAME_RATE = mProfile.videoFrameRate;
        } else {
            if(BuildConfig.DEBUG)
                Extension.log("CANNOT GET PREFERRED CAMCORDER PROFILE!");
            // No camcorder profile: fall back to the real screen size
            WindowManager wndManager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wndManager.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            width = size.x;
            height = size.y;
        }

        // Must be set before initRecorder, which reads both values for setVideoSize.
        DISPLAY_WIDTH = width;
        DISPLAY_HEIGHT = height;

        Extension.log(String.format(Locale.getDefault(), "DISPLAY_WIDTH: %d, DISPLAY_HEIGHT: %d", DISPLAY_WIDTH, DISPLAY_HEIGHT));

        // The projection exists only after handleMediaProjectionPermission runs.
        // createVirtualDisplay dereferences it, so shareScreenOn must not run before permission
        // has been granted.
        mMediaProjection = null;
        mMediaRecorder = new MediaRecorder();

        // MediaRecorder must be fully configured before prepare, so initRecorder has to run first.
        // A prepare failure is not thrown; it only leaves _prepared false.
        initRecorder();
        prepareRecorder();

        // Obtained whatever the prepare outcome. The manager is needed later to turn the
        // permission result into a projection.
        mProjectionManager = (MediaProjectionManager) this.getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjectionCallback = new MediaProjectionCallback();

        basicInited = _prepared;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initRecorder() {
        // The call order follows MediaRecorder's state rules: sources before the output format,
        // then the encoders, size, rate and output file, all before prepare. Reordering them makes
        // the recorder throw IllegalStateException.
        Extension.log(String.format(Locale.getDefault(), "initRecorder()-DISPLAY_WIDTH,HEIGHT: %d x %d, BITRATE: %d", DISPLAY_WIDTH, DISPLAY_HEIGHT, this.bitrate));
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        // SURFACE means frames arrive through getSurface(), which the virtual display renders
        // into; no camera is involved.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // The frame rate is fixed at 30 even when a camcorder profile reports a different rate.
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMediaRecorder.setVideoEncodingBitRate(this.bitrate);

        // The quoted '.mp4' is copied literally, so the name is the current time to the second
        // plus the extension. Two initRecorder calls within the same second produce the same path.
        String outfilename = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.getDefault()).format(new Date());
        // The resulting path is the storage directory followed by "/Capture-" and the timestamped
        // name.
        outfilepath = getStoragePath(Extension.getContext().getActivity()) + "/Capture-" + outfilename;
        mMediaRecorder.setOutputFile(outfilepath);
    }

    /**
     * Uses the app-specific external files directory when external storage is mounted, and the
     * internal files directory otherwise. Both sit under the app's own storage.
     */
    private String getStoragePath(Context ctx) {
        String storagePath = "";
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
            storagePath = ctx.getExternalFilesDir(null).getAbsolutePath();
        else storagePath = ctx.getFilesDir().getAbsolutePath();
        return storagePath;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void prepareRecorder(){
        // Prepare failures are printed and recorded in _prepared rather than thrown. The recorder
        // is then left unprepared.
        _prepared = false;
        // On success the recorder moves to the prepared state, and its input surface becomes
        // usable by createVirtualDisplay.
        try {
            mMediaRecorder.prepare();
            _prepared = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private VirtualDisplay createVirtualDisplay(){
        Extension.log("createVirtualDisplay()");
        return mMediaProjection.createVirtualDisplay("TWCaptureActivity",
                DISPLAY_WIDTH,
                DISPLAY_HEIGHT,
                mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(),
                null,
                null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void handleMediaProjectionPermission(int resultCode, Intent data) {
        Extension.log("handleMediaProjectionPermission()");
        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
        mMediaProjection.registerCallback(mMediaProjectionCallback, null);
        shareScreenOn();
    }

    public void onMediaProjectionPermissionDenied() {
        Extension.log("onMediaProjectionPermissionDenied()");
        // Capturing is cleared and ActionScript receives CAPTURE_ERROR with PERMISSION_DENIED; the
        // recorder stays prepared for a later attempt.
        this.setCapturing(false);
        this.dispatchStatusEventAsync("CAPTURE_ERROR", "PERMISSION_DENIED");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void shareScreenOn() {
        Extension.log("shareScreenOn()");
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
        // Raises the device volume while capturing; shareScreenOff restores it through
        // Utils.restoreVolume.
        Utils.fullVolume(this.getActivity());
        this.setCapturing(true);

        this.dispatchStatusEventAsync("CAPTURE_STARTED", "OK");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScreenSharing() {
        if(mVirtualDisplay != null)
            mVirtualDisplay.release();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void shareScreenOff() {
        Extension.log("shareScreenOff()");
        try {
            // Copies the finished file's path before initRecorder replaces outfilepath with a new
            // name.
            _videoFilePath = outfilepath;

            try {
                // MediaRecorder.stop throws RuntimeException when it cannot finish the recording,
                // for example when no valid data was received. The error is reported as
                // STOP_FAILED, and teardown carries on so the recorder can still be reset.
                mMediaRecorder.stop();
            } catch (RuntimeException stopEx) {
                Extension.log("Exception stopping recorder in shareScreenOff(): " + stopEx.getMessage());
                this.dispatchStatusEventAsync("CAPTURE_ERROR", "STOP_FAILED");
            }
            // reset returns the recorder to its initial state, which lets initRecorder configure
            // it again without creating a new MediaRecorder.
            mMediaRecorder.reset();

            Extension.log("Recording Stopped!");
            // The display is released after the recorder has stopped consuming its frames.
            stopScreenSharing();
            // Reconfigures and re-prepares the recorder with a new timestamped output file, ready
            // for the next shareScreenOn.
            initRecorder();
            prepareRecorder();
            // This line is reached only if every step above succeeded. Otherwise the outer catch
            // logs the error, capturing stays true and the volume is not restored.
            this.setCapturing(false);

            Utils.restoreVolume(this.getActivity());
        } catch (Exception ex) {
            ex.printStackTrace(); Extension.log("Exception in shareScreenOff(): " + ex.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Extension.log("MediaProjectionCallback.onStop()!");
        }
    }

    private CamcorderProfile getPreferredCamcorderProfile() {
        // Qualities are tried in this order, and the first one the device reports wins. If none is
        // available the method returns null, and basicInitScreenCapture falls back to the real
        // screen size.
        int[] qids = new int[] {CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_480P};
        CamcorderProfile profile = null;
        for(int i = 0; i < qids.length; i++) {
            if(CamcorderProfile.hasProfile(qids[i])) {
                profile = CamcorderProfile.get(qids[i]);
                break;
            }
        }
        return profile;
    }

    /**
     * An inner class so it can read the enclosing context's path. If creating the FREObject fails
     * with FREWrongThreadException, it returns null, which reaches ActionScript as null.
     */
    private class GetCapturedFilepathFunction extends BaseFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            super.call(context, args);
            FREObject path = null;
            try {
                String p = ExtensionContext.this.getCapturedFilepath();
                path = FREObject.newObject(p);
            } catch (FREWrongThreadException wte) {
                wte.printStackTrace();
                Extension.log("Error in GetCapturedFilepath (): " + wte.getMessage());
            }
            return path;
        }
    }
}
