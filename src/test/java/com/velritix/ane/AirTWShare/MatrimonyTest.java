package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.adobe.fre.FREContext;
import com.velritix.ane.AirHost;
import com.velritix.ane.AirTWShare.Matrimony.MatSearchActivity;
import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.util.Utils;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.velritix.ane.AirTWShare.OrganisationsTest.clickItem;
import static com.velritix.ane.AirTWShare.OrganisationsTest.clickText;
import static com.velritix.ane.AirTWShare.OrganisationsTest.dialogMessage;
import static com.velritix.ane.AirTWShare.OrganisationsTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MatrimonyTest {

	private FREContext context;

	@Before
	public void setUp() throws Exception {
		context = AirHost.start("AirTWShare");
		Backend.reset();
	}

	@After
	public void backendUp() {
		Backend.start();
	}

	static void select(Activity a, int spinnerId, String item) {
		Spinner spinner = (Spinner) a.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
		}
		AirHost.idle();
		assertEquals(item, spinner.getSelectedItem().toString());
	}

	private static void type(Activity a, int editId, String text) {
		((EditText) a.findViewById(editId)).setText(text);
	}

	/** Fills the signup form as a member does: name, date of birth from the picker, gender, place, income. */
	private Activity signupForm(String firstname) throws Exception {
		AirHost.call(context, "matSignup");
		return fill(AirHost.next(context.getActivity()), firstname);
	}

	private static Activity fill(Activity form, String firstname) {
		type(form, R.id.editFirstname, firstname);
		type(form, R.id.editLastname, "Reddy");
		form.findViewById(R.id.btnCalendar).performClick();
		AirHost.idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1996, 2, 14);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clickText(form, "Female");
		select(form, R.id.spinner_state, "Telangana");
		select(form, R.id.spinner_city, "Hyderabad");
		select(form, R.id.spinner_education, "Masters");
		return form;
	}

	/** The member's profiles (options menu of the organisation screen), then the edit screen of the first. */
	private Activity editScreen() throws Exception {
		login(context, "9000000001", "pass1");
		AirHost.call(context, "vansh_MyOrganisations");
		Activity list = AirHost.next(context.getActivity());
		clickItem((ListView) list.findViewById(R.id.list_orgs), 0);
		Activity org = AirHost.next(list);
		shadowOf(org).clickMenuItem(R.id.menu_matrimony);
		ListActivity profiles = (ListActivity) AirHost.next(org);
		assertEquals("[Vamsi, Keerthi]", AirHost.texts(profiles).subList(0, 2).toString());
		profiles.getListView().getChildAt(0).findViewById(R.id.btnEditProfile).performClick();
		return AirHost.next(profiles);
	}

	@Test
	public void matSignupSavesTheMembersProfile() throws Exception {
		login(context, "9000000002", "pass2");
		Activity form = signupForm("Meena");
		select(form, R.id.spinner_annual_income, "8 Lakhs");
		clickText(form, "Submit");

		JSONObject p = Backend.store().find("mat_profiles", "firstname", "Meena");
		assertEquals(2, p.getInt("user_id"));
		assertEquals("F 1996-3-14 Hyderabad Masters 8 Lakhs INR", p.getString("gender") + " " + p.getString("dob") + " "
				+ p.getString("city") + " " + p.getString("education") + " " + p.getString("annual_income") + " " + p.getString("income_currency"));
		assertEquals(String.valueOf(p.getInt("id")), Utils.getMatId(form));
		assertTrue(AirHost.sentSecurely("save_matrimony_userinfo.php"));
		assertEquals("Profile saved successfully!", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
	}

	@Test
	public void matSignupKeepsANameInTeluguScript() throws Exception {
		login(context, "9000000002", "pass2");
		Activity form = signupForm("మీనా");
		select(form, R.id.spinner_annual_income, "8 Lakhs");
		clickText(form, "Submit");
		assertEquals("Reddy", Backend.store().find("mat_profiles", "firstname", "మీనా").getString("lastname"));
	}

	@Test
	public void matSignupTurnedWhileSavingKeepsTheProfileAndRunsOn() throws Exception {
		login(context, "9000000002", "pass2");
		AirHost.call(context, "matSignup");
		Intent intent = shadowOf(context.getActivity()).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<? extends Activity> form = org.robolectric.Robolectric
				.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		AirHost.idle();
		select(fill(form.get(), "Meena"), R.id.spinner_annual_income, "8 Lakhs");
		java.util.ArrayList<android.view.View> submit = new java.util.ArrayList<>();
		form.get().getWindow().getDecorView().findViewsWithText(submit, "Submit", android.view.View.FIND_VIEWS_WITH_TEXT);
		submit.get(0).performClick();
		form.recreate(); // the device turns while the profile is saved
		AirHost.idle(); // the answer reaches the form that was left, which lets it go
		assertTrue(Backend.store().find("mat_profiles", "firstname", "Meena") != null);
	}

	@Test
	public void organisationMatrimonySignupJoinsTheOrganisationsProfiles() throws Exception {
		login(context, "9000000001", "pass1");
		AirHost.call(context, "vansh_MyOrganisations");
		Activity list = AirHost.next(context.getActivity());
		clickItem((ListView) list.findViewById(R.id.list_orgs), 0);
		Activity org = AirHost.next(list);
		OrganisationsTest.openTab(org, "tab_settings");
		clickText(org, "Mat signup");
		Activity form = fill(AirHost.next(org), "Swathi");
		select(form, R.id.spinner_annual_income, "5 Lakhs");
		clickText(form, "Submit");
		assertEquals("1001 1", Backend.store().find("mat_profiles", "firstname", "Swathi").getInt("organisation_id") + " "
				+ Backend.store().find("mat_profiles", "firstname", "Swathi").getInt("user_id"));

		clickText(org, "Mat profiles");
		ListActivity profiles = (ListActivity) AirHost.next(org);
		assertEquals(5, profiles.getListAdapter().getCount());
		clickText(profiles, "Create profile"); // the organisation's signup again, from its profiles
		Activity again = fill(AirHost.next(profiles), "Latha");
		select(again, R.id.spinner_annual_income, "5 Lakhs");
		clickText(again, "Submit");
		assertEquals(1001, Backend.store().find("mat_profiles", "firstname", "Latha").getInt("organisation_id"));
	}

	@Test
	public void matSearchFiltersTheProfilesAndShowsAMatch() throws Exception {
		login(context, "9000000001", "pass1");
		AirHost.call(context, "matSearch");
		Activity search = AirHost.next(context.getActivity());
		search.findViewById(R.id.textComplexion).performClick();
		AirHost.idle();
		search.findViewById(R.id.cbAny).performClick();
		search.findViewById(R.id.cbComplexionFair).performClick();
		search.findViewById(R.id.btnOk).performClick();
		AirHost.idle();
		search.findViewById(R.id.textComplexion).performClick(); // opened again, then cancelled: Fair stays
		AirHost.idle();
		search.findViewById(R.id.btnCancel).performClick();
		AirHost.idle();
		search.findViewById(R.id.textIncomeRange).performClick(); // the income panel holds only its own controls
		AirHost.idle();
		android.view.View income = (android.view.View) search.findViewById(R.id.label_income_desc).getParent().getParent();
		assertEquals(java.util.Arrays.asList("Any", "Cancel", "Ok"), AirHost.texts(income));
		income.findViewById(R.id.btnOk).performClick();
		AirHost.idle();
		search.findViewById(R.id.btnSearch).performClick();
		AirHost.idle();

		Activity matches = AirHost.next(search);
		assertTrue(AirHost.texts(matches).contains("Priya Reddy"));
		assertFalse(AirHost.texts(matches).contains("Divya Chowdary"));
		clickItem((ListView) matches.findViewById(android.R.id.list), 0);
		Activity detail = AirHost.next(matches);
		assertTrue(AirHost.texts(detail).containsAll(java.util.Arrays.asList(":   Priya Reddy", ":   Female", ":   M.Sc", ":   Fair")));
	}

	@Test
	public void searchRangesKeepAChoiceOverACancelAndACountryListTurns() throws Exception {
		login(context, "9000000001", "pass1");
		AirHost.call(context, "matSearch");
		org.robolectric.android.controller.ActivityController<MatSearchActivity> search = org.robolectric.Robolectric
				.buildActivity(MatSearchActivity.class, shadowOf(context.getActivity()).getNextStartedActivity()).setup();
		Activity s = search.get();
		s.findViewById(R.id.textEducation).performClick();
		AirHost.idle();
		s.findViewById(R.id.cbAny).performClick();
		((ListView) s.findViewById(R.id.listView1)).setItemChecked(3, true); // Masters
		s.findViewById(R.id.btnOk).performClick();
		AirHost.idle();
		s.findViewById(R.id.textEducation).performClick(); // opened again, then cancelled
		AirHost.idle();
		s.findViewById(R.id.btnCancel).performClick();
		AirHost.idle();
		s.findViewById(R.id.btnSearch).performClick();
		AirHost.idle();
		assertEquals("Masters", Backend.requests().get(Backend.requests().size() - 1).params.get("education"));

		s.findViewById(R.id.textCountry).performClick();
		AirHost.idle();
		search.recreate(); // the phone turns with the country list open
		search.get().findViewById(R.id.btnOk).performClick();
		AirHost.idle();
		assertEquals("Country: Any", ((android.widget.TextView) search.get().findViewById(R.id.textCountry)).getText().toString());
	}

	@Test
	public void editProfileFromMyProfilesSavesTheChanges() throws Exception {
		Activity edit = editScreen();
		clickText(edit, "Edit profile");
		Activity info = AirHost.next(edit);
		assertEquals("Vamsi", ((EditText) info.findViewById(R.id.editFirstname)).getText().toString());
		assertEquals("Hyderabad", ((Spinner) info.findViewById(R.id.spinner_city)).getSelectedItem().toString());
		type(info, R.id.edit_extra_1, "Team Lead");
		select(info, R.id.spinner_annual_income, "10 Lakhs");
		clickText(info, "Submit");

		JSONObject p = Backend.store().find("mat_profiles", "id", 1);
		assertEquals("Team Lead 10 Lakhs Kasyapa Hyderabad", p.getString("designation") + " " + p.getString("annual_income") + " "
				+ p.getString("gotram") + " " + p.getString("city"));
		assertTrue(AirHost.sentSecurely("update_matrimony_userinfo.php"));
		assertEquals("Profile saved successfully!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editFormKeepsWhatWasTypedInTeluguWhenItResumes() throws Exception {
		Activity edit = editScreen();
		clickText(edit, "Edit profile");
		Activity info = AirHost.next(edit);
		type(info, R.id.editFirstname, "వంశీ");
		type(info, R.id.edit_extra_1, "Team Lead");
		select(info, R.id.spinner_country, "USA");
		select(info, R.id.spinner_annual_income, "10 Lakhs");
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(info); // back from the photo picker
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
		clickText(info, "Submit");

		JSONObject p = Backend.store().find("mat_profiles", "id", 1);
		assertEquals("వంశీ Team Lead 1", p.getString("firstname") + " " + p.getString("designation") + " " + p.get("countrycode"));
	}

	@Test
	public void partnerPreferencesShowAndSaveTheBasicPart() throws Exception {
		Backend.store().find("partner_prefs", "matid", 1).put("education", "B.Tech");
		Activity edit = editScreen();
		clickText(edit, "Edit partner prefs");
		Activity prefs = AirHost.next(edit);
		assertTrue(AirHost.texts(prefs).containsAll(java.util.Arrays.asList(":   22 - 28", ":   Telugu")));
		prefs.findViewById(R.id.edit_basic_preference).performClick();
		Activity basic = AirHost.next(prefs);
		select(basic, R.id.spinner_age_from, "25");
		select(basic, R.id.spinner_age_to, "30");
		clickText(basic, "Save");

		JSONObject pp = Backend.store().find("partner_prefs", "matid", 1);
		assertEquals("25 - 30 Telugu Hindu", pp.getString("age") + " " + pp.getString("language") + " " + pp.getString("religion"));
		assertEquals("25 - 30", ((JPartnerPrefs) shadowOf(basic).getResultIntent().getParcelableExtra("newprefs")).age);
		prefs.findViewById(R.id.edit_professional_preference).performClick(); // saved untouched, the education shown stays
		clickText(AirHost.next(prefs), "Save");
		assertEquals("B.Tech", Backend.store().find("partner_prefs", "matid", 1).getString("education"));
	}

	@Test
	public void familyMembersAndRelativesAreAddedAndDeleted() throws Exception {
		Activity edit = editScreen();
		clickText(edit, "Manage family members");
		Activity family = AirHost.next(edit);
		ListView members = (ListView) family.findViewById(android.R.id.list);
		int shown = members.getCount();
		clickText(family, "Add family member");
		select(family, R.id.spinner_relation_type, "Sister");
		type(family, R.id.edit_relation_name, "Latha");
		clickText(family, "Add");
		assertEquals(1, Backend.store().find("mat_family", "relation_name", "Latha", "relationtype", "Sister").getInt("matid"));
		assertEquals(shown + 1, members.getCount());

		clickItem(members, 0);
		clickText(family, "Delete");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AirHost.idle();
		assertNull(Backend.store().find("mat_family", "relation_name", "Venkat Reddy"));

		clickText(edit, "Manage relatives");
		Activity relatives = AirHost.next(edit);
		clickText(relatives, "Add relative");
		type(relatives, R.id.edit_relative_name, "Gopal Reddy");
		type(relatives, R.id.edit_relative_phone, "9000020009");
		type(relatives, R.id.edit_relative_info, "Cousin, Warangal");
		clickText(relatives, "Add");
		assertEquals("1 9000020009", Backend.store().find("mat_relatives", "relativename", "Gopal Reddy").getInt("matid") + " "
				+ Backend.store().find("mat_relatives", "relativename", "Gopal Reddy").getString("relativephone"));
	}

	@Test
	public void familyMemberAddedAfterTheListFailedToLoadIsListed() throws Exception {
		Activity edit = editScreen();
		Backend.stop();
		clickText(edit, "Manage family members");
		Activity family = AirHost.next(edit);
		Backend.start();
		ListView members = (ListView) family.findViewById(android.R.id.list);
		assertEquals(0, members.getCount());
		clickText(family, "Add family member");
		type(family, R.id.edit_relation_name, "Latha");
		clickText(family, "Add");
		assertEquals(1, members.getCount());
	}

	@Test
	public void picturesAndVideoAreUploaded() throws Exception {
		Activity edit = editScreen();
		clickText(edit, "Manage pics");
		Activity pics = AirHost.next(edit);
		assertTrue(AirHost.texts(pics).contains("1 of 2 photos"));
		assertTrue(AirHost.sentSecurely("get_matrimony_images.php"));
		clickText(pics, "Upload more photos");
		Activity photos = AirHost.next(pics);
		clickText(photos, "Add Photo");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(photos).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
		clickText(photos, "Upload");
		assertEquals(3, Backend.store().count("mat_images", "matid", 1));
		assertEquals("1 photo(s) uploaded!", ShadowToast.getTextOfLatestToast());

		clickText(edit, "Manage video");
		Activity video = AirHost.next(edit);
		shadowOf(video.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		clickText(video, "Record video");
		ShadowActivity.IntentForResult recorder = shadowOf(video).getNextStartedActivityForResult();
		Uri output = recorder.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
			out.write(new byte[2048]);
		}
		shadowOf(video).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent());
		Activity upload = AirHost.next(video);
		upload.findViewById(R.id.btnUpload).performClick();
		AirHost.idle();
		assertTrue(Backend.store().find("mat_videos", "matid", 1).getString("videopath").endsWith(".mp4"));
		assertTrue(AirHost.sentSecurely("upload_matrimony_video.php"));
		assertEquals("Your video has been uploaded!", dialogMessage());
	}

	@Test
	public void signupAndSearchRules() throws Exception {
		login(context, "9000000002", "pass2");
		Activity form = signupForm("");
		clickText(form, "Submit");
		assertEquals("Please enter Your First Name!", ShadowToast.getTextOfLatestToast());
		type(form, R.id.editFirstname, "Meena");
		clickText(form, "Submit");
		assertEquals("Please select Annual Income", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Backend.requests().stream().filter(r -> r.path.endsWith("save_matrimony_userinfo.php")).count());

		// a failed answer
		select(form, R.id.spinner_annual_income, "5 Lakhs");
		Backend.stop();
		clickText(form, "Submit");
		assertTrue(dialogMessage().startsWith("Error occurred while saving data to server!"));
		// a form opened while the server was down has no states: it asks for one
		AirHost.call(context, "matSignup");
		Activity unloaded = AirHost.next(context.getActivity());
		Backend.start();
		type(unloaded, R.id.editFirstname, "Meena");
		type(unloaded, R.id.editLastname, "Reddy");
		unloaded.findViewById(R.id.btnCalendar).performClick();
		AirHost.idle();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clickText(unloaded, "Female");
		clickText(unloaded, "Submit");
		assertEquals("Please select a state!", ShadowToast.getTextOfLatestToast());

		// a search with no match
		AirHost.call(context, "matSearch");
		Activity search = AirHost.next(context.getActivity());
		search.findViewById(R.id.rbtn_search_male).performClick();
		search.findViewById(R.id.textComplexion).performClick();
		AirHost.idle();
		search.findViewById(R.id.cbAny).performClick();
		search.findViewById(R.id.cbComplexionDark).performClick();
		search.findViewById(R.id.btnOk).performClick();
		AirHost.idle();
		search.findViewById(R.id.btnSearch).performClick();
		AirHost.idle();
		assertEquals("No matching profiles found!\nTry with fewer filters.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());
	}
}
