/*
 * A teacher zone screen that reads a student's details from its launch intent, shows the installed
 * app version and fetches an expert config from a backend. When the config arrives, the list of
 * previous support numbers and the latest app version are parsed from it. The update button is
 * then shown if the server version is newer, and the user may be asked to save a support contact.
 * Button taps are routed by view id to handlers that log a tracking event through SMService and
 * open other screens. Some screens are started for a result, so the zone can close itself when a
 * child screen reports success.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ECCourseListActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.ECRewardsHelpActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Earnings.EarningsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.TeacherQuestionsActivity;
import com.velritix.ane.AirTWShare.SugarMaths.Services.SMService;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMTeacherZoneActivity extends FragmentActivity{

	/**
	 * Request codes for startActivityForResult. They must stay distinct, because onActivityResult
	 * tells the child screens apart only by these values.
	 */
	private static final int REQUEST_STUDENT_SECTION = 0x01;
	private static final int REQUEST_INVITE_TEACHERS = 0x371;
	private static final int REQUEST_SAVE_CONTACT = 0x02;
	private static final int REQUEST_SCHOOLWORK = 0x8ca6;

	/**
	 * Intent extra keys. The same keys are read in onCreate and forwarded unchanged to the student
	 * panel in onClickStudentSection.
	 */
	private static final String KEY_STUDENT_NAME = "student_name";
	private static final String KEY_STUDENT_ID = "stud_id";
	private static final String KEY_STUDENT_ALPHANUMERIC_ID = "stud_id_alphanumeric";
	private static final String KEY_CLASS = "stud_class";
	private static final String KEY_LINKAGE = "linkage";
	private static final String KEY_HAS_SCHOOLINFO = "has_school_info";
	private static final String KEY_NEW_STUDENT = "is_new_student";

	private static final String URL_get_expertconfig = "http://app-backend.example/api/get_expertconfig.php";
	private static final String URL_tracking = "http://app-backend.example/api/update_expert_tracking.php";

	private static final String request_tag = "request_expertconfig";

	private String student_name;
	private int stud_id;
	private int stud_class_no;
	private String stud_id_alphanumeric;
	private String stud_class;
	private String linkage;
	private String has_school_info;
	private boolean is_new_student;

	/**
	 * Default used until the config response replaces it. updateVersionView reads it as 10000
	 * after removing the dots.
	 */
	private String latest_version = "100.0.0";
	private Button btnUpdateApp;

	private int count_teachers_invited = 0;

	Handler		mHandler;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smac_teacher_zone1);
		Intent i = getIntent();
		this.student_name = i.getStringExtra(KEY_STUDENT_NAME);
		this.stud_id = i.getIntExtra(KEY_STUDENT_ID, 0);
		this.stud_id_alphanumeric = i.getStringExtra(KEY_STUDENT_ALPHANUMERIC_ID);
		this.stud_class = i.getStringExtra(KEY_CLASS);
		this.linkage = i.getStringExtra(KEY_LINKAGE);
		this.has_school_info = i.getStringExtra(KEY_HAS_SCHOOLINFO);
		this.is_new_student = i.getBooleanExtra(KEY_NEW_STUDENT, false);

		mHandler = new Handler();

		// The class number stays -1 unless stud_class is non-blank and all digits. For example,
		// "7" gives 7, "VII" gives -1, and a value too large for an int throws
		// NumberFormatException and also leaves -1.
		this.stud_class_no = -1;
		if(this.stud_class.trim().length() > 0 && TextUtils.isDigitsOnly(this.stud_class)){
			try {
				this.stud_class_no = Integer.valueOf(this.stud_class);
			} catch (NumberFormatException nfe){
				nfe.printStackTrace();
			}
		}

		this.btnUpdateApp = (Button)findViewById(R.id.btnUpdateApp);
		// Hidden until updateVersionView compares the installed version with the server version.
		this.btnUpdateApp.setVisibility(View.GONE);

		TextView version = (TextView)findViewById(R.id.textVersion);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Stored in the field versionName, which updateVersionView later parses. If the
			// package lookup fails, it stays "" and that parse throws, and the exception is caught
			// there.
			versionName = pInfo.versionName;
			int verCode = pInfo.versionCode;
			version.setText(String.format(Locale.getDefault(), "Version - " + versionName));

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version.setVisibility(View.GONE);
		}

		// Starts the network fetch last, after the views it updates (btnUpdateApp) and the
		// versionName it compares against are set.
		getExpertConfig();
	}


	@Override
	public void onBackPressed() {
		// Notifies the host through Extension before the default back handling closes the
		// activity.
		doFinishJob();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The content and student-section screens report RESULT_OK to close this zone as well,
		// passing RESULT_OK on to whatever started it.
		if(requestCode == REQUEST_SCHOOLWORK){
			if(resultCode == Activity.RESULT_OK){
				setResult(Activity.RESULT_OK);
				finish();	
			}
		}
		else if(requestCode == REQUEST_INVITE_TEACHERS){
			if(resultCode == Activity.RESULT_OK){
				// Keeps the previous count if the invite screen returns no "count" extra.
				this.count_teachers_invited = data.getIntExtra("count", this.count_teachers_invited);
			}
		}
		else if(requestCode == REQUEST_STUDENT_SECTION){
			if(resultCode == Activity.RESULT_OK){
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private final void doFinishJob(){
		Extension.dispatchEvent("STUDENT_PANEL_EXIT", "");
	}

	public void onTitleClicked(View view){
		doFinishJob();
		finish();
	}

	public void onProfileClicked(View view){
		Intent intent = new Intent(this, com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Profile.ECProfileActivity.class);
		intent.putExtra("stud_id", this.stud_id);
		startActivity(intent);
	}

	/**
	 * Each handler is chosen by the tapped view's id, so any view whose id matches one of these
	 * resources, including a cell whose id was set in code, triggers the same action.
	 */
	public void onButtonClicked(View view){
		int id = view.getId();

		if(id == R.id.btnReferTeachers){
			onClickReferTeachers();
		}
		else if(id == R.id.btnTeacherHelp){
			onClickTeacherHelp();
		}
		else if(id == R.id.btnAddContent){
			onClickAddContent();
		}
		else if(id == R.id.btnTeachingJobs){
			onClickTeachingJobs();
		}
		else if(id == R.id.btnUpdateApp){
			onClickUpdateApp();
		}
		else if(id == R.id.btnRewards){
			onClickRewards();
		}
		else if(id == R.id.btnEarnings){
			onClickEarnings();
		}
		else if(id == R.id.btnStudentSection){
			onClickStudentSection();
		}
		else if(id == R.id.btnSugar3D){
			onClickSugar3D();
		}
		else if(id == R.id.btnDigitalClassroom) {
			onClickDigitalClassroom();
		}
		if(id == R.id.btnWorksheets) {
			onClickWorksheets();
		}
		if(id == R.id.btnLessonPlans) {
			onClickLessonPlans();
		}
		if(id == R.id.btnGetCallback) {
			onClickGetCallback();
		}
	}


	final void onClickGetCallback(){
		trackEvent("needhelp");

		String phone = "+91 555-0100200";
		// ACTION_DIAL only opens the dialer with the number filled in. The user still has to place
		// the call.
		Intent callintent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
		if(callintent == null){
			AlertDialog ad = new AlertDialog.Builder(this)
					.setTitle("Error")
					.setMessage("\nPhone not available!\n")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.create();
			ad.show();
		}
		else{
			startActivity(callintent);
		}

	}

	final void onClickWorksheets(){
		trackEvent("worksheets");

		Intent i = new Intent(this, com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets.DLWorksheetsActivity.class);
		i.putExtra("stud_id", this.stud_id);
		startActivity(i);
	}
	
	final void onClickLessonPlans(){
		trackEvent("lessonplan");

		Intent i = new Intent(this, com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets.WorksheetsActivity.class);
		i.putExtra("stud_id", this.stud_id);
		i.putExtra("action_type", com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets.WorksheetsActivity.ACTION_TYPE_LESSONPLANS);
		startActivity(i);
	}
	
	final void onClickDigitalClassroom(){
		trackEvent("digital_classroom");

		// Hands control to the host through the LIVE_BATTLE event, then closes this screen.
		Extension.dispatchEvent("LIVE_BATTLE", "");
		finish();
	}

	final void onClickSugar3D(){
		trackEvent("sugar3d");

		Intent i = new Intent(this, SMSugar3dActivity.class);
		i.putExtra("stud_id", this.stud_id);
		startActivity(i);
	}

	final void onClickEarnings(){
		trackEvent("earnings");

		Intent i = new Intent(SMTeacherZoneActivity.this, EarningsActivity.class);
		i.putExtra("stud_id", stud_id);
		startActivity(i);
	}

	final void onClickRewards(){
		trackEvent("rewards");

		Intent i = new Intent(SMTeacherZoneActivity.this, ECRewardsHelpActivity.class);
		startActivity(i);
	}

	final void onClickUpdateApp(){
		final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
		try {
			// Tries the store app's market: scheme first. If no activity handles it, it falls back
			// to the web store page for the same package name.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	final void onClickReferTeachers(){
		trackEvent("refer_teachers");


		Intent i = new Intent(SMTeacherZoneActivity.this, SMSPInviteContactsActivity.class);
		i.putExtra(KEY_STUDENT_ID, this.stud_id);
		i.putExtra("invite_type", SMSPInviteContactsActivity.REFER_TEACHERS);
		i.putExtra("title", "SELECT TEACHERS");
		// Multi-select invite. The result carries how many teachers were invited, and
		// onActivityResult records it.
		i.putExtra("select_single_contact", false);
		startActivityForResult(i, REQUEST_INVITE_TEACHERS);
	}

	final void onClickTeacherHelp(){
		Intent i = new Intent(SMTeacherZoneActivity.this, TeacherQuestionsActivity.class);
		i.putExtra(KEY_STUDENT_ID, this.stud_id);
		startActivity(i);
	}

	final void onClickAddContent(){

		trackEvent("schoolcontent");

		Intent i = new Intent(this, ECCourseListActivity.class);
		i.putExtra("stud_id", this.stud_id);
		i.putExtra("stud_class", this.stud_class);
		// The numeric class is -1 when stud_class was not all digits, as parsed in onCreate.
		i.putExtra("stud_class_no", this.stud_class_no);
		startActivityForResult(i, REQUEST_SCHOOLWORK);
	}

	final void onClickTeachingJobs(){
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("STAY TUNED!");
		adb.setMessage("\n\nCOMING SOON...\n\n");
		adb.setCancelable(true);
		adb.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});
		AlertDialog ad = adb.create();
		ad.show();
	}

	/**
	 * Forwards every student extra that this activity received, and flags the launch as coming
	 * from here. RESULT_OK from that screen closes this one too.
	 */
	final void onClickStudentSection(){
		trackEvent("smstudents");

		Intent i = new Intent(SMTeacherZoneActivity.this, SMStudentPanelActivity.class);
		i.putExtra(KEY_STUDENT_NAME, student_name);
		i.putExtra(KEY_STUDENT_ID, stud_id);
		i.putExtra(KEY_STUDENT_ALPHANUMERIC_ID, stud_id_alphanumeric);
		i.putExtra(KEY_CLASS, stud_class);
		i.putExtra(KEY_LINKAGE, linkage);
		i.putExtra(KEY_HAS_SCHOOLINFO, has_school_info);
		i.putExtra(KEY_NEW_STUDENT, is_new_student);
		i.putExtra("from_expert_zone", true);
		startActivityForResult(i, REQUEST_STUDENT_SECTION);
	}

	/**
	 * Filled by onConfigLoaded from the server's previous_nos, each entry with its first three
	 * characters removed. save_number and save_number_full start with built-in values and are
	 * replaced there too.
	 */
	private String[]	previous_nos;
	private String save_number = "15550100100";
	private String save_number_full = "+49 1555 0100100";

	final void postInsertSupportContact(){
		// mHandler was created on the main thread in onCreate, so this runs on the main thread
		// after the current message finishes. runOnUiThread then runs the block immediately.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						doInsertContact();
					}
				});
			}
		});
	}

	final void doInsertContact(){
		boolean add_contact = true;
		// If any previous support number is already in the device contacts, no prompt is shown.
		// Only when none match is the user asked to save the contact.
		for(int i = 0; i < this.previous_nos.length; i++){
			String number = this.previous_nos[i];
			if(Utils.contactExists(this, number)){
				add_contact = false;
				break;
			}
		}

		if(add_contact)
			showInsertContactDialog();
	}

	final String getSupportNumber(){
		return save_number_full;
	}

	final void showInsertContactDialog(){
		// Not cancelable and has only PROCEED, so the user can only continue to the contact insert
		// screen.
		AlertDialog ad = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage("\nPlease save Study App support phone number in your contacts.\n")
				.setPositiveButton("PROCEED", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						insertSupportContact();
					}
				})
				.create();
		ad.show();
	}

	final void insertSupportContact(){
		String number = getSupportNumber();

		boolean number_found = false;

		if(!number_found){
			// Opens the system insert-contact screen with name, mobile number and type filled in.
			// The extra asks that screen to close itself once the contact is saved.
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, "STUDY APP");
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			intent.putExtra("finishActivityOnSaveCompleted", true);
			startActivityForResult(intent, REQUEST_SAVE_CONTACT);
		}


	}

	final void showBusy(boolean flag){
		if(flag)
			Progressor.show(this, "", "Please wait...");
		else
			Progressor.dismiss();
	}

	final void getExpertConfig(){
		// Without a connection it only shows a toast and returns, so the update button stays
		// hidden and no contact prompt appears.
		if(!Utils.isInternetConnected(this)){
			Utils.showShortToast(this, "NO INTERNET!\nPlease check your internet connection and try again.");
			return;
		}

		// Both the success and the error listener dismiss the progress dialog, so it does not stay
		// up after a response of either kind.
		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_expertconfig, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				showBusy(false);
				Extension.log("SUCCESS.RESPONSE: " + response);
				onConfigLoaded(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showBusy(false);
				Extension.log("ERROR.RESPONSE: " + error.getMessage());
				// On failure the default latest_version is compared with the installed version.
				updateVersionView();
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Sent as POST form fields: the student id as a decimal string plus a fixed
				// getconfig flag.
				Map<String, String> params = new HashMap<>();
				params.put("stud_id", String.valueOf(stud_id));
				params.put("getconfig", "yes");

				Utils.dumpParams(URL_get_expertconfig, params);
				return params;
			}
		};
		Extension.addToRequestQueue(this, req, request_tag, false);
	}


	final void onConfigLoaded(String response){
			try {
				JSONObject json = new JSONObject(response);
				// A missing expert_code, previous_nos or latest_version throws JSONException. The
				// catch below logs it and shows it in a dialog, and none of the later steps run.
				String expert_code = json.getString("expert_code");

				JSONArray ar = json.getJSONArray("previous_nos");
				this.previous_nos = new String[ar.length()];
				for(int i = 0; i < ar.length(); i++){
					String n = ar.getString(i);
					this.previous_nos[i] = n.substring(3);
				}

				this.latest_version = json.getString("latest_version");

				String number = this.previous_nos[0];
				this.save_number = number.substring(3); //chop off the 3-character prefix
				// save_number_full is built from the first three characters of previous_nos[0], a
				// space, and the rest after those three.
				this.save_number_full = number.substring(0,3) + " " + this.save_number;

				updateExpertCode(expert_code);
				updateVersionView();
				// Runs after previous_nos has been filled, which doInsertContact depends on.
				postInsertSupportContact();
			} catch (JSONException e) {
				e.printStackTrace();
				String msg = "JSONException occurred while parsing server response: " + e.getMessage();
				Extension.log(msg);
				Utils.showMessage(SMTeacherZoneActivity.this, "Error", msg);
			}
	}


	final void updateExpertCode(String code){
	}


	String	versionName = "";

	// shows the update button when the server version (digits only) is newer than the installed one
	final void updateVersionView(){
		try {
			// Versions are compared as integers after removing the dots and a "v_" prefix. For
			// example, installed "1.2.3" gives 123, and server "v_1.3.0" gives 130, which is
			// larger, so the button becomes visible. Any parse failure is caught and leaves the
			// button unchanged.
			int this_ver = Integer.valueOf(this.versionName.replace(".", ""));
			String latest_verstr = this.latest_version;
			this.latest_version = latest_verstr.replace("v_", "");
			int latest_ver = Integer.valueOf(this.latest_version.replace(".", ""));

			int visible = latest_ver > this_ver ? View.VISIBLE : View.GONE;
			this.btnUpdateApp.setVisibility(visible);
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	private void trackEvent(String trackcode){
		// Fire-and-forget. Each tap starts SMService with the tracking URL, student id and code,
		// and nothing here waits for the result.
		Intent service = new Intent(this, SMService.class);
		service.putExtra("url", URL_tracking);
		service.putExtra("stud_id", this.stud_id);
		service.putExtra("trackcode", trackcode);
		startService(service);
	}

}
