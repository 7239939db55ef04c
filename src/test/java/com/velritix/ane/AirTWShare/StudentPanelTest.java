package com.velritix.ane.AirTWShare;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.adobe.fre.FREContext;
import com.velritix.ane.AirHost;
import com.velritix.ane.AirTWShare.Models.JSMChapterEx1;
import com.velritix.ane.AirTWShare.SugarMaths.SMAccountsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMAskQuestionActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMNotificationsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMPublisherHelpActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMQuestionsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMSchoolworkSubjectsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMStudentPanelActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMTuitionAssignmentsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMUnlockCodeActivity;
import com.velritix.ane.AirTWShare.util.Utils;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.velritix.ane.AirTWShare.TeacherPanelTest.click;
import static com.velritix.ane.AirTWShare.TeacherPanelTest.closeHelp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student panel (job showStudentPanel) and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class StudentPanelTest {

	FREContext context;

	@Before
	public void setUp() throws Exception {
		context = AirHost.start("AirTWShare");
		Backend.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() {
		System.clearProperty("device.lat");
		System.clearProperty("device.lng");
	}

	/** Calls showStudentPanel as AIR does: id, alphanumeric id, class, linkage, has school info, new student, name. */
	void call(String linkage) {
		try {
			AirHost.call(context, "showStudentPanel", AirHost.arg("i:5"), AirHost.arg("S5"), AirHost.arg("6"), AirHost.arg(linkage),
					AirHost.arg("yes"), AirHost.arg("b:false"), AirHost.arg("Aarav Reddy"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	FragmentActivity panel(String linkage) throws Exception {
		call(linkage);
		return (FragmentActivity) AirHost.next(context.getActivity());
	}

	static JSONObject student5() {
		return Backend.store().find("students", "id", 5);
	}

	@Test
	public void showStudentPanel_opensPanelWithTheStudentsConfig() throws Exception {
		FragmentActivity panel = panel("student_panel");

		assertTrue(panel instanceof SMStudentPanelActivity);
		assertEquals("5-C6 (Aarav Reddy)", panel.getTitle().toString());
		List<String> texts = AirHost.texts(panel);
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("SCHOOL WORK", "DOUBTS", "ACCOUNTS", "CONTACT US")));
		// no chat requested yet and the support call is offered (app_config of the seed); version 1.0 < latest 3.2.1
		assertTrue(panel.findViewById(R.id.chatLayout).isShown());
		assertTrue(panel.findViewById(R.id.layoutCallNow).isShown());
		assertTrue(panel.findViewById(R.id.btnUpdateApp).isShown());
	}

	@Test
	public void offline_thePanelOffersRetryAndLoadsOnceConnected() throws Exception {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		FragmentActivity panel = panel("student_panel");
		assertEquals("NO INTERNET!\nPlease check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(panel.findViewById(R.id.btnRetry).isShown());
		assertFalse(panel.findViewById(R.id.btnDoubts).isShown());

		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		click(panel, R.id.btnRetry);
		assertFalse(panel.findViewById(R.id.btnRetry).isShown());
		assertTrue(panel.findViewById(R.id.btnDoubts).isShown());
	}

	@Test
	public void location_theDeviceFixIsStoredOnlyWithThePermission() throws Exception {
		System.setProperty("device.lat", "17.4401");
		System.setProperty("device.lng", "78.3489");
		panel("student_panel");
		assertEquals(17.4401, student5().getDouble("latitude"), 1e-6);
		assertEquals(78.3489, student5().getDouble("longitude"), 1e-6);

		Backend.reset();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		FragmentActivity panel = panel("student_panel");
		assertTrue(shadowOf(panel).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
		assertFalse(student5().has("latitude"));
	}

	@Test
	public void messageAndChat_needATextAndReachSupport() throws Exception {
		FragmentActivity panel = panel("student_panel");
		click(panel, R.id.btnSendMsg);
		assertEquals("Type your message to send.", ShadowToast.getTextOfLatestToast());
		((EditText) panel.findViewById(R.id.editMessage)).setText("The app does not open my class");
		click(panel, R.id.btnSendMsg);
		assertEquals("Thank You!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(5, Backend.store().find("support_messages", "message", "The app does not open my class").getInt("stud_id"));

		click(panel, R.id.btnRequestChat);
		assertEquals(1, Backend.store().count("support_messages", "stud_id", 5, "type", "chat"));
		panel.getSupportFragmentManager().findFragmentByTag("CHAT_REQUEST").getView().findViewById(R.id.ivclose).performClick();
		AirHost.idle();
		assertFalse(panel.findViewById(R.id.chatLayout).isShown());
	}

	@Test
	public void doubts_listsTheStudentsQuestionsAndAsksANewOne() throws Exception {
		FragmentActivity panel = panel("student_panel");
		click(panel, R.id.btnDoubts);
		Activity doubts = AirHost.next(panel);
		assertTrue(doubts instanceof SMQuestionsActivity);
		assertTrue(AirHost.texts(doubts).contains("How do I find the LCM of 12 and 18?"));
		assertTrue(AirHost.sentSecurely("get_studentdoubts.php"));

		TeacherPanelTest.button(doubts, "New question").performClick();
		Activity ask = AirHost.next(doubts);
		assertTrue(ask instanceof SMAskQuestionActivity);
		TeacherPanelTest.button(ask, "Submit").performClick();
		assertEquals("Please enter your question.", ShadowToast.getTextOfLatestToast());
		((EditText) ask.findViewById(R.id.editMessage)).setText("What is a prime number?");
		TeacherPanelTest.button(ask, "Submit").performClick();
		AirHost.idle();
		assertEquals(5, Backend.store().find("doubts", "questiontext", "What is a prime number?").getInt("stud_id"));
		assertEquals("\nThank you!\nWe will respond with an answer shortly!\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void askQuestion_keepsTheTextOfANonEnglishQuestion() throws Exception {
		FragmentActivity panel = panel("student_panel");
		click(panel, R.id.btnDoubts);
		Activity doubts = AirHost.next(panel);
		TeacherPanelTest.button(doubts, "New question").performClick();
		Activity ask = AirHost.next(doubts);
		((EditText) ask.findViewById(R.id.editMessage)).setText("अभाज्य संख्या क्या है?");
		TeacherPanelTest.button(ask, "Submit").performClick();
		AirHost.idle();
		assertEquals(5, Backend.store().find("doubts", "questiontext", "अभाज्य संख्या क्या है?").getInt("stud_id"));
	}

	@Test
	public void schoolwork_showsTheSubjectsOfTheStudentsClass() throws Exception {
		FragmentActivity panel = panel("student_panel");
		click(panel, R.id.btnSchoolWork);
		FragmentActivity subjects = (FragmentActivity) AirHost.next(panel);
		assertTrue(subjects instanceof SMSchoolworkSubjectsActivity);
		closeHelp(subjects);
		List<String> texts = AirHost.texts(subjects);
		// each subject with the number of chapters of class 6 and the book chosen for it
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Maths (4)", "Science (3)", "NCERT")));

		// a chapter done in school opens its own syllabus chapter's content (Food: chapter 5)
		FamilyTest.tapRow(subjects, "Science (3)");
		Activity science = AirHost.next(subjects);
		click(science, R.id.btnManageContent);
		assertEquals(5, ((JSMChapterEx1) AirHost.next(science).getIntent().getParcelableExtra("chapter")).chapter_id);
		assertTrue(AirHost.sentSecurely("get_expert_chaptersdata.php"));
		// a subject with no book yet offers the book picker
		FamilyTest.tapRow(subjects, "English (2)");
		Activity english = AirHost.next(subjects);
		assertTrue(english.findViewById(R.id.btnEmptyAddChapters).isShown());
		click(english, R.id.btnEmptyAddChapters);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AirHost.idle();
		assertEquals(SMPublisherHelpActivity.class.getName(), shadowOf(english).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notifications_listsTheVisibleOnesAndHidesOne() throws Exception {
		FragmentActivity panel = panel("student_panel");
		shadowOf(panel).clickMenuItem(R.id.menu_notifications);
		AirHost.idle();
		Activity notes = AirHost.next(panel);
		assertTrue(notes instanceof SMNotificationsActivity);
		List<String> texts = AirHost.texts(notes);
		assertTrue(texts.toString(), texts.contains("Weekly Olympiad results are out!"));
		assertFalse(texts.contains("Quarterly exam schedule added.")); // another student's

		TeacherPanelTest.button(notes, "Hide").performClick();
		AirHost.idle();
		assertEquals(1, Backend.store().count("notifications", "stud_id", 5, "hidden", true));
	}

	@Test
	public void accounts_listsTheAccountsOfThePhone() throws Exception {
		FragmentActivity panel = panel("student_panel");
		click(panel, R.id.btnAccounts);
		Activity accounts = AirHost.next(panel);
		assertTrue(accounts instanceof SMAccountsActivity);
		assertTrue(AirHost.texts(accounts).contains("Aarav Reddy"));

		click(accounts, R.id.btnAddAccount); // a sibling's account on the same phone
		android.app.AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.editName)).setText("Ira Reddy");
		((android.widget.Spinner) add.findViewById(R.id.spinnerClass)).setSelection(6); // Class 4
		add.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AirHost.idle();
		assertEquals("4", Backend.store().find("students", "name", "Ira Reddy").optString("class"));
		assertTrue(AirHost.texts(accounts).contains("Ira Reddy"));
	}

	@Test
	public void childLock_theFamilysCodeLocksAndOnlyTheSameCodeUnlocks() throws Exception {
		FragmentActivity panel = panel("student_panel");
		click(panel, R.id.childLockToggleContainer);
		Activity setCode = AirHost.next(panel);
		assertTrue(setCode instanceof SMUnlockCodeActivity);
		((EditText) setCode.findViewById(R.id.editCode)).setText("4321");
		click(setCode, R.id.btnSet);
		returnResult(panel, setCode);
		assertEquals("4321", Utils.getUnlockCode(panel));
		assertTrue(Utils.isInLockMode(panel));
		assertTrue(AirHost.events.contains("BEGIN_LOCKING_MODE: true"));

		click(panel, R.id.childLockToggleContainer);
		Activity unlock = AirHost.next(panel);
		((EditText) unlock.findViewById(R.id.editCode)).setText("1234");
		click(unlock, R.id.btnSet);
		assertFalse(unlock.isFinishing());
		assertEquals("Incorrect unlock code!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) unlock.findViewById(R.id.editCode)).setText("4321");
		click(unlock, R.id.btnSet);
		returnResult(panel, unlock);
		assertFalse(Utils.isInLockMode(panel));
		assertTrue(AirHost.events.contains("END_LOCKING_MODE: true"));
	}

	static void returnResult(Activity to, Activity from) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		AirHost.idle();
	}

	@Test
	public void deepLinks_assignmentsOpenTheTasksAndSchoolworkNeedsASubject() throws Exception {
		FragmentActivity panel = panel("assignments");
		Activity tasks = AirHost.next(panel);
		assertTrue(tasks instanceof SMTuitionAssignmentsActivity);
		assertTrue(AirHost.texts(tasks).toString(), AirHost.texts(tasks).contains("Knowing Our Numbers - Introduction"));

		panel = panel("schoolwork"); // no subject array passed
		assertNull(shadowOf(panel).getNextStartedActivity());
		assertEquals("Parameters required for deep linking were missing (or) not passed correctly!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void upgrade_opensPricingAndTheUnpaidAnswerKeepsThePanel() throws Exception {
		call("student_panel");
		Intent started = shadowOf(context.getActivity()).getNextStartedActivity();
		ActivityController<SMStudentPanelActivity> controller = Robolectric.buildActivity(SMStudentPanelActivity.class, started).setup();
		AirHost.idle();
		SMStudentPanelActivity panel = controller.get();
		click(panel, R.id.btnUpgrade);
		assertTrue(AirHost.events.contains("ON_PURCHASE_ATTEMPT: "));
		assertEquals("https://www.learnapp.example/pricing.php?id=5&invoke=studentpanel", shadowOf(panel).getNextStartedActivity().getDataString());

		controller.pause().resume(); // back from the pricing page
		AirHost.idle();
		assertTrue(Backend.requests().stream().anyMatch(r -> r.path.endsWith("checkpurchasestatus.php")));
		assertFalse(AirHost.events.toString(), AirHost.events.stream().anyMatch(e -> e.startsWith("ON_PURCHASED")));
		assertFalse(panel.isFinishing());
	}
}
