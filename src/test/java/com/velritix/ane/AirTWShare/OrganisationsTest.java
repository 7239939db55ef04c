package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.velritix.ane.AirHost;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.Organizations.MyOrgAddMemberActivity;
import com.velritix.ane.AirTWShare.Organizations.MyOrgsActivity;
import com.velritix.ane.AirTWShare.Organizations.MyOrgsListActivity;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrganisationsTest {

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

	/** Signs in through vansh_Login as a member does; the login keeps the member's organisation in orgitem.dat. */
	static void login(FREContext context, String phone, String password) throws Exception {
		AirHost.call(context, "vansh_Login");
		LoginActivity login = (LoginActivity) AirHost.next(context.getActivity());
		((EditText) login.findViewById(R.id.editUsername)).setText(phone);
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
		clickText(login, "Login");
		while (shadowOf(login).getNextStartedActivity() != null) ;
	}

	/** Clicks the view showing the text (or its nearest clickable parent), as a user's tap. */
	static void clickText(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("no view shows " + text, v);
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
		AirHost.idle();
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Opens a tab of the organisation screen (Robolectric's TabHost shadow keeps the indicators unclickable). */
	static void openTab(Activity org, String tag) {
		((TabHost) org.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		AirHost.idle();
	}

	static void clickItem(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		AirHost.idle();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private Activity createForm(String name) throws Exception {
		AirHost.call(context, "vansh_CreateOrganisation");
		Activity form = AirHost.next(context.getActivity());
		((EditText) form.findViewById(R.id.edit_org_name)).setText(name);
		return form;
	}

	private void pickPlace(Activity form, int state, int city, int locality) {
		((Spinner) form.findViewById(R.id.spinner_state)).setSelection(state);
		AirHost.idle();
		((Spinner) form.findViewById(R.id.spinner_city)).setSelection(city);
		AirHost.idle();
		((Spinner) form.findViewById(R.id.spinner_locality)).setSelection(locality);
		AirHost.idle();
	}

	@Test
	public void createOrganisationStoresItWithTheMemberAsFounder() throws Exception {
		login(context, "9000000002", "pass2");
		Activity form = createForm("Kamma Sangham");
		pickPlace(form, 2, 1, 1);
		clickText(form, "Submit");

		JSONObject org = Backend.store().find("organisations", "organisation_name", "Kamma Sangham");
		assertEquals(2, org.getInt("owner_id"));
		assertEquals("Andhra Pradesh/Vijayawada/Patamata", org.getString("state") + "/" + org.getString("city") + "/" + org.getString("locality"));
		assertEquals(3, Backend.store().find("org_members", "organisation_id", org.get("id"), "user_id", 2).getInt("join_status"));
		assertEquals("\"Kamma Sangham\" organization have been created!", dialogMessage());
	}

	@Test
	public void searchOrganisationsFindsOneAndSendsAJoinRequest() throws Exception {
		login(context, "9000000002", "pass2");
		AirHost.call(context, "vansh_SearchOrganisations");
		Activity search = AirHost.next(context.getActivity());
		((EditText) search.findViewById(R.id.edit_search)).setText("krishna");
		search.findViewById(R.id.btnSearch).performClick();
		AirHost.idle();
		assertTrue(AirHost.texts(search).contains("Krishna Valley Sangham (ID: 1002)"));
		assertTrue(AirHost.texts(search).contains("Not a member"));

		clickItem((ListView) search.findViewById(R.id.list_orgs), 0);
		Activity org = AirHost.next(search);
		assertTrue(AirHost.texts(org).contains("Welcome to the Sangham."));
		// a message of an organisation not joined asks to join first
		clickItem((ListView) org.findViewById(android.R.id.list), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AirHost.idle();

		assertEquals(2, Backend.store().find("org_members", "organisation_id", 1002, "user_id", 2).getInt("join_status"));
		assertEquals("Join request has been sent!", dialogMessage());
	}

	@Test
	public void myOrganisationsOpensTheOrganisationWhereAnOfficialAcceptsARequest() throws Exception {
		login(context, "9000000001", "pass1");
		AirHost.call(context, "vansh_MyOrganisations");
		Activity list = AirHost.next(context.getActivity());
		assertTrue(AirHost.texts(list).contains("Reddy Seva Samithi"));
		assertTrue(AirHost.texts(list).contains("Owner"));

		clickItem((ListView) list.findViewById(R.id.list_orgs), 0);
		Activity org = AirHost.next(list);
		assertTrue(AirHost.texts(org).contains("Annual meet on 15th March at the community hall."));
		openTab(org, "tab_members");
		assertTrue(AirHost.texts(org).contains("Sita"));
		openTab(org, "tab_request");
		assertTrue(AirHost.texts(org).contains("Arjun Reddy"));
		clickText(org, "Update");
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_request_accept));
		AirHost.idle();

		assertEquals(3, Backend.store().find("org_members", "organisation_id", 1001, "user_id", 5).getInt("join_status"));
		assertTrue(AirHost.texts(org).contains("Accepted"));
		assertTrue(AirHost.sentSecurely("get_organisation_members_new.php", "get_requests.php", "update_request.php"));
	}

	@Test
	public void addMemberKeepsANameInTeluguScriptAndThePickedBirthDateAndGenderWhenTheScreenTurns() throws Exception {
		login(context, "9000000001", "pass1");
		AirHost.call(context, "vansh_MyOrg");
		Activity org = AirHost.next(context.getActivity());
		openTab(org, "tab_settings");
		clickText(org, "Add member");
		ActivityController<MyOrgAddMemberActivity> turned = Robolectric.buildActivity(MyOrgAddMemberActivity.class, shadowOf(org).getNextStartedActivity()).setup();
		Activity form = turned.get();
		((EditText) form.findViewById(R.id.edit_surname)).setText("Reddy");
		((EditText) form.findViewById(R.id.edit_name)).setText("సీత");
		form.findViewById(R.id.btnCalendar).performClick();
		AirHost.idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 4, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clickText(form, "Gender female");
		((Spinner) form.findViewById(R.id.spinner_profession_type)).setSelection(1);
		((EditText) form.findViewById(R.id.edit_email)).setText("sita@example.com");
		((EditText) form.findViewById(R.id.edit_phoneno)).setText("9000000077");
		((EditText) form.findViewById(R.id.edit_password)).setText("pass77");
		turned.recreate(); // the device turns
		AirHost.idle();
		clickText(turned.get(), "Submit");

		JSONObject m = Backend.store().find("members", "phonenumber", "9000000077");
		assertEquals("సీత 1990-05-12 F", m.getString("firstname") + " " + m.getString("dob") + " " + m.getString("gender"));
		assertTrue(AirHost.sentSecurely("add_organisation_member.php"));
	}

	@Test
	public void isAutoJoinTellsWhetherTheLoginKeptAnOrganisation() throws Exception {
		assertFalse(AirHost.call(context, "isAutoJoin").getAsBool());
		login(context, "9000000006", "pass6");
		assertTrue(AirHost.call(context, "isAutoJoin").getAsBool());
	}

	@Test
	public void myOrgOpensTheOrganisationKeptAtLoginWithRepliesAndInvitations() throws Exception {
		login(context, "9000000001", "pass1");
		AirHost.call(context, "vansh_MyOrg");
		Activity org = AirHost.next(context.getActivity());

		assertTrue(org instanceof MyOrgsActivity);
		assertEquals("Reddy Seva Samithi", ((JOrgItem) org.getIntent().getParcelableExtra("myorg_item")).organisation_name);
		assertTrue(org.getIntent().getBooleanExtra("exitonback", false));
		clickItem((ListView) org.findViewById(android.R.id.list), 1);
		Activity replies = AirHost.next(org);
		assertTrue(AirHost.texts(replies).contains("We will be there."));

		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(org.getPackageManager()).installPackage(whatsapp);
		clickText(org, "Invite more");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent share = shadowOf(org).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " com.whatsapp", share.getAction() + " " + share.getPackage());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join Reddy Seva Samithi online at "));
	}

	@Test
	public void createOrganisationRules() throws Exception {
		login(context, "9000000002", "pass2");
		Activity form = createForm("  ");
		pickPlace(form, 1, 1, 0);
		clickText(form, "Submit");
		assertEquals("Please enter a valid name of Organization!", ShadowToast.getTextOfLatestToast());

		form = createForm("Telugu Sangham");
		clickText(form, "Submit");
		assertEquals("Please select a state!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Backend.requests().stream().filter(r -> r.path.endsWith("create_organisation.php")).count());

		// a failed answer
		pickPlace(form, 1, 1, 0);
		Backend.stop();
		clickText(form, "Submit");
		assertTrue(dialogMessage().startsWith("Failed to create organization!"));
	}

	@Test
	public void searchAndOwnOrganisationRules() throws Exception {
		// no organisation kept: vansh_MyOrg falls back to the list
		AirHost.call(context, "vansh_MyOrg");
		assertTrue(AirHost.next(context.getActivity()) instanceof MyOrgsListActivity);

		AirHost.call(context, "vansh_SearchOrganisations");
		Activity search = AirHost.next(context.getActivity());
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals("Please enter the name, id or place of the organisation!", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.edit_search)).setText("Nowhere Club");
		search.findViewById(R.id.btnSearch).performClick();
		AirHost.idle();
		assertTrue(AirHost.texts(search).contains("No organisation found for \"Nowhere Club\""));
	}
}
