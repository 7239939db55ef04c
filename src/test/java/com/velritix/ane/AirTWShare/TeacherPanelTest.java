package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.velritix.ane.AirHost;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.SugarMaths.LeadsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMContactusActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMPointsHistoryActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMTeacherMapActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMTeacherPanelExActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SelectStudentsActivity;
import com.velritix.ane.AirTWShare.util.Utils;

import backend.Backend;
import backend.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher panel (job showTeacherPanel) and the main screens of its three tabs. */
@RunWith(RobolectricTestRunner.class)
public class TeacherPanelTest {

	FREContext context;

	@Before
	public void setUp() throws Exception {
		context = AirHost.start("AirTWShare");
		Backend.reset();
	}

	/** The panel as AIR opens it: teacher id, teacher and student alphanumeric ids, linkage. */
	FragmentActivity panel(String teacherId, String linkage) throws Exception {
		AirHost.call(context, "showTeacherPanel", AirHost.arg(teacherId), AirHost.arg("T" + teacherId), AirHost.arg("S5"), AirHost.arg(linkage));
		return (FragmentActivity) AirHost.next(context.getActivity());
	}

	/** Taps a view (its android:onClick or listener) and lets the backend answer. */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AirHost.idle();
	}

	/** Closes the screen's first-time help popup with its OK button. */
	static void closeHelp(FragmentActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof HelpPopupDialog) f.getView().findViewById(R.id.btnOk).performClick();
		}
		AirHost.idle();
	}

	/** Robolectric's TabHost keeps the placeholder tab that the screens clear, so the tab is chosen by its tag. */
	static void showTab(Activity a, String tag) {
		((FragmentTabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		AirHost.idle();
	}

	static void dialogButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		AirHost.idle();
	}

	static JSONObject teacher(String id) {
		return Backend.store().find("teachers", "id", id);
	}

	@Test
	public void showTeacherPanel_opensPanelWithNewLeadsCountOfTheTeachersCity() throws Exception {
		Backend.store().insert("leads", Store.obj("city_id", 1, "location", "Begumpet, Hyderabad", "time", "2024-07-13 08:00",
				"leadcredits", 1, "direct_teacher_id", 0, "accepted_by", 0));
		FragmentActivity panel = panel("12", "teacher_panel");

		assertEquals("Teacher Panel (12)", panel.getTitle().toString());
		List<String> texts = AirHost.texts(panel);
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("TUITION LEADS", "STUDENTS", "STUDENT PRACTICE", "VIEW CONTENT", "MORE", "UPGRADE")));
		// leads 1 and the one above are open in Hyderabad; lead 2 is taken, 3 is direct, 4 in another city
		assertEquals("2", ((TextView) panel.findViewById(R.id.textNewLeadsCount)).getText().toString());
	}

	@Test
	public void viewTutors_mapHoldsTheTutorsAndOffersTheTeachersOwnProfile() throws Exception {
		FragmentActivity panel = panel("12", "teacher_panel");
		button(panel, "VIEW TUTORS").performClick();
		AirHost.idle();
		Activity map = AirHost.next(panel);
		assertTrue(map instanceof com.velritix.ane.AirTWShare.SugarMaths.SMViewTutorsMapActivity);
		assertTrue(map.findViewById(R.id.btnViewYourProfile).isShown()); // teacher 12 is among the tutors of the backend
		click(map, R.id.btnViewYourProfile); // the own marker's info
		assertTrue(AirHost.texts(map).toString(), AirHost.texts(map).containsAll(java.util.Arrays.asList("Lakshmi Maths Tuitions", "Improve your profile")));

		Backend.store().find("teachers", "id", 12).remove("latitude"); // no location: not on the map
		panel = panel("12", "teacher_panel");
		button(panel, "VIEW TUTORS").performClick();
		AirHost.idle();
		assertFalse(AirHost.next(panel).findViewById(R.id.btnViewYourProfile).isShown());
	}

	@Test
	public void studentsTab_manageStudentsListsTheStudentsOfEachClass() throws Exception {
		FragmentActivity panel = panel("12", "teacher_panel");
		click(panel, R.id.btnStudents);
		closeHelp(panel);
		assertTrue(AirHost.texts(panel).contains("MANAGE STUDENTS"));

		click(panel, R.id.btnManageStudents);
		FragmentActivity manage = (FragmentActivity) AirHost.next(panel);
		closeHelp(manage);
		showTab(manage, "Class 6");
		List<String> texts = AirHost.texts(manage);
		assertTrue(texts.toString(), texts.contains("Aarav Reddy") && texts.contains("Diya Sharma"));
		assertFalse(texts.contains("Kabir Rao")); // class 7
		android.view.Menu menu = shadowOf(manage).getOptionsMenu(); // no menu item without a handler
		for (int i = 0; i < menu.size(); i++) assertTrue(menu.getItem(i).getTitle().toString(), manage.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.getItem(i)));

		java.util.ArrayList<android.view.View> name = new java.util.ArrayList<>(); // a student's details: Edit, a new phone, Save
		manage.getWindow().getDecorView().findViewsWithText(name, "Aarav Reddy", android.view.View.FIND_VIEWS_WITH_TEXT);
		name.get(0).performClick();
		Activity details = AirHost.next(manage);
		click(details, R.id.btnEdit);
		((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.editPhone)).setText("9800000055");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		JSONObject aarav = Backend.store().find("students", "id", 5);
		assertEquals("9800000055 6 CBSE", aarav.optString("phone") + " " + aarav.optString("class") + " " + aarav.optString("board"));
		assertTrue(AirHost.texts(details).contains("9800000055"));

		// an expired student's renewal costs what the renewal takes: the teacher's subscription points
		showTab(manage, "Class 8");
		click(manage, R.id.rbExpired);
		manage.findViewById(R.id.btnRenew).performClick(); // Rohan Das, the class's one student
		assertEquals("You have 30 points.\n\nRenewing Rohan Das's subscription will deduct 10 POINTS.\n\nContinue?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(20, teacher("12").getInt("points_balance"));
		showTab(manage, "Class 7"); // a new student, not verified yet, is listed with Verify
		java.util.ArrayList<android.view.View> verify = new java.util.ArrayList<>();
		manage.getWindow().getDecorView().findViewsWithText(verify, "Verify", android.view.View.FIND_VIEWS_WITH_TEXT);
		verify.get(0).performClick(); // Meera Iyer's
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Backend.store().find("students", "id", 8).optBoolean("verified"));

		// assigning Sugar Science lists the science chapters of the class
		click(panel, R.id.btnAssignTasks);
		FragmentActivity assign = (FragmentActivity) AirHost.next(panel);
		closeHelp(assign);
		showTab(assign, "Class 6");
		click(assign, R.id.btnAssignTask); // Aarav Reddy's
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Sugar Science
		texts = AirHost.texts(AirHost.next(assign));
		assertTrue(texts.toString(), texts.contains("Fibre to Fabric"));
		assertTrue(AirHost.sentSecurely("get_subject_chapterslist.php"));
	}

	@Test
	public void addStudent_checksTheFormThenAddsTheStudentForPoints() throws Exception {
		FragmentActivity panel = panel("12", "teacher_panel");
		click(panel, R.id.btnStudents);
		click(panel, R.id.btnAddStudents);
		FragmentActivity add = (FragmentActivity) AirHost.next(panel);
		closeHelp(add);
		EditText name = add.findViewById(R.id.editName), phone = add.findViewById(R.id.editPhoneNumber);

		click(add, R.id.btnAddStudent);
		assertEquals("Please enter name or pick a contact from contact list!", ShadowToast.getTextOfLatestToast());
		name.setText("Nikhil Das");
		click(add, R.id.btnAddStudent);
		assertEquals("Please enter a valid mobile number or select a contact from contact list!", ShadowToast.getTextOfLatestToast());
		phone.setText("12345");
		click(add, R.id.btnAddStudent);
		assertEquals("Please select CLASS for this student!", ShadowToast.getTextOfLatestToast());
		((Spinner) add.findViewById(R.id.spinnerClass)).setSelection(8); // Class 6
		((Spinner) add.findViewById(R.id.spinnerBoard)).setSelection(1); // CBSE

		click(add, R.id.btnAddStudent);
		dialogButton(DialogInterface.BUTTON_POSITIVE); // confirm "Add Student"
		assertEquals("Last Result:\nEnter the student's name and a valid phone number.", ((TextView) add.findViewById(R.id.tvStatus)).getText().toString());
		assertEquals(null, Backend.store().find("students", "name", "Nikhil Das"));

		phone.setText("9811122233");
		click(add, R.id.btnAddStudent);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		JSONObject st = Backend.store().find("students", "name", "Nikhil Das");
		assertEquals(12, st.getInt("teacher_id"));
		assertEquals("6", st.getString("class"));
		assertEquals(20, teacher("12").getInt("points_balance")); // 30 - 10 for the subscription
		assertTrue(((TextView) add.findViewById(R.id.tvStatus)).getText().toString().startsWith("Student added successfully!"));
	}

	@Test
	public void addStudent_withTooFewPointsOffersToBuyPoints() throws Exception {
		FragmentActivity panel = panel("14", "teacher_panel"); // 5 points, a student costs 10
		click(panel, R.id.btnStudents);
		click(panel, R.id.btnAddStudents);
		FragmentActivity add = (FragmentActivity) AirHost.next(panel);
		closeHelp(add);
		((EditText) add.findViewById(R.id.editName)).setText("Nikhil Das");
		((EditText) add.findViewById(R.id.editPhoneNumber)).setText("9811122233");
		((Spinner) add.findViewById(R.id.spinnerClass)).setSelection(8);
		((Spinner) add.findViewById(R.id.spinnerBoard)).setSelection(1);
		click(add, R.id.btnAddStudent);
		dialogButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals("Buy POINTS!", ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://www.learnapp.example/buypoints.php?id=T14", shadowOf(add).getNextStartedActivity().getDataString());
		assertEquals(null, Backend.store().find("students", "name", "Nikhil Das"));
		assertEquals(5, teacher("14").getInt("points_balance"));
	}

	@Test
	public void leads_listsOpenLeadsAndAcceptingLeadsToUpgradeWhileUnpaid() throws Exception {
		FragmentActivity panel = panel("12", "teacher_panel");
		click(panel, R.id.btnTuitionLeads);
		FragmentActivity leads = (FragmentActivity) AirHost.next(panel);
		assertTrue(leads instanceof LeadsActivity);
		closeHelp(leads);
		showTab(leads, "tab_all_leads");
		ListView list = leads.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount()); // leads 2 (accepted by the teacher) and 1 of Hyderabad
		android.view.View open = list.getAdapter().getView(1, null, list);
		assertEquals("Ameerpet, Hyderabad", ((TextView) open.findViewById(R.id.textAddress)).getText().toString());
		open.findViewById(R.id.btnAction).performClick();
		AirHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Upgrade!", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://www.tutorportal.example/pricing-tutor.php?id=T12", shadowOf(leads).getNextStartedActivity().getDataString());
		assertEquals(0, Backend.store().find("leads", "id", 1).getInt("accepted_by"));
	}

	@Test
	public void pointsHistory_showsBalanceAndPointsUsedButNoPurchases() throws Exception {
		FragmentActivity panel = panel("12", "teacher_panel");
		click(panel, R.id.btnStudents);
		click(panel, R.id.btnPointsHistory);
		FragmentActivity points = (FragmentActivity) AirHost.next(panel);
		assertTrue(points instanceof SMPointsHistoryActivity);
		assertEquals("30 Points", ((TextView) points.findViewById(R.id.tvPointsBalance)).getText().toString());
		showTab(points, "tab_used");
		assertTrue(AirHost.texts(points).toString(), AirHost.texts(points).contains("Aarav Reddy"));
	}

	@Test
	public void sendMessageToStudents_needsATextAndRemindsTheChosenStudents() throws Exception {
		FragmentActivity panel = panel("12", "teacher_panel");
		click(panel, R.id.btnStudents);
		click(panel, R.id.btnSendMessageToStudents);
		FragmentActivity compose = (FragmentActivity) AirHost.next(panel);
		closeHelp(compose);
		click(compose, R.id.btnSend);
		assertEquals("Enter a message to send!", ShadowToast.getTextOfLatestToast());

		((EditText) compose.findViewById(R.id.editMessage)).setText("Test on fractions tomorrow");
		click(compose, R.id.btnSend);
		Activity select = AirHost.next(compose);
		assertTrue(select instanceof SelectStudentsActivity);
		ListView list = select.findViewById(android.R.id.list);
		list.getChildAt(0).findViewById(R.id.tvStudentName).performClick(); // Aarav Reddy, by name
		// the ticked row, scrolled away and shown again for the next student, shows that student unticked
		View row = list.getAdapter().getView(1, list.getChildAt(0), list);
		assertFalse(((CheckedTextView) row.findViewById(R.id.tvStudentName)).isChecked());
		click(select, R.id.btnSend);
		List<JSONObject> sent = Backend.store().filter("notifications", "notification", "Test on fractions tomorrow");
		assertEquals(1, sent.size());
		assertEquals(5, sent.get(0).getInt("stud_id"));
	}

	@Test
	public void moreTab_contactUsSendsTheTeachersMessage() throws Exception {
		FragmentActivity panel = panel("12", "teacher_panel");
		click(panel, R.id.btnMore);
		closeHelp(panel);
		assertTrue(AirHost.texts(panel).contains("TEACHER ID : 12"));
		Activity contact = moreItem(panel, R.id.btnHelpContactUs);
		assertTrue(contact instanceof SMContactusActivity);
		closeHelp((FragmentActivity) contact);

		android.widget.Button send = button(contact, "Send");
		send.performClick();
		AirHost.idle();
		assertEquals("Type your message to send.", ShadowToast.getTextOfLatestToast());
		((EditText) ((android.view.ViewGroup) send.getParent()).getChildAt(1)).setText("Please call me about the leads");
		send.performClick();
		AirHost.idle();
		JSONObject msg = Backend.store().find("support_messages", "message", "Please call me about the leads");
		assertEquals(12, msg.getInt("teacher_id"));
		assertEquals("Thank You!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void moreTab_yourLocationSavesTheTuitionCenter() throws Exception {
		FragmentActivity panel = panel("12", "teacher_panel");
		click(panel, R.id.btnMore);
		closeHelp(panel);
		Activity map = moreItem(panel, R.id.btnEditLocation);
		assertTrue(map instanceof SMTeacherMapActivity);
		button(map, "Save Location").performClick();
		AirHost.idle();
		assertEquals("Tuition center location saved.", ShadowToast.getTextOfLatestToast());
		assertEquals(17.385, teacher("12").getDouble("latitude"), 1e-6); // where the map stands: the city of the teacher config
	}

	@Test
	public void moreTab_referAppSharesTheTeachersMessageOnWhatsappOnlyWhenInstalled() throws Exception {
		FragmentActivity panel = panel("12", "teacher_panel");
		click(panel, R.id.btnMore);
		closeHelp(panel);
		Activity refer = moreItem(panel, R.id.btnReferApp);
		button(refer, "WhatsApp").performClick();
		AirHost.idle();
		assertEquals("Whats App is not installed! Install Whats App and try again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		android.content.pm.PackageInfo whatsapp = new android.content.pm.PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(refer.getPackageManager()).installPackage(whatsapp);
		button(refer, "WhatsApp").performClick();
		AirHost.idle();
		android.content.Intent share = shadowOf(refer).getNextStartedActivity();
		assertEquals("com.whatsapp", share.getPackage());
		assertEquals("Lakshmi Maths Tuitions recommends the Sugar Maths tutor app: https://play.google.com/store/apps/details?id=com.sugarscience.android",
				share.getStringExtra(android.content.Intent.EXTRA_TEXT));
	}

	/** Taps the cell of the more grid that stands for the given button id and returns the screen it opened. */
	static Activity moreItem(FragmentActivity panel, int buttonId) throws Exception {
		GridView grid = panel.findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			android.view.View cell = grid.getAdapter().getView(i, null, grid);
			if (cell.getId() == buttonId) {
				grid.performItemClick(cell, i, grid.getAdapter().getItemId(i));
				AirHost.idle();
				return AirHost.next(panel);
			}
		}
		throw new AssertionError("no such cell");
	}

	static android.widget.Button button(Activity a, String label) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_TEXT);
		for (android.view.View v : found) if (v instanceof android.widget.Button) return (android.widget.Button) v;
		throw new AssertionError("no button " + label);
	}

	@Test
	public void viewContent_handsTheStudentOverToTheAppAndCloses() throws Exception {
		FragmentActivity panel = panel("12", "teacher_panel");
		click(panel, R.id.btnViewContent);
		closeHelp(panel);
		assertTrue(AirHost.events.contains("TEACHER_PRACTICE: S5"));
		assertTrue(panel.isFinishing());
	}

	@Test
	public void panelRecreated_keepsItsTitleAndHelpPopupAndOpensViewTutors() throws Exception {
		AirHost.call(context, "showTeacherPanel", AirHost.arg("12"), AirHost.arg("T12"), AirHost.arg("S5"), AirHost.arg("teacher_panel"));
		org.robolectric.android.controller.ActivityController<SMTeacherPanelExActivity> rotated = org.robolectric.Robolectric
				.buildActivity(SMTeacherPanelExActivity.class, shadowOf(context.getActivity()).getNextStartedActivity()).setup();
		AirHost.idle();
		click(rotated.get(), R.id.btnViewContent); // the first-time help pops up
		rotated.recreate(); // the device turns: the config stays loaded, the panel is built anew from its saved state
		AirHost.idle();
		FragmentActivity panel = rotated.get();
		assertEquals("Teacher Panel (12)", panel.getTitle().toString());
		HelpPopupDialog help = (HelpPopupDialog) panel.getSupportFragmentManager().findFragmentByTag("teacher_panel_view_content");
		assertTrue(((TextView) help.getView().findViewById(R.id.textMessage)).getText().toString().contains("amazing math"));
		closeHelp(panel);
		assertFalse(Utils.isFirstTime(panel, "teacher_panel_view_content"));
		button(panel, "VIEW TUTORS").performClick();
		AirHost.idle();
		assertTrue(AirHost.next(panel) instanceof com.velritix.ane.AirTWShare.SugarMaths.SMViewTutorsMapActivity);
	}
}
