package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.adobe.fre.FREContext;
import com.velritix.ane.AirHost;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Toppers and rankings: class, topic, section, funzone and weekly olympiad toppers, the olympiad student info. */
@RunWith(RobolectricTestRunner.class)
public class ToppersTest {

	private FREContext c;

	@Before
	public void setUp() throws Exception {
		c = AirHost.start("AirTWShare");
		Backend.reset();
		student(6).put("gender", ""); // Diya Sharma's gender was never recorded: her rows are drawn all the same
	}

	private Activity open(String key, String... args) throws Exception {
		com.adobe.fre.FREObject[] a = new com.adobe.fre.FREObject[args.length];
		for (int i = 0; i < args.length; i++) a[i] = AirHost.arg(args[i]);
		AirHost.call(c, key, a);
		return AirHost.next(c.getActivity());
	}

	/** The shown view whose text is the given label. */
	private static View labelled(Activity a, String label) {
		for (View v : a.getWindow().getDecorView().getTouchables()) {
			if (v instanceof android.widget.TextView && label.equals(((android.widget.TextView) v).getText().toString())) return v;
		}
		throw new AssertionError("no " + label + " on " + a);
	}

	private static JSONObject student(int id) {
		return Backend.store().find("students", "id", id);
	}

	/** Types into the latest SingleEditDialog and presses its positive button. */
	private static void editDialog(FragmentActivity a, String text) {
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("EDIT_NAME_DIALOG");
		Dialog d = f.getDialog();
		((EditText) d.findViewById(R.id.editPublisherName)).setText(text);
		((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AirHost.idle();
	}

	@Test
	public void showToppers_listsClassToppersAndOpensATopperDetails() throws Exception {
		Activity a = open("showToppers", "i:5", "national");
		List<String> texts = AirHost.texts(a);
		assertTrue(texts.toString(), texts.contains("Diya Sharma"));
		assertTrue(texts.toString(), texts.contains("Your rank is 2 out of 5"));
		assertTrue(AirHost.sentSecurely("gettoppers.php"));
		assertFalse(texts.toString(), texts.contains("Name") || texts.contains("School")); // no edit buttons on these rows
		ListView list = ((android.app.ListActivity) a).getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity details = AirHost.next(a);
		List<String> dt = AirHost.texts(details);
		assertTrue(dt.toString(), dt.contains("School: Sunrise High School"));
		assertTrue(dt.toString(), dt.contains("Knowing Our Numbers - Practice"));
	}

	@Test
	public void showTopicToppers_listsTheTopicsToppers() throws Exception {
		Activity a = open("showTopicToppers", "i:5", "i:1", "national");
		List<String> texts = AirHost.texts(a);
		assertTrue(texts.toString(), texts.contains("Arjun Varma"));
		assertTrue(texts.toString(), texts.contains("Your rank is 3 out of 5"));
		assertFalse(texts.toString(), texts.contains("Name") || texts.contains("School"));
		assertEquals("1", Backend.requests().get(Backend.requests().size() - 1).params.get("topic_id"));
		texts = AirHost.texts(open("showTopicToppers", "i:5", "i:1", "state")); // the student's state, Telangana
		assertTrue(texts.toString(), texts.contains("Your rank is 3 out of 4") && !texts.contains("Pooja Naidu"));
	}

	@Test
	public void showSectionToppers_invitesThroughWhatsapp() throws Exception {
		PackageInfo wa = new PackageInfo();
		wa.packageName = "com.whatsapp";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wa);
		Activity a = open("showSectionToppers", "i:5");
		a.findViewById(R.id.btnInvite).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals("com.whatsapp", share.getPackage());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("beat your friend's score"));
	}

	@Test
	public void showFunzoneToppers_listsGameToppersAndRenamesTheStudent() throws Exception {
		student(5).put("cert_name", ""); // no certificate name yet: the own row asks for one
		FragmentActivity a = (FragmentActivity) open("showFunzoneToppers", "i:5", "1");
		List<String> texts = AirHost.texts(a);
		assertTrue(texts.toString(), texts.contains("Diya Sharma"));
		assertTrue(texts.toString(), texts.contains("2100"));
		assertTrue(texts.toString(), texts.contains("Your rank is 2 out of 2"));
		assertTrue(texts.toString(), texts.contains("DAILY TOPPERS")); // the tab's title
		ListView daily = (ListView) a.findViewById(android.R.id.list); // the user scrolls down to the own row
		daily.setSelection(1);
		AirHost.idle();
		assertTrue(texts.toString(), texts.contains("Your rank is 3 out of 3")); // weekly: Sneha Kumar's score is older
		View ownEdit = null;
		for (View v : a.getWindow().getDecorView().getTouchables()) {
			if (v.getId() == R.id.btnEditName && v.isShown()) ownEdit = v;
		}
		assertNotNull("own row offers Edit name", ownEdit);
		ownEdit.performClick();
		AirHost.idle();
		editDialog(a, "Aarav R");
		assertEquals("Aarav R", student(5).optString("cert_name"));
		assertTrue(AirHost.texts(a).contains("Aarav R"));
	}

	@Test
	public void showWeeklyOlympiadToppers_listsContestToppersAndRenamesTheStudent() throws Exception {
		FragmentActivity a = (FragmentActivity) open("showWeeklyOlympiadToppers", "i:5", "1");
		List<String> texts = AirHost.texts(a);
		assertTrue(texts.toString(), texts.contains("Diya Sharma"));
		assertTrue(texts.toString(), texts.contains("Your rank is 2 out of 3"));
		labelled(a, "Edit name").performClick();
		AirHost.idle();
		editDialog(a, "Aarav Reddy K");
		assertEquals("Aarav Reddy K", student(5).optString("cert_name"));
	}

	@Test
	public void showOlympiadStudentInfo_savesTheCertificateInfoAndTellsAir() throws Exception {
		Activity a = open("showOlympiadStudentInfo", "i:5");
		((EditText) a.findViewById(R.id.editName)).setText("Aarav Reddy");
		((Spinner) a.findViewById(R.id.spinnerClass)).setSelection(8); // Class 6
		((EditText) a.findViewById(R.id.editSchool)).setText("Little Flower School");
		labelled(a, "Proceed").performClick();
		AirHost.idle();
		JSONObject st = student(5);
		assertEquals("Aarav Reddy", st.optString("cert_name"));
		assertEquals("Little Flower School", st.optString("school"));
		assertTrue(AirHost.events.toString(), AirHost.events.contains("ON_OLYMPIAD_STUDENT_INFO: Aarav Reddy-$-6-$-Little Flower School"));
		assertEquals("com.velritix.ane.AirTWShare.SugarMaths.SMBoardsActivity",
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void studentInfoRequiresNameClassAndSchool() throws Exception {
		Activity a = open("showOlympiadStudentInfo", "i:5");
		View proceed = labelled(a, "Proceed");
		proceed.performClick();
		assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.editName)).setText("Aarav");
		proceed.performClick();
		assertEquals("Please select your class.", ShadowToast.getTextOfLatestToast());
		((Spinner) a.findViewById(R.id.spinnerClass)).setSelection(3);
		proceed.performClick();
		assertEquals("Please enter your school name.", ShadowToast.getTextOfLatestToast());
		AirHost.idle();
		assertTrue(Backend.requests().isEmpty());
		assertTrue(AirHost.events.isEmpty());
	}

	@Test
	public void toppersFilterByStateAndFailedAnswers() throws Exception {
		Activity a = open("showToppers", "i:5", "national");
		a.findViewById(R.id.btnCustomize).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		Spinner states = (Spinner) options.findViewById(R.id.spinnerStates);
		assertEquals("Telangana", states.getSelectedItem().toString());
		options.findViewById(R.id.btnStateToppers).performClick();
		AirHost.idle();
		assertEquals("Telangana", Backend.requests().get(Backend.requests().size() - 1).params.get("getstate"));
		List<String> texts = AirHost.texts(a);
		assertTrue(texts.toString(), texts.contains("Class Toppers (Telangana)"));
		assertTrue(texts.toString(), texts.contains("Your rank is 2 out of 4"));
		// the server can't be reached: the user is told, nothing is listed
		Backend.stop();
		try {
			Activity b = open("showTopicToppers", "i:5", "i:1", "national");
			assertEquals("Failed to get data from server!", ShadowToast.getTextOfLatestToast());
			assertEquals(0, ((android.app.ListActivity) b).getListView().getCount());
		} finally {
			Backend.start();
		}
	}
}
