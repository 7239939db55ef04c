package com.velritix.ane.AirTWShare.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.velritix.ane.AirTWShare.Extension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens and functions of the extension. Persisted values live in the
 * "app_config" preferences; files (orgitem.dat) live under getFilesDir.
 */
public class Utils
{
	private static final String PREFS_NAME = "app_config";

	private static final String KEY_MEMBER_ID = "member_id";
	private static final String KEY_GLOBAL_ID = "global_id";
	private static final String KEY_OTP_VERIFIED = "otp_verified";
	private static final String KEY_LOGIN_PERSISTED = "login_persisted";
	private static final String KEY_REFERRALS_DONE = "referrals_done";
	private static final String KEY_INSTALL_REFERRER = "install_referrer";
	private static final String KEY_MAT_ID = "mat_id";
	private static final String KEY_LOCK_MODE = "lock_mode";
	private static final String KEY_UNLOCK_CODE = "unlock_code";
	private static final String KEY_SCHOOLWORK_SELECT_CHAPTERS_HELP = "schoolwork_select_chapters_help";
	private static final String KEY_FIRST_TIME_PREFIX = "first_time_";
	private static final String KEY_FIRST_LAUNCH = "first_launch";

	private static final String URL_get_leads = "https://www.tutorapp.example/api/get_teacherleads_new.php";
	private static final String URL_student_config = "https://www.learnapp.example/app/get_studentconfig.php";

	private static final String PACKAGE_WHATSAPP = "com.whatsapp";
	private static final String PACKAGE_FB_APP = "com.facebook.katana";
	private static final String PACKAGE_FB_MESSENGER = "com.facebook.orca";

	// Music-stream volume held by fullVolume until restoreVolume puts it back; -1 when none is held.
	private static int savedVolume = -1;

	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	//region NETWORK / LOGGING

	public static boolean isInternetConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	public static void dumpParams(String url, Map<String, String> params)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("URL: ").append(url);
		if (params != null)
		{
			for (Map.Entry<String, String> e : params.entrySet())
				sb.append("\n  ").append(e.getKey()).append(" = ").append(e.getValue());
		}
		Extension.log(sb.toString());
	}

	//endregion

	//region MESSAGES

	public static void showShortToast(Context context, String msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/** Age in whole years today of someone born on the given date (month zero-based). */
	public static int getAge(int year, int month, int day)
	{
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - year;
		if (now.get(Calendar.MONTH) < month || (now.get(Calendar.MONTH) == month && now.get(Calendar.DAY_OF_MONTH) < day))
			age--;
		return age;
	}

	public static void showMessage(Context context, String title, String msg)
	{
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	public static void hideKeyboard(Activity activity)
	{
		View view = activity.getCurrentFocus();
		if (view == null)
			view = new View(activity);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	//endregion

	//region TRACKING

	public static void trackEvent(Context context, String eventVar, String value)
	{
		Extension.log(String.format(Locale.getDefault(), "TRACK EVENT: %s = %s", eventVar, value));
	}

	public static void trackStudentPanelEvent(Context context, String studId, String trackCode)
	{
		Extension.log(String.format(Locale.getDefault(), "TRACK STUDENT PANEL: stud_id = %s, trackcode = %s", studId, trackCode));
	}

	public static void trackTeacherPanelEvent(Context context, String teacherId, String leadId, String trackCode)
	{
		Extension.log(String.format(Locale.getDefault(), "TRACK TEACHER PANEL: teacher_id = %s, lead_id = %s, trackcode = %s", teacherId, leadId, trackCode));
	}

	public static void trackMapClickEvent(Context context, String idKey, String id, String clickedTeacherId)
	{
		Extension.log(String.format(Locale.getDefault(), "TRACK MAP CLICK: %s = %s, clicked teacher_id = %s", idKey, id, clickedTeacherId));
	}

	public static void trackDeviceInfoEvent(Context context, String idKey, String id)
	{
		Extension.log(String.format(Locale.getDefault(), "TRACK DEVICE INFO: %s = %s, device = %s, model = %s, android = %s",
				idKey, id, getDeviceName(), getDeviceModel(), getOSVersion()));
	}

	/**
	 * Reports the newest lead as seen to the leads endpoint ("leadsseen" with the lead id).
	 */
	public static void updateLeadsViewed(Context context, final String teacherId, final String leadId)
	{
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_leads,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Extension.log("updateLeadsViewed() SUCCESS.RESPONSE: " + response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Extension.log("updateLeadsViewed() ERROR.RESPONSE: " + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("teacher_id", teacherId);
				params.put("leadsseen", "yes");
				params.put("lead_id", leadId);
				dumpParams(URL_get_leads, params);
				return params;
			}
		};
		Extension.addToRequestQueue(context, req, "request_leads_viewed", false);
	}

	/**
	 * Saves the student's location and the from-Hyderabad flag with the student config.
	 */
	public static void sendLocationToServer(Context context, final String studId, final Location location, final boolean isFromHyderabad)
	{
		StringRequest req = new StringRequest(Request.Method.POST, URL_student_config,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Extension.log("sendLocationToServer() SUCCESS.RESPONSE: " + response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Extension.log("sendLocationToServer() ERROR.RESPONSE: " + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("stud_id", studId);
				params.put("savelocation", "yes");
				params.put("latitude", String.valueOf(location.getLatitude()));
				params.put("longitude", String.valueOf(location.getLongitude()));
				params.put("from_hyderabad", String.valueOf(isFromHyderabad));
				dumpParams(URL_student_config, params);
				return params;
			}
		};
		Extension.addToRequestQueue(context, req, "request_send_location", false);
	}

	//endregion

	//region PERSISTED VALUES

	public static String getMemberId(Context context)
	{
		return getPrefs(context).getString(KEY_MEMBER_ID, "");
	}

	public static void setMemberId(Context context, String memberId)
	{
		getPrefs(context).edit().putString(KEY_MEMBER_ID, memberId).commit();
	}

	public static String getGlobalId(Context context)
	{
		return getPrefs(context).getString(KEY_GLOBAL_ID, "");
	}

	public static void setGlobalId(Context context, String globalId)
	{
		getPrefs(context).edit().putString(KEY_GLOBAL_ID, globalId).commit();
	}

	public static boolean getOTPVerified(Context context)
	{
		return getPrefs(context).getBoolean(KEY_OTP_VERIFIED, false);
	}

	public static void setOTPVerified(Context context, boolean verified)
	{
		getPrefs(context).edit().putBoolean(KEY_OTP_VERIFIED, verified).commit();
	}

	public static boolean isLoginPersisted(Context context)
	{
		return getPrefs(context).getBoolean(KEY_LOGIN_PERSISTED, false);
	}

	public static void setLoginPersisted(Context context, boolean persisted)
	{
		getPrefs(context).edit().putBoolean(KEY_LOGIN_PERSISTED, persisted).commit();
	}

	public static boolean getReferralsDone(Context context)
	{
		return getPrefs(context).getBoolean(KEY_REFERRALS_DONE, false);
	}

	public static void setReferralsDone(Context context, boolean done)
	{
		getPrefs(context).edit().putBoolean(KEY_REFERRALS_DONE, done).commit();
	}

	public static String getInstallReferrer(Context context)
	{
		return getPrefs(context).getString(KEY_INSTALL_REFERRER, "");
	}

	public static void setInstallReferrer(Context context, String referrer)
	{
		getPrefs(context).edit().putString(KEY_INSTALL_REFERRER, referrer).commit();
	}

	public static String getMatId(Context context)
	{
		return getPrefs(context).getString(KEY_MAT_ID, "");
	}

	public static void setMatId(Context context, String matId)
	{
		getPrefs(context).edit().putString(KEY_MAT_ID, matId).commit();
	}

	public static boolean isInLockMode(Context context)
	{
		return getPrefs(context).getBoolean(KEY_LOCK_MODE, false);
	}

	public static void setLockMode(Context context, boolean locked)
	{
		getPrefs(context).edit().putBoolean(KEY_LOCK_MODE, locked).commit();
	}

	public static String getUnlockCode(Context context)
	{
		return getPrefs(context).getString(KEY_UNLOCK_CODE, "");
	}

	public static void setUnlockCode(Context context, String code)
	{
		getPrefs(context).edit().putString(KEY_UNLOCK_CODE, code).commit();
	}

	public static boolean isUnlockCodeSet(Context context)
	{
		String code = getUnlockCode(context);
		return code != null && code.length() > 0;
	}

	// The help shows until it has been seen once.
	public static boolean getSchoolworkSelectChaptersHelp(Context context)
	{
		return getPrefs(context).getBoolean(KEY_SCHOOLWORK_SELECT_CHAPTERS_HELP, true);
	}

	public static void setSchoolworkSelectChaptersHelp(Context context, boolean show)
	{
		getPrefs(context).edit().putBoolean(KEY_SCHOOLWORK_SELECT_CHAPTERS_HELP, show).commit();
	}

	// A help key is "first time" until HelpPopupDialog marks it done.
	public static boolean isFirstTime(Context context, String key)
	{
		return getPrefs(context).getBoolean(KEY_FIRST_TIME_PREFIX + key, true);
	}

	public static void setFirstTimeDone(Context context, String key)
	{
		getPrefs(context).edit().putBoolean(KEY_FIRST_TIME_PREFIX + key, false).commit();
	}

	public static void finishFirstLaunch(Context context)
	{
		setFirstTimeDone(context, KEY_FIRST_LAUNCH);
	}

	public static File getFilesDir(Context context)
	{
		return context.getFilesDir();
	}

	public static String loadTextFile(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1)
			bos.write(buffer, 0, len);
		return bos.toString("UTF-8");
	}

	//endregion

	//region VOLUME (music stream)

	public static int getCurrentVolume(Context context)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	// volume is a fraction of the maximum, 0.0 to 1.0.
	public static void setVolume(Context context, double volume)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int index = (int) Math.round(Math.max(0.0, Math.min(1.0, volume)) * max);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
	}

	public static void fullVolume(Context context)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

	public static void restoreVolume(Context context)
	{
		if (savedVolume < 0)
			return;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		savedVolume = -1;
	}

	//endregion

	//region DEVICE

	public static boolean hasKitKat()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel()
	{
		return Build.MODEL;
	}

	// Manufacturer and model, e.g. "Samsung GT-I9300"; the model alone when it already names the maker.
	public static String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String name = (model != null && manufacturer != null && model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)))
				? model : manufacturer + " " + model;
		if (name == null || name.length() == 0)
			return name;
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	// A device id built from the build fields and the serial, stable across reinstalls.
	public static String getUniquePsuedoID()
	{
		String devIdShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
		String serial;
		try {
			serial = Build.class.getField("SERIAL").get(null).toString();
		} catch (Exception e) {
			serial = "serial";
		}
		return new UUID(devIdShort.hashCode(), serial.hashCode()).toString();
	}

	// The device IMEI of the host activity's phone; null when the phone state can't be read.
	public static String get_imei()
	{
		FREContext context = Extension.getContext();
		if (context == null || context.getActivity() == null)
			return null;
		TelephonyManager tm = (TelephonyManager) context.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm.getDeviceId();
		} catch (SecurityException se) {
			Extension.log("get_imei(): " + se.getMessage());
			return null;
		}
	}

	public static int dpToPx(int dp)
	{
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static String formatDist(float meters)
	{
		if (meters < 1000)
			return String.format(Locale.getDefault(), "%d m", Math.round(meters));
		return String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
	}

	public static boolean contactExists(Context context, String number)
	{
		if (number == null || number.trim().length() == 0)
			return false;
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cur = context.getContentResolver().query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
		if (cur == null)
			return false;
		try {
			return cur.moveToFirst();
		} finally {
			cur.close();
		}
	}

	//endregion

	//region APPS / INTENTS

	public static String getWhatsAppPackageName()
	{
		return PACKAGE_WHATSAPP;
	}

	public static String getFBAppPackageName()
	{
		return PACKAGE_FB_APP;
	}

	public static String getFBMessengerPackageName()
	{
		return PACKAGE_FB_MESSENGER;
	}

	private static boolean isPackageInstalled(Context context, String packageName)
	{
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean whatsappInstalled(Context context)
	{
		return isPackageInstalled(context, getWhatsAppPackageName());
	}

	public static boolean hasFBAppInstalled(Context context)
	{
		return isPackageInstalled(context, getFBAppPackageName());
	}

	public static boolean hasFBMessengerInstalled(Context context)
	{
		return isPackageInstalled(context, getFBMessengerPackageName());
	}

	public static void openUrl(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// Driving directions to the destination in the maps app (or the browser without one).
	public static Intent getNavigationIntent(LatLng destination)
	{
		String uri = String.format(Locale.US, "https://www.google.com/maps/dir/?api=1&destination=%f,%f&travelmode=driving",
				destination.latitude, destination.longitude);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	private static final Pattern VIDEO_ID_PATTERN = Pattern.compile(
			"(?:youtu\\.be/|[?&]v=|/embed/|/v/|/shorts/|/live/)([A-Za-z0-9_-]{11})");

	// The YouTube video id in a watch?v=, youtu.be/, embed/, v/ or shorts/ link; null when there is none.
	public static String getVideoId(String url)
	{
		if (url == null)
			return null;
		Matcher m = VIDEO_ID_PATTERN.matcher(url);
		return m.find() ? m.group(1) : null;
	}

	public static String getMimeType(String path)
	{
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot == path.length() - 1)
			return null;
		String extension = path.substring(dot + 1).toLowerCase(Locale.US);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	//endregion

	//region BITMAPS

	/**
	 * Writes the AIR BitmapData held by the object to a JPEG of the given name in the pictures
	 * folder and returns its content Uri of the app's FileProvider, for sharing with other apps.
	 */
	public static Uri getImageUri(FREObject object, String filename) throws Exception
	{
		FREBitmapData bmd = (FREBitmapData) object;
		bmd.acquire();
		Bitmap bitmap;
		try {
			int width = bmd.getWidth();
			int height = bmd.getHeight();
			int stride = bmd.getLineStride32();
			boolean invertedY = bmd.isInvertedY();
			ByteBuffer bits = bmd.getBits().order(ByteOrder.LITTLE_ENDIAN);
			// AIR stores each pixel as B,G,R,A bytes, i.e. a little-endian 0xAARRGGBB int.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				int row = invertedY ? height - 1 - y : y;
				for (int x = 0; x < width; x++)
					pixels[y * width + x] = bits.getInt((row * stride + x) * 4);
			}
			bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} finally {
			bmd.release();
		}

		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(dir, filename);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
		} finally {
			fos.close();
		}
		Extension.log("getImageUri(): wrote " + file.getAbsolutePath());
		return FileProvider.getUriForFile(Extension.getContext().getActivity(), "com.velritix.ane.AirTWShare.fileprovider", file);
	}

	/**
	 * Scales the bitmap down, keeping its aspect ratio, so that it fits maxWidth x maxHeight. A
	 * bitmap that already fits is returned as it is.
	 */
	public static Bitmap rescaleBitmapForDimension(Bitmap bitmap, float maxWidth, float maxHeight)
	{
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float ratio = Math.min(maxWidth / width, maxHeight / height);
		if (ratio >= 1f)
			return bitmap;
		int newWidth = Math.max(1, Math.round(width * ratio));
		int newHeight = Math.max(1, Math.round(height * ratio));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * Decodes the image at the Uri upright (by its EXIF orientation), with its longer side at most
	 * maxDimension pixels. Returns null when the data is not an image.
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri, int maxDimension) throws IOException
	{
		ContentResolver cr = context.getContentResolver();

		int orientation = ExifInterface.ORIENTATION_NORMAL;
		InputStream is = cr.openInputStream(photoUri);
		try {
			orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			Extension.log("getCorrectlyOrientedImage(): no EXIF data: " + e.getMessage());
		} finally {
			is.close();
		}

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		is = cr.openInputStream(photoUri);
		try {
			BitmapFactory.decodeStream(is, null, bounds);
		} finally {
			is.close();
		}
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;

		int sampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxDimension)
			sampleSize *= 2;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		Bitmap bitmap;
		is = cr.openInputStream(photoUri);
		try {
			bitmap = BitmapFactory.decodeStream(is, null, opts);
		} finally {
			is.close();
		}
		if (bitmap == null)
			return null;

		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.postScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.postRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.postRotate(270);
				matrix.postScale(-1, 1);
				break;
		}

		float scale = Math.min(1f, (float) maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale < 1f)
			matrix.postScale(scale, scale);

		if (matrix.isIdentity())
			return bitmap;
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	//endregion
}
