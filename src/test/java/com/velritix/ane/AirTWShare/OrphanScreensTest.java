package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.velritix.ane.AirHost;
import com.velritix.ane.AirTWShare.Models.JChapterContentItem;
import com.velritix.ane.AirTWShare.Models.JExamItem;
import com.velritix.ane.AirTWShare.Models.JExamSubject;
import com.velritix.ane.AirTWShare.Models.JSMChapterEx1;
import com.velritix.ane.AirTWShare.Models.JTaskData;
import com.velritix.ane.AirTWShare.SugarMaths.AddStudentsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.FindSchoolActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMCreditsHistoryActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMExamSnapsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMExamsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMFullscreenImageViewActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMFunzoneToppersActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMInviteManual1Activity;
import com.velritix.ane.AirTWShare.SugarMaths.SMInviteManualActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMLeadHelpActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMManageStudentsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMManageStudentsExActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMParentZoneActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMPublisherSnapsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMQAActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMQuestionAnswersActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMSchoolWorkActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMSendAppLinkActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMTaskTopicActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMTeacherPanelActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMViewInvitedClassmates;
import com.velritix.ane.AirTWShare.SugarMaths.SMViewInvitedFriendActivity;
import com.velritix.ane.AirTWShare.SugarMaths.TTS_PrepareHindiActivity;
import com.velritix.ane.AirTWShare.SugarMaths.UpdateSchoolActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ECIdeaPostQuestionActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ECIdeaPostReplyActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ECKeywordDetailsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ECReferralsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ECRequestContentActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ECTopicGridActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.LessonsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.QATypesActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.SMTeacherJobsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.SchoolworkBoardsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.SchoolworkClassesActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Contest.WinnersActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.LessonPlan.LessonPlanActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.LessonPlan.LessonPlanChapterActivity;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECTopic;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JInvitedFriend;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JSchoolworkQuestion;
import com.velritix.ane.AirTWShare.SugarMaths.StudentPanel.SchoolworkLessonsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.StudentPanel.StudentSchoolworkActivity;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens of the first commit that no job opens (an older twin of a screen the jobs open, or a
 * screen whose opener the code no longer has): each is declared, opens by its intent with the extras
 * its code reads and shows its data from the backend stand-in. Also the completed-chapters list that
 * the school-work screens now show.
 */
@RunWith(RobolectricTestRunner.class)
public class OrphanScreensTest {

	private static final JSMChapterEx1 CHAPTER = new JSMChapterEx1(1, "Knowing Our Numbers");

	@Before
	public void setUp() throws Exception {
		AirHost.start("AirTWShare");
		Backend.reset();
	}

	/** Starts the activity by its intent as the app would (extras as name, value pairs) and waits for the backend. */
	private static Activity open(Class<? extends Activity> cls, Object... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (int k = 0; k < extras.length; k += 2) {
			String n = (String) extras[k];
			Object v = extras[k + 1];
			if (v instanceof Integer) i.putExtra(n, (Integer) v);
			else if (v instanceof Boolean) i.putExtra(n, (Boolean) v);
			else if (v instanceof int[]) i.putExtra(n, (int[]) v);
			else if (v instanceof ArrayList) i.putParcelableArrayListExtra(n, (ArrayList<? extends Parcelable>) v);
			else if (v instanceof Parcelable) i.putExtra(n, (Parcelable) v);
			else i.putExtra(n, (String) v);
		}
		try {
			RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), cls), 0);
		} catch (PackageManager.NameNotFoundException e) {
			fail(cls.getSimpleName() + " is not declared in the manifest");
		}
		try {
			Activity a = Robolectric.buildActivity(cls, i).setup().get();
			AirHost.idle();
			return a;
		} catch (Throwable t) {
			throw new AssertionError(cls.getSimpleName() + " does not open: " + t, t);
		}
	}

	/** Opens the screen and checks that it shows the given texts (seed data). */
	private static Activity shows(Class<? extends Activity> cls, List<String> texts, Object... extras) {
		Activity a = open(cls, extras);
		List<String> seen = AirHost.texts(a);
		for (String t : texts) {
			boolean found = false;
			for (String s : seen) found |= s.contains(t);
			assertTrue(cls.getSimpleName() + " should show \"" + t + "\" but shows " + seen, found);
		}
		return a;
	}

	/** Opens the tab as a tap on it does (Robolectric's TabHost selects no tab when the tabs are added after the screen shows). */
	private static List<String> tab(Activity a, String tag) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		AirHost.idle();
		return AirHost.texts(a);
	}

	private static List<String> texts(String... t) {
		return Arrays.asList(t);
	}

	/** What the backend stand-in answers to a form post, as the screen before the orphan would have read it. */
	private static String post(String url, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int k = 0; k < form.length; k += 2) {
			body.append(k == 0 ? "" : "&").append(form[k]).append('=').append(URLEncoder.encode(form[k + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	@Test
	public void teacherScreens_openWithTheTeachersData() throws Exception {
		shows(SMTeacherPanelActivity.class, texts("Students", "Tasks", "Manage students"),
				"teacher_id", "12", "teacher_alphanumeric_id", "T12", "student_alphanumeric_id", "S5");
		shows(SMManageStudentsActivity.class, texts("Aarav Reddy", "Diya Sharma"), "teacher_id", "12");
		shows(SMManageStudentsExActivity.class, texts("Aarav Reddy", "Diya Sharma"), "teacher_id", "12");
		Activity credits = shows(SMCreditsHistoryActivity.class, texts("CREDITS", "Credits earned", "Credits used"), "teacher_id", "12", "alphanumeric_teacher_id", "T12");
		assertTrue("SMCreditsHistoryActivity's credits earned", tab(credits, "tab_earned").contains("Referral"));
		assertTrue("SMCreditsHistoryActivity's credits used", tab(credits, "tab_used").contains("Little Flower School"));
		// the device's contacts to pick from
		shows(SMSendAppLinkActivity.class, texts("Asha Verma"), "teacher_id", "12");
		shows(AddStudentsActivity.class, texts("Asha Verma"), "teacher_id", "12");
		// a topic of the teacher's tasks, as the old panel's task list hands it on
		JTaskData tasks = JTaskData.parseJson(post("http://www.tasks.example/api/getteachertasks.php", "teacher_id", "12", "gettasks", "yes"));
		shows(SMTaskTopicActivity.class, texts(tasks.tasks.get(0).topics.get(0).topic), "name", tasks.tasks.get(0).name,
				"stud_id_alphanumeric", tasks.tasks.get(0).stud_id_alphanumeric, "topic", tasks.tasks.get(0).topics.get(0));
		shows(SMFunzoneToppersActivity.class, texts("Diya Sharma", "Your rank is"), "stud_id", 5, "funzone_id", "1");

		// the leads help pictures: help_1, a tap shows help_2, the next closes
		Activity help = open(SMLeadHelpActivity.class, "explicit", true);
		ImageView picture = (ImageView) help.findViewById(R.id.imageHelp);
		assertEquals(R.drawable.help_1, shadowOf(picture.getDrawable()).getCreatedFromResId());
		picture.performClick();
		assertEquals(R.drawable.help_2, shadowOf(picture.getDrawable()).getCreatedFromResId());
		picture.performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void expertScreens_openWithTheExpertsContent() throws Exception {
		shows(WinnersActivity.class, texts("Anjali Menon", "Sunrise High School"), "stud_id", 101, "prev_contests", new int[] {1});
		shows(ECReferralsActivity.class, texts("Suresh Babu", "9300000102"), "stud_id", 101);
		shows(SMTeacherJobsActivity.class, texts("Required Teachers for Maths"), "stud_id", 101);
		shows(SchoolworkBoardsActivity.class, texts("CBSE", "ICSE"), "stud_id", 101, "stud_class", "6", "stud_class_no", 6);
		shows(SchoolworkClassesActivity.class, texts("SELECT CLASS", "6"), "stud_id", 101, "stud_class", "6", "stud_class_no", 6, "board", "CBSE");
		shows(LessonPlanChapterActivity.class, texts("Class 6"), "stud_id", 101);
		Activity plan = shows(LessonPlanActivity.class, texts("AIM", "ACTION", "ASSESSMENT"), "stud_id", 101, "chapter_id", 1);
		assertTrue("LessonPlanActivity's AIM", tab(plan, "tab_aim").contains("Read and write numbers up to crores."));
		assertTrue("LessonPlanActivity's ACTION", tab(plan, "tab_action").contains("Build a place value chart with the class."));
		// chapter 1 has one short answer, one true-or-false and one MCQ
		shows(LessonsActivity.class, texts("Short Answer", "LESSONS", "IDEAS"), "stud_id", 101, "chapter", CHAPTER, "subject_name", "Maths");
		shows(QATypesActivity.class, texts("Short Answer", "True (or) False"), "stud_id", 101, "chapter", CHAPTER, "subject_name", "Maths");
		shows(ECIdeaPostQuestionActivity.class, texts("Post a Question"), "stud_id", 101, "chapter_id", 1);
		shows(ECIdeaPostReplyActivity.class, texts("How do you make place value fun for class 6?"),
				"stud_id", 102, "question_index", 0, "question_id", 1, "question", "How do you make place value fun for class 6?");
	}

	@Test
	public void lessonScreens_openWithTheChaptersContent() throws Exception {
		shows(SchoolworkLessonsActivity.class, texts("Q & A", "LESSONS"), "stud_id", 5, "chapter", CHAPTER, "subject_name", "Maths");
		shows(SMQuestionAnswersActivity.class, texts("What is the successor of 99,999?"),
				"stud_id", 101, "chapter", CHAPTER, "subject_name", "Maths", "question_type", "Short Answer");
		JSONObject qa = new JSONObject(post("http://www.learning-server.example/api/get_expertcontent_quesans.php",
				"stud_id", "101", "chapter_id", "1", "content_type", "Short Answer", "getquesans", "yes")).getJSONArray("questions").getJSONObject(0);
		open(SMQAActivity.class, "stud_id", 101, "chapter", CHAPTER, "subject_name", "Maths", "question_type", "Short Answer",
				"qa_item", JSchoolworkQuestion.parseJsonObject(qa));
		// topic 1 of chapter 1 with its keywords, as the lessons list hands it on
		JECTopic topic = JECTopic.parseJsonObject(new JSONObject(post("https://www.learnapp.example/content/get_topic_keywords_multimedia_1.php",
				"chapter_id", "1")).getJSONArray("topics").getJSONObject(0));
		shows(ECTopicGridActivity.class, texts(topic.topic, topic.keywords.get(0).desc), "stud_id", 101, "topic", topic);
		open(ECKeywordDetailsActivity.class, "stud_id", 101, "topic", topic, "keyword_index", 0, "current_keyword", topic.keywords.get(0));
		shows(ECRequestContentActivity.class, texts(topic.topic), "stud_id", 101, "topic", topic);
	}

	@Test
	public void studentScreens_openWithTheStudentsData() throws Exception {
		shows(SMInviteManualActivity.class, texts("INVITE CLASSMATE"), "stud_id", 5);
		shows(SMInviteManual1Activity.class, texts("CLASSMATES"), "stud_id", 5);
		shows(SMViewInvitedClassmates.class, texts("Ishaan", "9811111111"), "stud_id", 5);
		shows(SMViewInvitedFriendActivity.class, texts("Vihaan", "Little Flower School"), "stud_id", 5);
		shows(UpdateSchoolActivity.class, texts("Vihaan (9822222222)", "Little Flower School"),
				"invited_friend", new JInvitedFriend("6", 1, "Vihaan", "9822222222", "Little Flower School", "B"), "position", 0);
		shows(FindSchoolActivity.class, texts("SELECT YOUR SCHOOL"));
		shows(SMExamsActivity.class, texts("Quarterly"), "stud_id", 5, "stud_class", "6"); // the student panel keeps their openers, nothing calls them
		shows(SMParentZoneActivity.class, texts("How to prepare for half-yearly exams", "Saved news"), "stud_id", 5, "ask_parent_type", true);
		open(SMExamSnapsActivity.class, "stud_id", 5, "exam_item", new JExamItem(1, "Quarterly", "2026-09-20", "Maths", 1, true, 0, new ArrayList<String>()));
		open(SMPublisherSnapsActivity.class, "stud_id", 5, "subject_id", 2, "subject_name", "Science"); // its opener's menu item is not in the tests' path
		assertTrue(AirHost.sentSecurely("get_schoolexam_papers.php", "get_studentchapter_images.php"));

		ArrayList<JChapterContentItem> pages = new ArrayList<>(Arrays.asList(new JChapterContentItem(1, "http://api.example/files/snap1.jpg", "Place value chart")));
		Activity snaps = shows(SMFullscreenImageViewActivity.class, texts("Show text"), "position", 0, "data", pages);
		snaps.findViewById(R.id.btnToggleText).performClick();
		AirHost.idle();
		assertTrue("SMFullscreenImageViewActivity shows the page's text: " + AirHost.texts(snaps), AirHost.texts(snaps).contains("Place value chart"));

		// no screen of its own: it asks the TTS engine whether its voice data is there
		Activity tts = open(TTS_PrepareHindiActivity.class);
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(tts).getNextStartedActivity().getAction());
		assertNotNull(open(TestAppCompatActivity.class).findViewById(R.id.toolbar));
	}

	@Test
	public void examSnaps_uploadThePhotoTakenWhileTheScreenWasRecreatedAndSayWhenAnUploadFails() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: an empty photo file gives no picture
		int papers = Backend.store().count("exam_papers", "exam_id", 1);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SMExamSnapsActivity.class).putExtra("stud_id", 5)
				.putExtra("exam_item", new JExamItem(1, "Quarterly", "2026-09-20", "Maths", 1, true, 0, new ArrayList<String>()));
		ActivityController<SMExamSnapsActivity> snaps = Robolectric.buildActivity(SMExamSnapsActivity.class, i).setup();
		AirHost.idle();
		snaps.get().findViewById(R.id.btnAddSnap).performClick();
		Uri photo = shadowOf(snaps.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(photo)) {
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
		}
		snaps.recreate(); // the system let the screen go while the camera app was open
		shadowOf(snaps.get()).callOnActivityResult(12120, Activity.RESULT_OK, null); // its REQUEST_TAKE_SNAP
		AirHost.idle();
		assertEquals(papers + 1, Backend.store().count("exam_papers", "exam_id", 1));

		Intent again = shadowOf(snaps.get()).getNextStartedActivityForResult().intent; // the camera opens again and saves nothing
		shadowOf(snaps.get()).receiveResult(again, Activity.RESULT_OK, null);
		AirHost.idle();
		assertEquals("Error uploading image. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void schoolwork_showsTheChaptersDoneInSchool() throws Exception {
		// student 5 has done chapter 1 of the Science book in school
		JExamSubject science = new JExamSubject(2, "Science", 2, 1, "NCERT", false);
		Activity student = shows(StudentSchoolworkActivity.class, texts("1. Food: Where Does It Come From?"),
				"stud_id", 5, "stud_class", "6", "stud_class_no", 6, "subject", science);
		shows(SMSchoolWorkActivity.class, texts("1. Food: Where Does It Come From?"), "stud_id", 5, "stud_class", "6", "stud_class_no", 6, "subject", science);

		// its content opens from the chapter
		ListView list = (ListView) student.findViewById(R.id.listSchoolWork);
		list.getChildAt(0).findViewById(R.id.btnManageContent).performClick();
		Intent lessons = shadowOf(student).getNextStartedActivity();
		assertEquals(SchoolworkLessonsActivity.class.getName(), lessons.getComponent().getClassName());
		assertEquals("1. Food: Where Does It Come From?", ((JSMChapterEx1) lessons.getParcelableExtra("chapter")).chapter_name);
		assertEquals(View.VISIBLE, list.getVisibility());
	}
}
