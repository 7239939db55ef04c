package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Spinner;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirHost;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets.EditWorksheetActivity;

import backend.Backend;
import backend.Req;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher zone and expert content: showTeacherZone and what it opens, expert sign-up, multi-line edit, invite, Sugar 3D. */
@RunWith(RobolectricTestRunner.class)
public class TeacherZoneTest {

	private FREContext c;

	@Before
	public void setUp() throws Exception {
		c = AirHost.start("AirTWShare");
		Backend.reset();
	}

	private Activity open(String key, String... args) throws Exception {
		FREObject[] a = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) a[i] = AirHost.arg(args[i]);
		AirHost.call(c, key, a);
		return AirHost.next(c.getActivity());
	}

	/** Expert 101 of the seed opens the zone. */
	private Activity zone() throws Exception {
		return open("showTeacherZone", "i:101", "T101", "6", "yes", "b:false", "Anjali Menon", "3.2.1");
	}

	private static View labelled(Activity a, String label) {
		for (View v : a.getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && label.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
		}
		throw new AssertionError("no " + label + " on " + a + ": " + AirHost.texts(a));
	}

	private static Req last(String file) {
		Req found = null;
		for (Req r : Backend.requests()) if (r.path.endsWith(file)) found = r;
		return found;
	}

	private static void installWhatsapp() {
		PackageInfo wa = new PackageInfo();
		wa.packageName = "com.whatsapp";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wa);
	}

	@Test
	public void showTeacherZone_opensTheExpertsScreensWithTheirContent() throws Exception {
		Activity z = zone();
		List<String> texts = AirHost.texts(z);
		assertTrue(texts.toString(), texts.contains("Version - 1.0"));
		assertTrue("server has 3.2.1", z.findViewById(R.id.btnUpdateApp).isShown());
		// button (or label) -> a text of the seed on the screen it opens
		String[][] opens = {
				{"ADD CONTENT", "NCERT"},                                          // the expert's subjects and books
				{"LESSON PLANS", "Lesson plan with a floor number line activity."}, // the expert's lesson plans
				{"WORKSHEETS", "Class 6"},                                         // worksheet classes
				{"EARNINGS", "Suresh Babu"},                                       // referrals
				{"SUGAR 3D", "Photosynthesis in 3D"},
				{"MY PROFILE", "M.Sc Mathematics"},
				{"STUDENT SECTION", "SCHOOL WORK"}};                               // the expert's own student row
		for (String[] o : opens) {
			labelled(z, o[0]).performClick();
			Activity screen = AirHost.next(z);
			assertTrue(o[0] + ": " + AirHost.texts(screen), AirHost.texts(screen).contains(o[1]));
		}
		labelled(z, "REWARDS").performClick(); // the rewards help: its image closes on a tap
		Activity rewards = AirHost.next(z);
		labelled(rewards, "Rewards").performClick();
		assertTrue(rewards.isFinishing());
	}

	@Test
	public void teacherZoneSavesTheExpertsProfileAndALessonPlanRequest() throws Exception {
		Activity z = zone();
		labelled(z, "MY PROFILE").performClick();
		Activity profile = AirHost.next(z);
		labelled(profile, "EDIT").performClick();
		AirHost.idle();
		((EditText) profile.findViewById(R.id.editEducation)).setText("M.Sc, B.Ed");
		labelled(profile, "Save").performClick();
		AirHost.idle();
		assertEquals("M.Sc, B.Ed", Backend.store().find("experts", "id", 101).optString("education"));
		assertTrue(AirHost.texts(profile).contains("M.Sc, B.Ed"));

		labelled(z, "LESSON PLANS").performClick();
		Activity plans = AirHost.next(z);
		labelled(plans, "Request New Lesson Plan >>").performClick();
		Activity add = AirHost.next(plans);
		View save = labelled(add, "Save changes");
		save.performClick();
		assertEquals("Please select board!", ShadowToast.getTextOfLatestToast());
		((Spinner) add.findViewById(R.id.spinnerBoard)).setSelection(1);
		((Spinner) add.findViewById(R.id.spinnerClass)).setSelection(6);
		((Spinner) add.findViewById(R.id.spinnerSubject)).setSelection(1);
		((EditText) add.findViewById(R.id.editChapterName)).setText("Knowing Our Numbers");
		save.performClick();
		assertEquals("Please type explanation!", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.editExplanation)).setText("Place value games");
		save.performClick();
		AirHost.idle();
		JSONObject plan = Backend.store().find("sm_expert_worksheets", "stud_id", 101, "chapter", "Knowing Our Numbers");
		assertEquals("lessonplan", plan.optString("kind"));
		assertEquals("6", plan.optString("class"));
		assertEquals("CBSE", plan.optString("board"));

		OrganisationsTest.clickText(plans, "Lesson plan with a floor number line activity."); // a plan's edit is saved
		Activity show = AirHost.next(plans);
		show.findViewById(R.id.editLayout).performClick();
		Intent editing = shadowOf(show).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<EditWorksheetActivity> edit = org.robolectric.Robolectric
				.buildActivity(EditWorksheetActivity.class, editing).setup();
		((EditText) edit.get().findViewById(R.id.editChapterName)).setText("Integers on a number line");
		edit.pause().resume(); // the expert glanced at another app: the typed name stays
		labelled(edit.get(), "Add images").performClick(); // saved first, then the images screen opens
		AirHost.idle();
		assertEquals("Integers on a number line", Backend.store().find("sm_expert_worksheets", "id", 3).optString("chapter"));
		assertTrue(AirHost.sentSecurely("edit_expert_worksheets.php"));
		shadowOf(edit.get()).receiveResult(shadowOf(edit.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		edit.get().onBackPressed(); // no image added, and the expert backs out: the plan shows what was saved
		shadowOf(show).receiveResult(editing, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
		assertTrue(AirHost.texts(show).contains("Integers on a number line"));
	}

	@Test
	public void profileSaveKeepsANameInUtf8AndReturnsToTheProfile() throws Exception {
		Activity z = zone();
		labelled(z, "MY PROFILE").performClick();
		Activity profile = AirHost.next(z);
		labelled(profile, "EDIT").performClick();
		AirHost.idle();
		((EditText) profile.findViewById(R.id.editName)).setText("Anjali Ménon");
		labelled(profile, "Save").performClick();
		AirHost.idle();
		assertEquals("Anjali Ménon", Backend.store().find("experts", "id", 101).optString("expertname"));
		assertEquals("MY PROFILE", profile.getTitle().toString()); // saved: back on the profile
	}

	@Test
	public void teacherHelpThanksOnlyForAQuestionTheServerGot() throws Exception {
		Activity z = zone();
		labelled(z, "TEACHER HELP").performClick();
		Activity questions = AirHost.next(z);
		labelled(questions, "New question").performClick();
		Activity ask = AirHost.next(questions);
		((EditText) ask.findViewById(R.id.editMessage)).setText("How do I teach fractions?");
		ShadowAlertDialog.reset();
		Backend.stop();
		try {
			labelled(ask, "Submit").performClick();
			AirHost.idle();
			assertEquals("Failed!", ShadowToast.getTextOfLatestToast());
			assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no thanks, only the busy dialog, dismissed
		} finally {
			Backend.start();
		}
		labelled(ask, "Submit").performClick();
		AirHost.idle();
		assertEquals(1, Backend.store().count("doubts", "stud_id", 101, "questiontext", "How do I teach fractions?"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Thank you!"));
		assertTrue(AirHost.sentSecurely("save_expertquestions.php"));
	}

	@Test
	public void teacherZoneDownloadsAWorksheetAndListsTheExpertsChaptersOfASubject() throws Exception {
		Activity z = zone();
		labelled(z, "WORKSHEETS").performClick();
		Activity ws = AirHost.next(z);
		FamilyTest.tapRow(ws, "Class 6");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		FamilyTest.tapRow(ws, "Maths");
		OrganisationsTest.clickText(ws, "Place value practice"); // a tap on the worksheet downloads it
		Activity viewer = AirHost.next(ws); // the worksheet's pages, rendered on the viewer's thread
		ViewPager pages = viewer.findViewById(R.id.viewPager);
		for (int i = 0; i < 30 && pages.getAdapter().getCount() == 0; i++) AirHost.idle();
		assertTrue(viewer.findViewById(R.id.textPageNumber).isShown());
		assertEquals("Page 1 of 1", ((TextView) viewer.findViewById(R.id.textPageNumber)).getText().toString());
		Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
		int dark = 0; // the worksheet's text, in black on the white page
		for (int x = 0; x < page.getWidth(); x++) for (int y = 0; y < page.getHeight(); y++) if (Color.red(page.getPixel(x, y)) < 128) dark++;
		assertTrue(dark > 0);
		byte[] pdf = Files.readAllBytes(Paths.get(viewer.getIntent().getStringExtra("url")));
		assertTrue(new String(pdf).startsWith("%PDF"));
		labelled(viewer, "Send").performClick();
		Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		try (InputStream in = viewer.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM))) {
			assertArrayEquals(pdf, in.readAllBytes());
		}
		assertEquals(15, Backend.store().find("worksheets", "id", 1).optInt("downloadcount"));

		labelled(z, "ADD CONTENT").performClick();
		Activity course = AirHost.next(z);
		FamilyTest.tapRow(course, "Science, Class 6");
		assertTrue(AirHost.texts(AirHost.next(course)).contains("2. Components of Food")); // done in school by expert 101
	}

	@Test
	public void teacherZoneContestSavesTheExpertsAnswers() throws Exception {
		Activity z = zone();
		labelled(z, "EARNINGS").performClick();
		Activity earnings = AirHost.next(z);
		((TabHost) earnings.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		AirHost.idle();
		assertTrue(AirHost.texts(earnings).contains("Contest-2: 2 questions, open for answers"));
		labelled(earnings, "TAKE CONTEST").performClick();
		Activity contest = AirHost.next(earnings);
		ShadowDialog.getLatestDialog().findViewById(R.id.image).performClick(); // the help banner
		AirHost.idle();
		assertTrue(AirHost.texts(contest).contains("Q. 1/2 + 1/4 = ?"));
		contest.findViewById(R.id.btnSubmit).performClick();
		assertEquals("No changes to submit!", ShadowToast.getTextOfLatestToast());
		ListView questions = contest.findViewById(R.id.listContest);
		questions.getChildAt(0).findViewById(R.id.cbOption1).performClick();
		contest.findViewById(R.id.btnSubmit).performClick();
		AirHost.idle();
		assertEquals(1, Backend.store().find("contest_answers", "stud_id", 101, "contest_id", 2).optInt("answer"));
	}

	@Test
	public void teacherZoneEventsAndAFailedConfig() throws Exception {
		Activity z = zone();
		labelled(z, "DIGITAL CLASSROOM").performClick();
		assertTrue(AirHost.events.contains("LIVE_BATTLE: "));
		assertTrue(z.isFinishing());
		z = zone();
		z.onBackPressed();
		assertTrue(AirHost.events.contains("STUDENT_PANEL_EXIT: "));
		// without the server's config the default latest version (100.0.0) offers the update; no contact prompt
		Backend.stop();
		try {
			ShadowAlertDialog.reset();
			z = zone();
			assertTrue(z.findViewById(R.id.btnUpdateApp).isShown());
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(prompt == null || !prompt.isShowing());
		} finally {
			Backend.start();
		}
	}

	@Test
	public void showExpertSignup_registersThePhoneNumberAndTellsAir() throws Exception {
		Activity a = open("showExpertSignup", "");
		((EditText) a.findViewById(R.id.editPhoneNumber)).setText("9300000150");
		labelled(a, "PROCEED").performClick();
		AirHost.idle();
		JSONObject expert = Backend.store().find("experts", "phonenumber", "9300000150");
		assertTrue(expert != null);
		assertTrue(AirHost.events.contains("ON_EXPERT_SIGNUP: 9300000150"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void showTeacherSignup_sendsTheReferralParam() throws Exception {
		Activity a = open("showTeacherSignup", "ref_T12");
		assertEquals("Expert Sign-Up", a.getTitle().toString());
		((EditText) a.findViewById(R.id.editPhoneNumber)).setText("9300000102");
		labelled(a, "PROCEED").performClick();
		AirHost.idle();
		assertEquals("ref_T12", last("expertlogin_new.php").params.get("fb_referstr"));
		assertEquals(2, Backend.store().table("experts").size()); // a known expert signs in again
		assertTrue(AirHost.events.contains("ON_EXPERT_SIGNUP: 9300000102"));
	}

	@Test
	public void signupNeedsATenDigitPhoneNumber() throws Exception {
		Activity a = open("showExpertSignup", "");
		for (String phone : new String[] {"", "930000010", "93000 00102"}) {
			((EditText) a.findViewById(R.id.editPhoneNumber)).setText(phone);
			labelled(a, "PROCEED").performClick();
			assertEquals("Please enter a valid phone number!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		AirHost.idle();
		assertNull(last("expertlogin_new.php"));
		assertTrue(AirHost.events.isEmpty());
	}

	@Test
	public void editMultiLineText_returnsTheEditedTextAsAnEvent() throws Exception {
		Activity a = open("editMultiLineText", "Line one");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = d.findViewById(R.id.editPublisherName);
		assertEquals("Line one", edit.getText().toString());
		edit.setText("Line one\nLine two");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AirHost.idle();
		assertEquals("[ON_MULTILINE_EDIT_DONE: Line one\nLine two]", AirHost.events.toString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancellingTheEditReturnsTheOriginalText() throws Exception {
		open("editMultiLineText", "Keep me");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editPublisherName)).setText("changed");
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AirHost.idle();
		assertEquals("[ON_MULTILINE_EDIT_DONE: Keep me]", AirHost.events.toString());
	}

	@Test
	public void doInvite_sharesTheServersInviteMessageOnWhatsapp() throws Exception {
		installWhatsapp();
		Activity a = open("doInvite", "i:5");
		a.findViewById(R.id.btnWhatsappInvite).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals("com.whatsapp", share.getPackage());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Aarav Reddy invites you"));
		// invite classmates: the contacts chosen are saved and the server's answer is the message shared
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		a.findViewById(R.id.btnInviteClassmates).performClick();
		Activity pick = AirHost.next(a);
		FamilyTest.tapRow(pick, "Ravi Kumar\n9876543210");
		TeacherPanelTest.button(pick, "Select and Continue >>").performClick();
		AirHost.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnProceed).performClick();
		share = shadowOf(pick).getNextStartedActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Aarav Reddy invites you"));
		assertEquals(1, Backend.store().count("classmates", "stud_id", 5, "contactname", "Ravi Kumar"));
		assertEquals(1, shadowOf(pick).getResultIntent().getIntExtra("count", 0)); // the invite counter counts one contact
	}

	@Test
	public void openSugar3d_listsTheVideosAndPlaysOne() throws Exception {
		Activity a = open("openSugar3d", "i:5");
		assertTrue(AirHost.texts(a).containsAll(java.util.Arrays.asList("Solar System in 3D", "Human Heart in 3D", "Photosynthesis in 3D")));
		ViewGroup row = (ViewGroup) ((TextView) labelledText(a, "Human Heart in 3D")).getParent();
		row.findViewById(R.id.ivThumb).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals("com.velritix.ane.AirTWShare.SugarMaths.YoutubePlayer", play.getComponent().getClassName());
		assertEquals("sm3dHeart02", play.getStringExtra("youtube_url"));
	}

	private static View labelledText(Activity a, String text) {
		List<View> found = new java.util.ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}
}
