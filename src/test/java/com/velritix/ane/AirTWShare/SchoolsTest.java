package com.velritix.ane.AirTWShare;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.velritix.ane.AirHost;
import com.velritix.ane.AirTWShare.SugarMaths.StatesActivity;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Schools, boards and tuitions near me: getSchoolInfo, selectBoard, showTuitionsNearMe and the school screens. */
@RunWith(RobolectricTestRunner.class)
public class SchoolsTest {

	private FREContext c;

	@Before
	public void setUp() throws Exception {
		c = AirHost.start("AirTWShare");
		Backend.reset();
		System.setProperty("device.lat", "17.4375");
		System.setProperty("device.lng", "78.4482");
	}

	@After
	public void tearDown() {
		System.clearProperty("device.lat");
		System.clearProperty("device.lng");
	}

	private Activity open(String key, String... args) throws Exception {
		FREObject[] a = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) a[i] = AirHost.arg(args[i]);
		AirHost.call(c, key, a);
		return AirHost.next(c.getActivity());
	}

	private static void tapRow(Activity a, int position) {
		ListView list = ((android.app.ListActivity) a).getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AirHost.idle();
	}

	private static JSONObject student(int id) {
		return Backend.store().find("students", "id", id);
	}

	@Test
	public void getSchoolInfo_savesATypedSchoolClassAndSectionAndTellsAir() throws Exception {
		for (String[] typed : new String[][] {{"5", "Green Valley School"}, {"6", "Oak Ridge School"}}) { // each typed school is its own
			Activity find = open("getSchoolInfo", "i:" + typed[0]);
			((EditText) find.findViewById(R.id.etSchoolName)).setText(typed[1]);
			((EditText) find.findViewById(R.id.etSchoolLocation)).setText("Kukatpally");
			find.findViewById(R.id.btnContinue).performClick();
			Activity classes = AirHost.next(find);
			assertTrue(AirHost.texts(classes).contains(typed[1]));
			assertFalse(AirHost.texts(classes).contains("-- SELECT CLASS --"));
			tapRow(classes, 7); // Class 6 (after L.K.G, U.K.G, Class 1..5)
			Activity sections = AirHost.next(classes);
			tapRow(sections, 1); // B
			Dialog confirm = ShadowDialog.getLatestDialog();
			assertEquals("Class 6, B", ((TextView) confirm.findViewById(R.id.tvClassSection)).getText().toString());
			confirm.findViewById(R.id.btnContinue).performClick();
			AirHost.idle();
			JSONObject st = student(Integer.parseInt(typed[0]));
			assertEquals(typed[1], st.optString("school"));
			assertEquals("6", st.optString("class"));
			assertEquals("B", st.optString("section"));
			assertTrue(AirHost.events.toString(), AirHost.events.contains("SCHOOLINFO_COMPLETED: SUCCESS"));
			assertTrue(sections.isFinishing());
		}
	}

	@Test
	public void schoolNameAndAreaAreRequiredAndAFailedSaveIsReported() throws Exception {
		Activity find = open("getSchoolInfo", "i:5");
		View go = find.findViewById(R.id.btnContinue);
		go.performClick();
		assertEquals("Please enter a school name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) find.findViewById(R.id.etSchoolName)).setText("Green Valley School");
		go.performClick();
		assertEquals("Please enter school area (location).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(shadowOf(find).getNextStartedActivity() == null);
		// the school can't be saved: the user is told and stays on the section screen
		((EditText) find.findViewById(R.id.etSchoolLocation)).setText("Kukatpally");
		go.performClick();
		Activity classes = AirHost.next(find);
		tapRow(classes, 7);
		Activity sections = AirHost.next(classes);
		tapRow(sections, 0);
		Backend.stop();
		try {
			ShadowDialog.getLatestDialog().findViewById(R.id.btnContinue).performClick();
			AirHost.idle();
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error communicating with server!"));
			assertFalse(sections.isFinishing());
			assertTrue(AirHost.events.isEmpty());
		} finally {
			Backend.start();
		}
	}

	@Test
	public void selectBoard_savesTheChosenBoard() throws Exception {
		Activity boards = open("selectBoard", "i:5");
		assertTrue(AirHost.texts(boards).contains("State Board"));
		ListView list = ((android.app.ListActivity) boards).getListView();
		View select = null;
		for (View v : boards.getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && "Select board".equalsIgnoreCase(((TextView) v).getText().toString())) select = v;
		}
		select.performClick();
		assertEquals("Please select your board!", ShadowToast.getTextOfLatestToast());
		list.setItemChecked(2, true);
		select.performClick();
		AirHost.idle();
		assertEquals("State", student(5).optString("board"));
		assertTrue(boards.isFinishing());
	}

	/** The map of the tuitions screen, once the map has zoomed in to the device's location and the clusters split. */
	private static GoogleMap map(FragmentActivity a) throws Exception {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			AirHost.idle();
		}
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("map");
		Field field = f.getClass().getDeclaredField("map");
		field.setAccessible(true);
		return (GoogleMap) field.get(f);
	}

	private static Marker markerAt(GoogleMap map, LatLng at) {
		for (Marker m : map.getMarkers()) if (m.getPosition().equals(at)) return m;
		throw new AssertionError("no marker at " + at + " in " + map.getMarkers());
	}

	@Test
	public void showTuitionsNearMe_marksTheTuitionsAndSendsAnEnquiry() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		FragmentActivity a = (FragmentActivity) open("showTuitionsNearMe", "i:5", "S5");
		GoogleMap map = map(a);
		assertEquals(Backend.store().table("teachers").size(), map.getMarkers().size());
		assertTrue(map.isMyLocationEnabled());
		map.performMarkerClick(markerAt(map, new LatLng(17.4375, 78.4482))); // Lakshmi Maths Tuitions
		AirHost.idle();
		List<String> texts = AirHost.texts(a);
		assertTrue(texts.toString(), texts.contains("Lakshmi Maths Tuitions"));
		assertTrue(texts.toString(), texts.contains("Plot 12, Ameerpet, Hyderabad"));
		a.findViewById(R.id.btnWantToPurchase).performClick();
		AirHost.idle();
		((EditText) a.findViewById(R.id.editMessage)).setText("Class 6 Maths");
		a.findViewById(R.id.btnSendEnquiry).performClick();
		AirHost.idle();
		JSONObject lead = Backend.store().find("leads", "direct_teacher_id", 12, "message", "Class 6 Maths");
		assertTrue(Backend.store().table("leads").toString(), lead != null);
		assertEquals("9800000005", lead.optString("phonenumber"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("We will contact you shortly."));
		assertTrue(AirHost.sentSecurely("get_tutorslist.php", "get_tutordetails.php", "send_purchaserequest.php"));
	}

	@Test
	public void tuitionsWithoutLocationPermissionAndAnEmptyEnquiry() throws Exception {
		// location not allowed: the map still shows the tuitions, without the own location
		FragmentActivity a = (FragmentActivity) open("showTuitionsNearMe", "i:5", "S5");
		GoogleMap map = map(a);
		assertFalse(map.isMyLocationEnabled());
		assertEquals(Backend.store().table("teachers").size(), map.getMarkers().size());
		map.performMarkerClick(markerAt(map, new LatLng(17.4375, 78.4482)));
		AirHost.idle();
		a.findViewById(R.id.btnWantToPurchase).performClick();
		AirHost.idle();
		int leads = Backend.store().table("leads").size();
		a.findViewById(R.id.btnSendEnquiry).performClick();
		AirHost.idle();
		assertEquals("Please enter CLASS and SUBJECTs for which you want tuition.", ShadowToast.getTextOfLatestToast());
		assertEquals(leads, Backend.store().table("leads").size());
	}

	@Test
	public void stateAndCityPickersListTheCitysSchools() throws Exception {
		// as the exam schedule opens it when the school information is incomplete
		Activity states = Robolectric.buildActivity(StatesActivity.class).setup().get();
		assertTrue(AirHost.texts(states).containsAll(Arrays.asList("T", "Telangana")));
		tapText(states, "Telangana");
		Activity cities = AirHost.next(states);
		tapText(cities, "Hyderabad");
		Activity schools = AirHost.next(cities);
		List<String> texts = AirHost.texts(schools);
		assertTrue(texts.toString(), texts.contains("Hyderabad (Telangana)"));
		for (JSONObject school : Backend.store().filter("schools", "city_id", 1)) {
			assertTrue(texts.toString(), texts.contains(school.optString("school_name")));
		}
		tapRow(schools, 1); // a school's row, below its letter
		assertFalse(schools.isFinishing());
	}

	private static void tapText(Activity a, String text) {
		ListView list = ((android.app.ListActivity) a).getListView();
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			View row = list.getAdapter().getView(p, null, list);
			if (text.equals(((TextView) row).getText().toString())) {
				list.performItemClick(row, p, p);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}
}
