package com.velritix.ane;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import backend.Backend;
import backend.Req;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays AIR's part for the calls given and no more. It builds the activity AIR would own, loads the
 * extension named by -Dane (AirTWShare or AirTWTools), calls initialize() and createContext(""), starts the
 * backend stand-in and calls -Dcall with -Dargs (several calls in turn: init;setAlarm and ;args), then prints the result, every status event, and each
 * activity the call started with its extras and the texts on its screen once the backend has answered,
 * the alarms set (those due go off) and the notifications posted.
 * Arguments are comma-separated strings; i:12, d:1.5 and b:true give an int, a number and a boolean,
 * a|b|c an Array of strings and bmp:40x30 a BitmapData of that size. The device's contacts come from
 * DeviceContacts (src/test/resources/contacts.csv).
 *
 *   mvn -q test -Dtest=AirHost -Dane=AirTWTools -Dcall=isInternetConnected
 *
 * Its static methods serve the tests, which call the extensions the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {

	public static final List<String> events = new ArrayList<>();

	/** The activity AIR owns, with a context of the extension created on it as AIR does. */
	public static FREContext start(String ane) throws Exception {
		Activity air = Robolectric.buildActivity(Activity.class).setup().get();
		// a fresh process on a device: the public Pictures folder lies on the external storage, FileProvider has read no roots yet
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
		events.clear();
		FREContext.setStatusEventListener((context, code, level) -> events.add(code + ": " + level));
		FREExtension extension = (FREExtension) Class.forName("com.velritix.ane." + ane + ".Extension")
				.getDeclaredConstructor().newInstance();
		extension.initialize();
		FREContext context = extension.createContext("");
		context.setActivity(air);
		Backend.start();
		return context;
	}

	public static FREObject call(FREContext context, String key, FREObject... args) {
		FREObject result = context.getFunctions().get(key).call(context, args);
		idle();
		return result;
	}

	/** Runs the main looper until the backend's answers (delivered on it) have come in. */
	public static void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity started from the given one, built and shown with the intent it was started with. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		if (intent.getComponent() == null) { // handed to another app (a share, the chooser, a system screen)
			System.out.println("intent to another app: " + describe(intent));
			return null;
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Whether the app called each endpoint (its file name) and sent every request to them over HTTPS. */
	public static boolean sentSecurely(String... endpoints) {
		for (String endpoint : endpoints) {
			boolean sent = false;
			for (Req r : Backend.requests()) {
				if (r.path.endsWith("/" + endpoint)) {
					if (!r.secure) return false;
					sent = true;
				}
			}
			if (!sent) return false;
		}
		return true;
	}

	private static String describe(Intent intent) {
		StringBuilder s = new StringBuilder(intent.toString());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String name : extras.keySet()) {
				Object value = extras.get(name);
				s.append("\n  extra ").append(name).append(" = ").append(value instanceof Intent ? describe((Intent) value) : value);
			}
		}
		return s.toString();
	}

	public static FREObject arg(String text) throws Exception {
		if (text.startsWith("i:")) return FREObject.newObject(Integer.parseInt(text.substring(2)));
		if (text.startsWith("d:")) return FREObject.newObject(Double.parseDouble(text.substring(2)));
		if (text.startsWith("b:")) return FREObject.newObject(Boolean.parseBoolean(text.substring(2)));
		if (text.startsWith("bmp:")) {
			String[] size = text.substring(4).split("x");
			return FREBitmapData.newBitmapData(Integer.parseInt(size[0]), Integer.parseInt(size[1]), false, new Byte[] { -1, -1, 102, 0 });
		}
		if (text.contains("|")) {
			List<FREObject> items = new ArrayList<>();
			for (String item : text.split("\\|")) items.add(FREObject.newObject(item));
			return FREArray.of(items.toArray(new FREObject[0]));
		}
		return FREObject.newObject(text);
	}

	/** The texts a user sees on the activity's screen, in layout order. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts a user sees in the view (a list row, a panel), in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
		}
	}

	@Test
	public void run() throws Exception {
		String ane = System.getProperty("ane", "AirTWShare");
		String[] keys = System.getProperty("call").split(";");
		String[] argLists = System.getProperty("args", "").split(";", -1);
		FREContext context = start(ane);
		for (int k = 0; k < keys.length; k++) {
			String argList = k < argLists.length ? argLists[k] : "";
			List<FREObject> args = new ArrayList<>();
			for (String text : argList.isEmpty() ? new String[0] : argList.split(",")) args.add(arg(text));
			System.out.println("== " + ane + "." + keys[k] + "(" + argList + ")");
			FREObject result = call(context, keys[k], args.toArray(new FREObject[0]));
			System.out.println("result: " + result);
		}
		Activity activity = context.getActivity();
		while ((activity = next(activity)) != null) {
			System.out.println("activity: " + activity.getClass().getName());
			Bundle extras = activity.getIntent().getExtras();
			if (extras != null) {
				for (String name : extras.keySet()) System.out.println("  extra " + name + " = " + extras.get(name));
			}
			for (String text : texts(activity)) System.out.println("  text: " + text);
		}
		// the device's alarm clock: alarms whose time has come go off
		Application app = RuntimeEnvironment.getApplication();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			System.out.println("alarm at " + new Date(alarm.triggerAtTime) + ": " + describe(shadowOf(alarm.operation).getSavedIntent()));
			if (alarm.triggerAtTime <= System.currentTimeMillis()) alarm.operation.send();
		}
		idle();
		for (Notification note : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("notification: " + note.extras.get(Notification.EXTRA_TITLE) + " - " + note.extras.get(Notification.EXTRA_TEXT));
		}
		if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		for (String event : events) System.out.println("event " + event);
	}
}
