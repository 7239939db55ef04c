package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velritix.ane.AirHost;
import com.velritix.ane.AirTWShare.SugarMaths.SMParentZoneActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMWebViewActivity;
import com.velritix.ane.AirTWShare.service.ScreenRecorderService;
import com.velritix.ane.AirTWShare.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceFunctionsTest {

	private FREContext context;
	private Activity air;

	@Before
	public void setUp() throws Exception {
		Backend.reset();
		Extension.shareImagePath = null; // as a fresh process has it
		context = AirHost.start("AirTWShare");
		air = context.getActivity();
		AirHost.call(context, "init");
	}

	private static FREObject bitmap() throws Exception {
		return AirHost.arg("bmp:40x30");
	}

	private void install(String packageName) {
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		shadowOf(air.getPackageManager()).installPackage(app);
	}

	private Intent handedOn() {
		return shadowOf(air).getNextStartedActivity();
	}

	/** The share intent inside the system chooser, after the toast that the app is missing. */
	private Intent chosen(String toast) {
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		Intent chooser = handedOn();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The shared file goes as a content:// link of the app's FileProvider, which opens. */
	private void opens(Intent share) throws Exception {
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		try (InputStream in = air.getContentResolver().openInputStream(uri)) {
			assertTrue(in.read() >= 0);
		}
	}

	/** A recording where startCapture leaves it (the app's external files folder). */
	private String recording(String name) throws Exception {
		File file = new File(air.getExternalFilesDir(null), name);
		Files.write(file.toPath(), new byte[] { 0, 0, 0, 24 });
		return file.getPath();
	}

	private ShadowTextToSpeech engine() {
		return shadowOf(Extension.getTTS());
	}

	// ---- set-up and device facts ----

	@Test
	public void initSetsUpImagesAndSpeechAndReportsHindi() {
		ImageLoader.getInstance().destroy();
		AirHost.call(context, "init");
		assertTrue(ImageLoader.getInstance().isInited());
		assertSame(ShadowTextToSpeech.getLastTextToSpeechInstance(), Extension.getTTS());
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
		AirHost.idle();
		assertEquals(Arrays.asList("TTS_HINDI_SUPPORT: false"), AirHost.events);
	}

	@Test
	public void setParentTypeNamesTheParentZone() throws Exception {
		AirHost.call(context, "setParentType", AirHost.arg("Mother"));
		Intent open = new Intent(air, SMParentZoneActivity.class).putExtra("stud_id", 7);
		Activity zone = Robolectric.buildActivity(SMParentZoneActivity.class, open).setup().get();
		assertEquals("MOM ZONE", zone.getTitle().toString());
	}

	@Test
	public void getAndroidVersionIsTheSdkLevel() throws Exception {
		assertEquals(Build.VERSION.SDK_INT, AirHost.call(context, "getAndroidVersion").getAsInt());
	}

	@Test
	public void getUniquePsuedoIdIsAStableUuid() throws Exception {
		String id = AirHost.call(context, "getUniquePsuedoId").getAsString();
		assertTrue(id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertEquals(id, AirHost.call(context, "getUniquePsuedoId").getAsString());
	}

	@Test
	public void getIMEIReadsThePhoneOnlyWithThePhoneStatePermission() throws Exception {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) air.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("356938035643809");
		assertEquals("356938035643809", AirHost.call(context, "getIMEI").getAsString());
		phone.setReadPhoneStatePermission(false);
		assertNull(AirHost.call(context, "getIMEI").getValue());
	}

	@Test
	public void getUserIdIsTheStoredMemberId() throws Exception {
		assertEquals("", AirHost.call(context, "getUserId").getAsString());
		Utils.setMemberId(air, "1042");
		assertEquals("1042", AirHost.call(context, "getUserId").getAsString());
	}

	@Test
	public void hasIREmitterIsFalseOnADeviceWithoutOne() throws Exception {
		assertFalse(AirHost.call(context, "hasIREmitter").getAsBool());
	}

	@Test
	public void getInstallReferrerIsTheReferrerTheStoreLeft() throws Exception {
		assertEquals("", AirHost.call(context, "getInstallReferrer").getAsString());
		air.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(air.getPackageName()).putExtra("referrer", "utm_source=org42"));
		AirHost.idle();
		assertEquals("utm_source=org42", AirHost.call(context, "getInstallReferrer").getAsString());
	}

	// ---- volume ----

	private AudioManager audio() {
		return (AudioManager) air.getSystemService(Context.AUDIO_SERVICE);
	}

	@Test
	public void getVolumeIsTheMusicVolume() throws Exception {
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		assertEquals(4, AirHost.call(context, "getVolume").getAsInt());
	}

	@Test
	public void setVolumeTakesAFractionOfTheMaximum() throws Exception {
		int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		AirHost.call(context, "setVolume", AirHost.arg("d:0.4"));
		assertEquals(Math.round(0.4 * max), audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		AirHost.call(context, "setVolume", AirHost.arg("d:1.7"));
		assertEquals(max, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		AirHost.call(context, "setVolume", AirHost.arg("d:-0.2"));
		assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void fullVolumeRaisesMusicToTheMaximum() {
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		AirHost.call(context, "fullVolume");
		assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio().getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void restoreVolumePutsBackTheVolumeBeforeFullVolumeOnce() {
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		AirHost.call(context, "fullVolume");
		AirHost.call(context, "restoreVolume");
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
		AirHost.call(context, "restoreVolume");
		assertEquals(9, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	// ---- sharing to other apps ----

	@Test
	public void shareOffersTheMessageWithTheSetImageOrAsText() throws Exception {
		AirHost.call(context, "share", AirHost.arg("Join my class"));
		Intent text = handedOn().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", text.getType());
		assertEquals("Join my class", text.getStringExtra(Intent.EXTRA_TEXT));

		AirHost.call(context, "setShareImgBitmap", bitmap());
		AirHost.call(context, "share", AirHost.arg("Join my class"));
		Intent image = handedOn().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", image.getType());
		assertEquals(Extension.shareImagePath, image.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		opens(image);
	}

	@Test
	public void setShareImgBitmapWritesTheImageThatSharesCarry() throws Exception {
		AirHost.call(context, "setShareImgBitmap", bitmap());
		assertEquals("share_image.jpg", Uri.parse(Extension.shareImagePath).getLastPathSegment());
		opens(new Intent().putExtra(Intent.EXTRA_STREAM, Uri.parse(Extension.shareImagePath)));
	}

	@Test
	public void shareWhatsAppSendsTheImageToWhatsAppOrTheChooser() throws Exception {
		install("com.whatsapp");
		AirHost.call(context, "shareWhatsApp", AirHost.arg("My score: 98"), bitmap());
		Intent share = handedOn();
		assertEquals("com.whatsapp", share.getPackage());
		assertEquals("image/*", share.getType());
		assertEquals("My score: 98", share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("temp_file.jpg"));
		opens(share);

		shadowOf(air.getPackageManager()).deletePackage("com.whatsapp");
		AirHost.call(context, "shareWhatsApp", AirHost.arg("My score: 98"), bitmap());
		assertNull(chosen("WhatsApp is not installed!\nChoose the app to share with.").getPackage());
	}

	@Test
	public void shareMessageWhatsAppSendsTextOrRefusesAnEmptyOne() throws Exception {
		install("com.whatsapp");
		AirHost.call(context, "shareMessageWhatsApp", AirHost.arg("Class at 5"));
		Intent share = handedOn();
		assertEquals("com.whatsapp", share.getPackage());
		assertEquals("text/plain", share.getType());
		assertEquals("Class at 5", share.getStringExtra(Intent.EXTRA_TEXT));

		AirHost.call(context, "shareMessageWhatsApp", AirHost.arg("   "));
		assertNull(handedOn());
		assertEquals(Arrays.asList("SHARE_ERROR: EMPTY_MESSAGE"), AirHost.events);
	}

	@Test
	public void shareVideoWhatsAppSendsTheFileOrRefusesAnEmptyPath() throws Exception {
		String video = recording("Capture-1.mp4");
		AirHost.call(context, "shareVideoWhatsApp", AirHost.arg("Watch"), AirHost.arg(video));
		Intent share = chosen("WhatsApp is not installed!\nChoose the app to share with.");
		assertEquals("video/mp4", share.getType());
		opens(share);

		install("com.whatsapp");
		AirHost.call(context, "shareVideoWhatsApp", AirHost.arg("Watch"), AirHost.arg(video));
		assertEquals("com.whatsapp", handedOn().getPackage());
		AirHost.call(context, "shareVideoWhatsApp", AirHost.arg("Watch"), AirHost.arg(" "));
		assertNull(handedOn());
		assertEquals(Arrays.asList("SHARE_ERROR: PATH_EMPTY"), AirHost.events);
	}

	@Test
	public void shareImageFBPrefersMessengerThenFacebookThenTheChooser() throws Exception {
		AirHost.call(context, "shareImageFB", AirHost.arg("Top of class"), bitmap());
		Intent share = chosen("Facebook/Messenger is not installed!\nChoose the app to share with.");
		assertEquals("image/*", share.getType());

		install("com.facebook.katana");
		AirHost.call(context, "shareImageFB", AirHost.arg("Top of class"), bitmap());
		assertEquals("com.facebook.katana", handedOn().getPackage());
		install("com.facebook.orca");
		AirHost.call(context, "shareImageFB", AirHost.arg("Top of class"), bitmap());
		share = handedOn();
		assertEquals("com.facebook.orca", share.getPackage());
		assertEquals("Top of class", share.getStringExtra(Intent.EXTRA_TEXT));
		opens(share);
	}

	@Test
	public void shareMessageFBSendsTextToFacebookOrTheChooser() throws Exception {
		AirHost.call(context, "shareMessageFB", AirHost.arg("Quiz tonight"));
		assertEquals("Quiz tonight", chosen("Facebook/Messenger is not installed!\nChoose the app to share with.")
				.getStringExtra(Intent.EXTRA_TEXT));

		install("com.facebook.katana");
		AirHost.call(context, "shareMessageFB", AirHost.arg("Quiz tonight"));
		Intent share = handedOn();
		assertEquals("com.facebook.katana", share.getPackage());
		assertEquals("Quiz tonight", share.getStringExtra(Intent.EXTRA_TITLE));
	}

	@Test
	public void shareVideoFBSendsTheFileToFacebookOrTheChooser() throws Exception {
		install("com.facebook.orca");
		String video = recording("Capture-2.mp4");
		AirHost.call(context, "shareVideoFB", AirHost.arg("Watch"), AirHost.arg(video));
		Intent share = chosen("Facebook/Messenger is not installed!\nChoose the app to share with.");
		assertEquals("video/mp4", share.getType());

		install("com.facebook.katana");
		AirHost.call(context, "shareVideoFB", AirHost.arg("Watch"), AirHost.arg(video));
		share = handedOn();
		assertEquals("com.facebook.katana", share.getPackage());
		opens(share);
	}

	// ---- contacts ----

	@Test
	public void getContactsListsEachNameOnceWithItsFirstLongNumber() throws Exception {
		FREArray contacts = (FREArray) AirHost.call(context, "getContacts");
		assertEquals(3, contacts.getLength());
		FREObject first = contacts.getObjectAt(0);
		assertEquals("Asha Verma", first.getProperty("CONTACT_NAME").getAsString());
		assertEquals("+91 98480 22334", first.getProperty("PHONE_NUMBER").getAsString());
	}

	@Test
	public void uploadContactsStoresTheDevicesContactsForTheMember() throws Exception {
		Utils.setMemberId(air, "1042");
		AirHost.call(context, "uploadContacts");
		assertEquals(Arrays.asList("CONTACTS_UPLOADED: SUCCESS"), AirHost.events);
		assertEquals(3, Backend.store().count("contacts", "user_id", 1042));
		assertEquals("9876543210", Backend.store().find("contacts", "user_id", 1042, "name", "Ravi Kumar").getString("number"));
	}

	// ---- web ----

	@Test
	public void webClientOpensTheUrlInTheAppsWebView() throws Exception {
		AirHost.call(context, "webClient", AirHost.arg("http://www.kidsapp.example/news/1"));
		Activity web = AirHost.next(air);
		assertTrue(web instanceof SMWebViewActivity);
		assertEquals("http://www.kidsapp.example/news/1", web.getIntent().getStringExtra("url"));
	}

	// ---- screen capture ----

	/** The projection the system's screen-capture dialog hands back (a binder extra) when the user allows it. */
	private static class Projection extends IMediaProjection.Stub {
		boolean started;
		public void start(IMediaProjectionCallback callback) { started = true; }
		public void stop() { started = false; }
		public boolean canProjectAudio() { return false; }
		public boolean canProjectVideo() { return true; }
		public boolean canProjectSecureVideo() { return false; }
		public int applyVirtualDisplayFlags(int flags) { return flags; }
		public void registerCallback(IMediaProjectionCallback callback) { }
		public void unregisterCallback(IMediaProjectionCallback callback) { }
		public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
		public int getTaskId() { return -1; }
		public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
		public void setTaskId(int id) { }
		public boolean isValid() { return started; }
		public void notifyVirtualDisplayCreated(int displayId) { }
	}

	private final Projection projection = new Projection();

	/** startCapture up to the system's screen-capture dialog, with drawing over apps allowed. */
	private CaptureActivity askToCapture() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		AirHost.call(context, "startCapture");
		return (CaptureActivity) AirHost.next(air);
	}

	/** The user allows the capture: the projection goes back to CaptureActivity, which starts the recorder service. */
	private Intent allow(CaptureActivity capture, Intent ask) {
		Intent granted = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
		shadowOf(capture).receiveResult(ask, Activity.RESULT_OK, granted);
		AirHost.idle();
		return shadowOf(capture).getNextStartedService();
	}

	private ServiceController<ScreenRecorderService> record() throws Exception {
		CaptureActivity capture = askToCapture();
		Intent start = allow(capture, shadowOf(capture).getNextStartedActivityForResult().intent);
		return Robolectric.buildService(ScreenRecorderService.class, start).create().startCommand(0, 1);
	}

	@Test
	public void startCaptureAsksForTheScreenAndStartsTheRecorder() throws Exception {
		CaptureActivity capture = askToCapture();
		ShadowActivity.IntentForResult ask = shadowOf(capture).getNextStartedActivityForResult();
		MediaProjectionManager projections = (MediaProjectionManager) air.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		assertTrue(ask.intent.filterEquals(projections.createScreenCaptureIntent()));

		Intent start = allow(capture, ask.intent);
		assertEquals(ScreenRecorderService.ACTION_START, start.getAction());
		assertEquals(Activity.RESULT_OK, start.getIntExtra(ScreenRecorderService.EXTRA_RESULT_CODE, 0));
		assertEquals("SugarMaths", start.getStringExtra("ModelName"));
		assertTrue(capture.isFinishing());
		Robolectric.buildService(ScreenRecorderService.class, start).create().startCommand(0, 1);
		assertTrue(projection.started);
		assertTrue(Extension.getContext().isCapturing());
		assertEquals(Arrays.asList("CAPTURE_STARTED: OK"), AirHost.events);
	}

	@Test
	public void refusedOrFailedCaptureReportsCaptureError() throws Exception {
		CaptureActivity capture = askToCapture();
		shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Cannot record, permission denied!", ShadowToast.getTextOfLatestToast());
		assertTrue(capture.isFinishing());

		ShadowSettings.setCanDrawOverlays(false);
		AirHost.call(context, "startCapture");
		capture = (CaptureActivity) AirHost.next(air);
		Intent overlay = shadowOf(capture).getNextStartedActivityForResult().intent;
		assertEquals("package:" + air.getPackageName(), overlay.getDataString());
		shadowOf(capture).receiveResult(overlay, Activity.RESULT_CANCELED, null);
		AirHost.idle();
		assertEquals("Permission not granted! Cannot continue...", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("CAPTURE_ERROR: PERMISSION_DENIED", "CAPTURE_ERROR: PERMISSION_DENIED"), AirHost.events);

		// an answer without the projection: the recorder can't start
		AirHost.events.clear();
		Intent start = new Intent(air, ScreenRecorderService.class).setAction(ScreenRecorderService.ACTION_START)
				.putExtra(ScreenRecorderService.EXTRA_RESULT_CODE, Activity.RESULT_OK);
		Extension.getContext().setCapturing(true);
		Robolectric.buildService(ScreenRecorderService.class, start).create().startCommand(0, 1);
		AirHost.idle();
		assertFalse(Extension.getContext().isCapturing());
		assertTrue(AirHost.events.toString(), AirHost.events.get(0).startsWith("CAPTURE_ERROR: "));
	}

	@Test
	public void stopCaptureStopsTheRecordingOnce() throws Exception {
		ServiceController<ScreenRecorderService> recorder = record();
		AirHost.call(context, "stopCapture");
		Intent stop = shadowOf(air).getNextStartedService();
		assertEquals(ScreenRecorderService.ACTION_STOP, stop.getAction());
		recorder.withIntent(stop).startCommand(0, 2);
		AirHost.idle();
		assertFalse(projection.started);
		assertFalse(Extension.getContext().isCapturing());
		assertEquals(Arrays.asList("CAPTURE_STARTED: OK", "CAPTURE_STOPPED: OK"), AirHost.events);
		AirHost.call(context, "stopCapture");
		assertNull(shadowOf(air).getNextStartedService());
	}

	@Test
	public void getCapturedFilepathIsTheRecordedFile() throws Exception {
		record();
		String path = AirHost.call(context, "getCapturedFilepath").getAsString();
		assertTrue(path, path.matches(".*/Capture-SugarMaths-[-0-9]+\\.mp4"));
	}

	// ---- speech ----

	@Test
	public void ttsIsHindiSupportedFollowsTheEngine() throws Exception {
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertFalse(AirHost.call(context, "TTS_isHindiSupported").getAsBool());
		ShadowTextToSpeech.addLanguageAvailability(new Locale("hi", "IN"));
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(AirHost.call(context, "TTS_isHindiSupported").getAsBool());
	}

	@Test
	public void ttsPrepareHindiVoiceSwitchesTheEngineToHindi() {
		ShadowTextToSpeech.addLanguageAvailability(new Locale("hi", "IN"));
		AirHost.call(context, "TTS_prepareHindiVoice");
		assertEquals(new Locale("hi", "IN"), engine().getCurrentLanguage());

		Extension.setTTS(null); // no engine yet: the one made here takes Hindi once it is ready
		AirHost.call(context, "TTS_prepareHindiVoice");
		assertNull(engine().getCurrentLanguage());
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(new Locale("hi", "IN"), engine().getCurrentLanguage());
	}

	@Test
	public void ttsPrepareIndianEnglishSwitchesTheEngineToIndianEnglish() {
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "IN"));
		AirHost.call(context, "TTS_PrepareIndianEnglish");
		assertEquals(new Locale("en", "IN"), engine().getCurrentLanguage());
	}

	@Test
	public void ttsSpeakSaysTheTextInIndianEnglish() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "IN"));
		AirHost.call(context, "TTS_Speak", AirHost.arg("Seven times eight is fifty six"), AirHost.arg("q7"));
		assertEquals("Seven times eight is fifty six", engine().getLastSpokenText());
		assertEquals(new Locale("en", "IN"), engine().getCurrentLanguage());
		assertEquals("q7", ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
	}

	@Test
	public void ttsSpeakHindiSaysTheTextInHindi() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(new Locale("hi", "IN"));
		AirHost.call(context, "TTS_SpeakHindi", AirHost.arg("नमस्ते"));
		assertEquals("नमस्ते", engine().getLastSpokenText());
		assertEquals(new Locale("hi", "IN"), engine().getCurrentLanguage());
		assertEquals("नमस्ते", ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
	}

	@Test
	public void ttsIsSpeakingAsksTheEngine() throws Exception {
		AirHost.call(context, "TTS_Speak", AirHost.arg("Well done"));
		assertFalse(AirHost.call(context, "TTS_IsSpeaking").getAsBool());
	}

	@Test
	public void ttsStopStopsTheEngineAndKeepsIt() throws Exception {
		AirHost.call(context, "TTS_Speak", AirHost.arg("Well done"));
		AirHost.call(context, "TTS_Stop");
		assertTrue(engine().isStopped());
		assertFalse(engine().isShutdown());
	}
}
