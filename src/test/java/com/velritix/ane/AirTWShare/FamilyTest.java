package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.velritix.ane.AirHost;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.util.Utils;

import backend.Backend;
import backend.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The family/community jobs (login, sign-up, members, contacts, referrals, messages, forum, chats, profile). */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

	private FREContext context;
	private Activity air;

	@Before
	public void setUp() throws Exception {
		context = AirHost.start("AirTWShare");
		Backend.reset();
		air = context.getActivity();
	}

	/** The state a signed-up, verified member's app keeps (member 1 of the seed, community 1). */
	private void signedUp() {
		Utils.setMemberId(air, "1");
		Utils.setGlobalId(air, "1");
		Utils.setOTPVerified(air, true);
	}

	private Activity open(String key) throws Exception {
		AirHost.call(context, key);
		return AirHost.next(air);
	}

	private boolean call(String key) throws Exception {
		return AirHost.call(context, key).getAsBool();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Picks religion Hindu, language Telugu and caste Reddy; the caste list loads when its spinner is touched. */
	private static void pickCommunity(Activity form) {
		select(form, R.id.spinner_religion, "Hindu");
		select(form, R.id.spinner_language, "Telugu");
		form.findViewById(R.id.spinner_cast).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AirHost.idle();
		select(form, R.id.spinner_cast, "Reddy");
	}

	/** Fills in the rest of the form for a woman home maker Varma with phone 9000000077, and submits it. */
	private static void submitMember(Activity form, String firstName) {
		type(form, R.id.edit_surname, "Varma");
		type(form, R.id.edit_name, firstName);
		form.findViewById(R.id.rbtn_female).performClick();
		select(form, R.id.spinner_profession_type, "Home Maker");
		type(form, R.id.edit_email, "kavya@mail.example");
		type(form, R.id.edit_phoneno, "9000000077");
		type(form, R.id.edit_password, "secret");
		press(form, "Submit");
	}

	private static void select(Activity a, int id, String item) {
		Spinner s = (Spinner) a.findViewById(id);
		for (int i = 0; i < s.getCount(); i++) {
			if (item.equals(String.valueOf(s.getItemAtPosition(i)))) {
				s.setSelection(i);
				AirHost.idle();
				return;
			}
		}
		throw new AssertionError(item + " not in " + a.getResources().getResourceEntryName(id));
	}

	/** Taps the list row showing the text, as a user does. */
	static void tapRow(Activity a, String text) {
		ListView lv = list(a.getWindow().getDecorView());
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (shows(row, text)) {
				int pos = lv.getFirstVisiblePosition() + i;
				lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
				AirHost.idle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + AirHost.texts(a));
	}

	private static ListView list(View v) {
		if (v instanceof ListView && v.getVisibility() == View.VISIBLE) return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView lv = list(((ViewGroup) v).getChildAt(i));
				if (lv != null) return lv;
			}
		}
		return null;
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** Clicks the visible button with this label. */
	private static void press(Activity a, String label) {
		View b = find(a.getWindow().getDecorView(), label);
		assertNotNull(label + " not in " + AirHost.texts(a), b);
		b.performClick();
		AirHost.idle();
	}

	private static View find(View v, String label) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null) return f;
			}
		}
		return null;
	}

	private static void answerDialog(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		AirHost.idle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private LoginActivity login(String phone, String password) throws Exception {
		LoginActivity login = (LoginActivity) open("vansh_Login");
		type(login, R.id.editUsername, phone);
		type(login, R.id.editPassword, password);
		login.onClickBtnLogin(login.findViewById(R.id.editPassword));
		AirHost.idle();
		return login;
	}

	// ---- one test per job ----

	@Test
	public void launcher() throws Exception {
		Activity launcher = open("launcher");
		assertTrue(AirHost.texts(launcher).containsAll(List.of("New Signup", "Login", "Edit Profile")));
		tapRow(launcher, "Login");
		assertEquals(LoginActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void isLoggedIn() throws Exception {
		assertFalse(call("isLoggedIn"));
		Utils.setMemberId(air, "1042"); // a member id kept by an older version, without the login flag
		assertTrue(call("isLoggedIn"));
		assertTrue(Utils.isLoginPersisted(air));
	}

	@Test
	public void vansh_Login() throws Exception {
		LoginActivity login = login("9000000001", "pass1");
		assertTrue(AirHost.events.contains("LOGIN_DIALOG_CLOSED: SUCCESS"));
		assertTrue(login.isFinishing());
		assertEquals("1", Utils.getMemberId(air));
		assertEquals("9000000001", Backend.requests().get(0).p("phonenumber"));
		assertTrue(call("isLoggedIn"));
	}

	@Test
	public void vansh_AddIndividual() throws Exception {
		Activity main = open("vansh_AddIndividual");
		Intent signup = shadowOf(main).peekNextStartedActivity();
		AddIndividualActivity form = (AddIndividualActivity) AirHost.next(main);
		pickCommunity(form);
		select(form, R.id.spinner_state, "Telangana");
		select(form, R.id.spinner_city, "Hyderabad");
		select(form, R.id.spinner_locality, "Madhapur");
		submitMember(form, "Kavya");

		JSONObject m = Backend.store().find("members", "phonenumber", "9000000077");
		assertEquals("Kavya", m.getString("firstname"));
		assertEquals(1, m.getInt("community_id"));
		assertEquals("Madhapur", m.getString("locality"));
		assertEquals(String.valueOf(m.getInt("id")), Utils.getMemberId(air));
		type(form, R.id.edit_otp, m.getString("otp"));
		form.findViewById(R.id.btn_submit).performClick();
		AirHost.idle();
		assertEquals(1, m.getInt("otp_verified"));
		type(form, R.id.editOrgCode, "1002"); // the organisation id its invitation gives
		form.findViewById(R.id.btnJoinNow).performClick();
		AirHost.idle();
		assertEquals(3, Backend.store().find("org_members", "organisation_id", 1002, "user_id", m.get("id")).getInt("join_status"));
		assertEquals("Krishna Valley Sangham", ((JOrgItem) shadowOf(form).getNextStartedActivity().getParcelableExtra("myorg_item")).organisation_name);
		assertTrue(form.isFinishing());
		shadowOf(main).receiveResult(signup, shadowOf(form).getResultCode(), null);
		assertTrue(AirHost.events.contains("USER_REGISTERED: SUCCESS"));
	}

	@Test
	public void vansh_AddIndividual_screenTurnedWhileJoiningDropsTheJoinAnswer() throws Exception {
		Utils.setMemberId(air, "1");
		Utils.setGlobalId(air, "1"); // registered, phone not verified yet
		Activity main = open("vansh_AddIndividual");
		org.robolectric.android.controller.ActivityController<AddIndividualActivity> signup =
				Robolectric.buildActivity(AddIndividualActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		type(signup.get(), R.id.edit_otp, "4321");
		signup.get().findViewById(R.id.btn_submit).performClick();
		AirHost.idle();
		type(signup.get(), R.id.editOrgCode, "1002");
		signup.get().findViewById(R.id.btnJoinNow).performClick();
		signup.recreate(); // the device turns while the join request is under way
		AirHost.idle(); // its answer no longer reaches the offer that was left
		assertNotNull(signup.get().findViewById(R.id.editOrgCode));
	}

	@Test
	public void vansh_getSignupStatus() throws Exception {
		assertFalse(call("vansh_getSignupStatus"));
		Utils.setMemberId(air, "1");
		Utils.setGlobalId(air, "1");
		assertFalse(call("vansh_getSignupStatus")); // registered, phone not verified yet
		Utils.setOTPVerified(air, true);
		assertTrue(call("vansh_getSignupStatus"));
	}

	@Test
	public void vansh_ViewMembers() throws Exception {
		signedUp();
		Activity main = open("vansh_ViewMembers");
		Activity members = AirHost.next(main);
		String all = String.join("\n", AirHost.texts(members));
		assertTrue(all, all.contains("Sita Reddy (") && all.contains("Arjun Reddy (") && all.contains("Kukatpally, Hyderabad"));
		assertFalse(all.contains("Kiran")); // another community
		tapRow(members, AirHost.texts(members).stream().filter(t -> t.startsWith("Sita Reddy")).findFirst().get());
		Activity send = AirHost.next(members);
		type(send, R.id.edit_msg, "Namaste Sita");
		press(send, "Submit");
		assertTrue(send.isFinishing());
		assertNotNull(Backend.store().find("chat_messages", "conversation_id", 1, "sender_id", 1, "receiver_id", 2, "message", "Namaste Sita"));
	}

	@Test
	public void vansh_SuggestMembers() throws Exception {
		signedUp();
		Activity contacts = open("vansh_SuggestMembers");
		List<String> texts = AirHost.texts(contacts);
		assertTrue(texts.containsAll(List.of("Asha Verma", "Meena Iyer", "Ravi Kumar", "Sunil Rao")));
		assertFalse(texts.contains("Gas Agency")); // no phone number
		tapRow(contacts, "Ravi Kumar");
		tapRow(contacts, "Sunil Rao");
		press(contacts, "Refer Selected Contacts");
		assertEquals("Referred! Please refer 1 more contact(s).", toast());
		assertNotNull(Backend.store().find("referrals", "user_id", 1, "name", "Ravi Kumar", "number", "9876543210"));
		assertNotNull(Backend.store().find("referrals", "user_id", 1, "name", "Sunil Rao", "number", "9900011223"));
	}

	@Test
	public void selectContacts() throws Exception {
		signedUp();
		Activity contacts = open("selectContacts");
		tapRow(contacts, "Asha Verma");
		tapRow(contacts, "Ravi Kumar");
		tapRow(contacts, "Meena Iyer");
		press(contacts, "Refer Selected Contacts");
		assertEquals("Thank you for referring your contacts!", toast());
		assertEquals(5, Backend.store().count("referrals", "user_id", 1));
		contacts.onBackPressed();
		assertTrue(contacts.isFinishing());
	}

	@Test
	public void selectSingleContact() throws Exception {
		Activity contacts = open("selectSingleContact");
		assertFalse(AirHost.texts(contacts).contains("Refer Selected Contacts"));
		tapRow(contacts, "Ravi Kumar");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AirHost.events.contains("CONTACT_SELECTED: Ravi Kumar-$-9876543210"));
		assertTrue(contacts.isFinishing());
	}

	@Test
	public void referContact() throws Exception {
		signedUp();
		Activity refer = open("referContact");
		press(refer, "Refer a Contact");
		Intent pick = shadowOf(refer).getNextStartedActivity();
		Activity contacts = Robolectric.buildActivity(ContactsListActivity.class, pick).setup().get();
		AirHost.idle();
		tapRow(contacts, "Sunil Rao");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AirHost.events.isEmpty()); // handed back to the referring screen, not to AIR
		shadowOf(refer).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		AirHost.idle();
		assertNotNull(Backend.store().find("referrals", "user_id", 1, "name", "Sunil Rao", "number", "9900011223"));
		assertTrue(AirHost.texts(refer).containsAll(List.of("Mahesh", "Sunil Rao")));
	}

	@Test
	public void vansh_ViewReferrals() throws Exception {
		signedUp();
		Activity refer = open("vansh_ViewReferrals");
		assertEquals(List.of("Refer a Contact", "Sita Reddy", "Joined", "Mahesh", "Invited", "My Referrals - Reddy"), AirHost.texts(refer));
	}

	@Test
	public void vansh_getReferralStatus() throws Exception {
		signedUp();
		assertFalse(call("vansh_getReferralStatus"));
		for (String n : new String[] { "9000000011", "9000000012", "9000000013" }) {
			Backend.store().insert("referrals", Store.obj("user_id", 1, "name", "Friend " + n, "number", n));
		}
		open("vansh_ViewReferrals"); // the referrals on record reach five
		assertTrue(call("vansh_getReferralStatus"));
	}

	@Test
	public void vansh_ViewMessages() throws Exception {
		signedUp();
		Activity messages = AirHost.next(open("vansh_ViewMessages"));
		List<String> texts = AirHost.texts(messages);
		assertTrue(texts.containsAll(List.of("Community blood donation camp this Sunday at Ameerpet.", "Reddy, 2024-02-10",
				"Sankranti celebrations - photos")));
		assertFalse(texts.contains("Scholarship applications open for students.")); // community 2
	}

	@Test
	public void vansh_ViewForum() throws Exception {
		signedUp();
		ViewForumActivity forum = (ViewForumActivity) open("vansh_ViewForum");
		assertTrue(AirHost.texts(forum).containsAll(List.of("Any good Telugu schools near Kukatpally?", "Sita")));
		press(forum, "Post question");
		type(forum, R.id.edit_question, "Who organises the Ugadi event?");
		forum.findViewById(R.id.btn_submit).performClick();
		AirHost.idle();
		assertNotNull(Backend.store().find("questions", "global_id", 1, "user_id", 1, "question", "Who organises the Ugadi event?"));
		assertTrue(AirHost.texts(forum).contains("Who organises the Ugadi event?"));

		tapRow(forum, "Any good Telugu schools near Kukatpally?");
		Activity replies = AirHost.next(forum);
		assertTrue(AirHost.texts(replies).contains("Try the one near the metro station."));
		press(replies, "Post Reply");
		type(replies, R.id.edit_reply, "Ask at the library too.");
		replies.findViewById(R.id.btn_submit).performClick();
		AirHost.idle();
		assertNotNull(Backend.store().find("responses", "question_id", 2, "user_id", 1, "response", "Ask at the library too."));
		assertTrue(AirHost.texts(replies).contains("Ask at the library too."));
	}

	@Test
	public void vansh_ViewChats() throws Exception {
		signedUp();
		Activity chats = open("vansh_ViewChats");
		assertTrue(AirHost.texts(chats).containsAll(List.of("Kiran Chowdary", "Are you coming to the meet?", "Sita Reddy", "Thank you!")));
		tapRow(chats, "Sita Reddy");
		Activity details = AirHost.next(chats);
		assertTrue(AirHost.texts(details).containsAll(List.of("Hi Sita, welcome!", "Thank you!")));
		ListView rows = list(details.getWindow().getDecorView()); // the list reuses the sent row for the reply
		List<String> reused = AirHost.texts(rows.getAdapter().getView(1, rows.getChildAt(0), rows));
		assertTrue(reused.toString(), reused.contains("Thank you!") && !reused.contains("Hi Sita, welcome!"));
		type(details, R.id.edit_new_msg, "See you Sunday");
		details.findViewById(R.id.btn_sendmsg).performClick();
		AirHost.idle();
		assertNotNull(Backend.store().find("chat_messages", "conversation_id", 1, "sender_id", 1, "receiver_id", 2, "message", "See you Sunday"));
		assertTrue(AirHost.texts(details).contains("See you Sunday"));
		assertTrue(AirHost.sentSecurely("view_message_details.php", "send_message.php"));
	}

	@Test
	public void vansh_EditProfile() throws Exception {
		signedUp();
		Activity edit = open("vansh_EditProfile");
		assertTrue(AirHost.texts(edit).containsAll(List.of("Ravi", "Reddy", "ravi.reddy@mail.example", "Hyderabad", "Ameerpet", "Engineer")));
		type(edit, R.id.edit_name, "Ravindra");
		type(edit, R.id.edit_email, "ravindra@mail.example");
		press(edit, "Submit");
		assertEquals("Profile updated.", toast());
		assertTrue(edit.isFinishing());
		assertEquals("Ravindra", Backend.store().find("members", "id", 1).getString("firstname"));
		assertTrue(AirHost.sentSecurely("get_userprofile.php", "update_userprofile.php"));

		Activity again = open("vansh_EditProfile");
		assertTrue(AirHost.texts(again).containsAll(List.of("Ravindra", "ravindra@mail.example", "Hyderabad")));
	}

	@Test
	public void vansh_EditProfile_keepsTheChangesOverAReturnAndAsksTheCityOfANewState() throws Exception {
		signedUp();
		AirHost.call(context, "vansh_EditProfile");
		Intent intent = shadowOf(air).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<? extends Activity> edit = Robolectric
				.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		AirHost.idle();
		type(edit.get(), R.id.edit_name, "Ravindra");
		edit.pause().stop().restart().start().resume(); // the photo picker (or another app) was shown and left
		AirHost.idle();
		assertEquals("Ravindra", ((EditText) edit.get().findViewById(R.id.edit_name)).getText().toString());
		select(edit.get(), R.id.spinner_state, "Andhra Pradesh"); // the member moved: a city of that state is asked for
		assertEquals(0, ((Spinner) edit.get().findViewById(R.id.spinner_city)).getSelectedItemPosition());
	}

	// ---- rules and error paths ----

	@Test
	public void loginWithWrongPasswordShowsTheErrorAndBackReportsFailure() throws Exception {
		LoginActivity login = login("9000000001", "wrong");
		assertEquals("Incorrect Username and/or Password!\nTry again.", toast());
		assertFalse(login.isFinishing());
		assertTrue(TextUtils.isEmpty(Utils.getMemberId(air)));
		assertFalse(call("isLoggedIn"));
		login.onBackPressed();
		assertEquals(List.of("LOGIN_DIALOG_CLOSED: FAILED"), AirHost.events);
	}

	@Test
	public void isLoggedInNeedsADigitsOnlyMemberId() throws Exception {
		Utils.setMemberId(air, "abc");
		assertFalse(call("isLoggedIn"));
		Utils.setMemberId(air, "  ");
		assertFalse(call("isLoggedIn"));
	}

	@Test
	public void addIndividualChecksRequiredFieldsAndTheOtp() throws Exception {
		AddIndividualActivity form = (AddIndividualActivity) AirHost.next(open("vansh_AddIndividual"));
		press(form, "Submit");
		assertEquals("Please select a Religion!", toast());
		pickCommunity(form);
		select(form, R.id.spinner_state, "Telangana");
		select(form, R.id.spinner_city, "Hyderabad");
		press(form, "Submit");
		assertEquals("Please enter Surname!", toast());
		assertEquals(0, Backend.requests().stream().filter(r -> r.path.endsWith("save_community_individual.php")).count());

		// registered but not verified: the sign-up asks only for the OTP, and a wrong one is refused
		Utils.setMemberId(air, "2");
		Utils.setGlobalId(air, "1");
		Activity main = open("vansh_AddIndividual");
		Activity otp = AirHost.next(main);
		type(otp, R.id.edit_otp, "0000");
		otp.findViewById(R.id.btn_submit).performClick();
		AirHost.idle();
		assertEquals("OTP does not match!\nPlease enter correct OTP.", toast());
		assertFalse(otp.isFinishing());
		assertFalse(call("vansh_getSignupStatus"));
	}

	@Test
	public void contactListsRefuseEmptyReferralsAndLeavingBeforeFive() throws Exception {
		signedUp();
		Activity contacts = open("selectContacts");
		press(contacts, "Refer Selected Contacts");
		assertEquals("Please select the contacts to refer.", toast());
		contacts.onBackPressed();
		assertEquals("Please refer at least 5 contacts to proceed!", toast());
		assertFalse(contacts.isFinishing());

		Activity single = open("selectSingleContact");
		single.onBackPressed();
		assertTrue(AirHost.events.contains("CONTACT_CANCELLED: CANCELLED"));
	}

	@Test
	public void emptyPostsAndMessagesAreNotSent() throws Exception {
		signedUp();
		ViewForumActivity forum = (ViewForumActivity) open("vansh_ViewForum");
		press(forum, "Post question");
		forum.findViewById(R.id.btn_submit).performClick();
		assertEquals("Please type your question to submit!", toast());

		Activity chats = open("vansh_ViewChats");
		tapRow(chats, "Sita Reddy");
		Activity details = AirHost.next(chats);
		details.findViewById(R.id.btn_sendmsg).performClick();
		assertEquals("Please type a message to send!", toast());
		assertEquals(0, Backend.requests().stream().filter(r -> r.path.endsWith("add_questions.php") || r.path.endsWith("send_message.php")).count());
	}

	@Test
	public void addIndividualAbroadKeepsATeluguNameAndSendsNoLocality() throws Exception {
		AddIndividualActivity form = (AddIndividualActivity) AirHost.next(open("vansh_AddIndividual"));
		pickCommunity(form);
		select(form, R.id.spinner_country, "USA");
		submitMember(form, "కావ్య");

		JSONObject m = Backend.store().find("members", "phonenumber", "9000000077");
		assertEquals("కావ్య", m.getString("firstname"));
		assertEquals("", m.optString("locality"));
	}

	@Test
	public void editProfileThatCannotBeSavedSaysSoAndStaysOpen() throws Exception {
		signedUp();
		Activity edit = open("vansh_EditProfile");
		type(edit, R.id.edit_name, "Ravindra");
		Backend.stop();
		try {
			press(edit, "Submit");
			assertEquals("Error updating profile data!", toast());
			assertFalse(edit.isFinishing());
		} finally {
			Backend.start();
		}
	}

	@Test
	public void failedAnswersShowTheError() throws Exception {
		signedUp();
		Backend.stop();
		try {
			login("9000000001", "pass1");
			assertEquals("Login failed!\nCheck your internet connection and try again.", toast());
			assertTrue(AirHost.events.isEmpty());
			open("vansh_ViewForum");
			assertEquals("Error getting data from server!\nCheck your internet connection and try again.", toast());
		} finally {
			Backend.start();
		}
	}
}
