/*
 * Runs a teacher panel screen. On create it reads the teacher, student and linkage identifiers
 * from the launching intent or from saved state, and on a fresh start it places the main panel
 * fragment in the container. On each start it either POSTs for the teacher configuration through
 * the shared Volley queue or reuses the copy held in Extension, then pushes the new-leads count to
 * the main fragment and may prompt for a tuition-center location. onButtonClicked routes clicks to
 * handlers that swap fragments on the back stack, open other activities with the identifier
 * extras, open web pages, or dispatch status events to the host extension and finish.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JTeacherConfig;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class SMTeacherPanelExActivity extends FragmentActivity {

	TextView textNewLeadsCount;

    /**
     * References are kept so repeated clicks reuse the same fragment instance. When the activity
     * is recreated from saved state, onCreate returns before creating fragment1, so it stays null
     * and updateNewLeadsCount then skips the fragment update.
     */
    SMTeacherPanel1Fragment fragment1;
    SMTeacherPanelStudentsFragment fragment_students;
    SMTeacherPanelMoreFragment fragment_more;

    FrameLayout fragment_container;

    /**
     * These request codes let onActivityResult tell the practice screen's result apart from the
     * location screen's result.
     */
    private static final int REQUEST_CODE_STUDENT_PRACTICE = 11019;
    private static final int REQUEST_CODE_TUITION_CENTER_LOCATION = 11020;

	public Handler mHandler;

	/**
	 * This endpoint receives the config POST, and its value is also handed to Utils.dumpParams
	 * together with the parameters.
	 */
	private static final String URL_get_teacherconfig = "https://www.edu-host.example/api/get_teacherconfig.php";

	/**
	 * These identifiers are loaded in onCreate and written back in onSaveInstanceState under the
	 * same keys, so they survive recreation. Any of them is null if the launching intent lacked
	 * that extra.
	 */
	String 			teacherAlphaNumericId;
	String 			studentAlphaNumericId;
	/**
	 * Holds the parsed configuration, set either from the server response or from the shared
	 * Extension copy in onStart. updateNewLeadsCount and onClickViewTutors read it, so both need
	 * it set first.
	 */
	JTeacherConfig 	mTeacherConfig;		
	String 			mTeacherId;
	int 			mNewLeadsCount;

	/**
	 * The config request carries this tag so that onStop can cancel it while it is still pending.
	 */
	private static final String request_tag = "tag_request_get_newleads";

	private int onBoardingStep = 0;
	/**
	 * The caller's linkage extra names a screen to open on resume. After use it becomes
	 * LINK_TEACHER_PANEL, so the jump happens only once.
	 */
	private static final String LINK_STUDENT_PRACTICE = "student_practice";
	private static final String LINK_LEADS = "leads";
	private static final String LINK_TEACHER_PANEL = "teacher_panel";
	String mLinkage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.smac_teacher_panel);		

		mHandler = new Handler();

		//get teacher-id
		if(savedInstanceState == null)
		{
			// On first launch the identifiers come from the intent; on recreation the branch below
			// reads the bundle written by onSaveInstanceState.
			Intent intent = getIntent();	    	
			mTeacherId = intent.getStringExtra("teacher_id");
			teacherAlphaNumericId = intent.getStringExtra("teacher_alphanumeric_id");
			studentAlphaNumericId = intent.getStringExtra("student_alphanumeric_id");
			mLinkage = intent.getStringExtra("linkage");
		}
		else
		{
			mTeacherId = savedInstanceState.getString("teacher_id");
			teacherAlphaNumericId = savedInstanceState.getString("teacher_alphanumeric_id");
			studentAlphaNumericId = savedInstanceState.getString("student_alphanumeric_id");
			mLinkage = savedInstanceState.getString("linkage");			
		}
		
		//track device info
		Utils.trackDeviceInfoEvent(this, "teacher_id", mTeacherId);

		//set title
		String title = String.format(Locale.getDefault(), "Teacher Panel (%s)", mTeacherId);
		// For example, teacher id 42 gives the title "Teacher Panel (42)".
		setTitle(title);
		
		fragment_container = (FrameLayout) findViewById(R.id.fragment_container);
		// If the layout has no fragment_container, no fragment is added. On recreation the
		// fragment manager restores the fragment that was already attached, so adding one here
		// would stack a second copy.
		if(fragment_container != null)
		{
			//if there is already an saved instance that we are restoring then just return

			if(savedInstanceState != null)
				return;

			//create an instance of fragment1
			fragment1 = new SMTeacherPanel1Fragment();
			
			// The main fragment gets all launching extras, identifiers included, as its arguments.
			fragment1.setArguments(getIntent().getExtras());

			//add fragment to the fragment container
			getSupportFragmentManager().beginTransaction()
			.add(R.id.fragment_container, fragment1, "FRAGMENT_ONE")
			.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys match the ones read in onCreate and onRestoreInstanceState. super runs last, so
		// the same bundle also carries the fragment state.
		outState.putString("teacher_id", mTeacherId);
		outState.putString("teacher_alphanumeric_id", teacherAlphaNumericId);
		outState.putString("student_alphanumeric_id", studentAlphaNumericId);
		outState.putString("linkage", mLinkage);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		//get state values
		mTeacherId = savedInstanceState.getString("teacher_id");
		// Reads the same four keys as the saved-state branch of onCreate.
		teacherAlphaNumericId = savedInstanceState.getString("teacher_alphanumeric_id");
		studentAlphaNumericId = savedInstanceState.getString("student_alphanumeric_id");
		mLinkage = savedInstanceState.getString("linkage");

		//... and call super class
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The config is fetched only while the shared static copy is null, so once per process
		// after a successful parse. Later starts reuse that shared copy; ask_location is re-checked
		// after resume.
		if(Extension.teacherConfig == null)
			getTeacherConfig();
		else
		{
			// Reusing the shared copy still refreshes the leads count shown by the main fragment.
			mTeacherConfig = Extension.teacherConfig;
			updateNewLeadsCount();
		}
	}

	@Override
	protected void onStop() {
		// After cancellation Volley does not deliver the pending config response, so dataLoaded is
		// not run for a screen that is no longer visible.
		Extension.cancelPendingRequests(request_tag);//cancel all requests tagged with "request_tag"	
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

    /**
     * Builds the on-screen bounds of the image view with the given id from its screen position and
     * its size. For example, a 100x50 view at (20, 300) gives left 20, top 300, right 120, bottom
     * 350. If the id matches no view, an empty Rect is returned.
     */
    final Rect getVisibleRectForButton(int id)
    {
        ImageView img_view = (ImageView)findViewById(id);
        Rect rect = new Rect();
        if(img_view != null) {
            int[] location = new int[2];
            img_view.getLocationOnScreen(location);
            rect = new Rect(location[0], location[1], location[0] + img_view.getWidth(), location[1] + img_view.getHeight());
        }

        return rect;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The prompt appears again on every resume while ask_location stays true in the shared
        // config; a RESULT_OK from the location screen clears it.
        if(Extension.teacherConfig != null && Extension.teacherConfig.ask_location)
            askLocationDialog();

        // Only the practice and leads values cause a jump. Any other non-empty value is left
        // unchanged.
        if(mLinkage != null && mLinkage.length() >= 1) {

            if(mLinkage.equals(LINK_STUDENT_PRACTICE))
            {
                mLinkage = LINK_TEACHER_PANEL;
                onClickStudentPractice();
            }
            else
            if(mLinkage.equals(LINK_LEADS))
            {
                mLinkage = LINK_TEACHER_PANEL;
                onClickTuitionLeads();
            }
        }
    }

	@Override
	public void onBackPressed() {

		// Back first pops the students or more fragment. Only when the back stack is empty does it
		// tell the host extension that the panel is exiting and finish.
		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();
		else
		{
            //dispatch event
            Extension.getContext().dispatchStatusEventAsync("TEACHER_PANEL_EXIT", "");

            Utils.finishFirstLaunch(this);
			finish();
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// A successful practice result closes this panel as well.
		case REQUEST_CODE_STUDENT_PRACTICE:
			if(resultCode== RESULT_OK)
			{
				finish();
			}
			break;
		// This branch returns early, so the location result never reaches the superclass handler.
		case REQUEST_CODE_TUITION_CENTER_LOCATION:
			// Clearing the flag in the shared config keeps onPostResume from showing the location
			// prompt again.
			if(resultCode == RESULT_OK)
				Extension.teacherConfig.ask_location = false;			
			return;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	final void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows or hides the Progressor busy indicator with an empty title. Calls must pair true with
	 * a later false, as the two listeners in getTeacherConfig do.
	 */
	final void showBusy(boolean flag)
	{				
		String title = "";
		String message = "Please wait...";
		if(flag)
			Progressor.show(this, title, message);
		else
			Progressor.dismiss();			
	}

	final void getTeacherConfig()
	{
		// With no connection only a toast is shown and no request is sent. The shared config stays
		// null, so the next onStart tries again.
		if(!Utils.isInternetConnected(this))
		{				
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");				
		}
		else
		{
			// Both the success listener and the error listener dismiss this indicator.
			showBusy(true);

			StringRequest req = new StringRequest(Request.Method.POST, URL_get_teacherconfig, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) 
				{
					showBusy(false);
					Extension.log("SUCCESS.RESPONSE: " + response);
					dataLoaded(response);
				}
			}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Extension.log("ERROR.RESPONSE: " + error.getMessage());						
					showToast("Server Error. Check internet connection and try again.");
				}
			}){

				// Volley calls getParams when it builds the POST body, so the teacher id is read
				// when the request is sent, not when it is created.
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {

					//form the params
					Map<String, String> params = new HashMap<String, String>();
					params.put("teacher_id", mTeacherId);
					params.put("getconfig", "yes");

					Utils.dumpParams(URL_get_teacherconfig, params);

					return params;
				}

			};  

			// add request to the Volley queue
			Extension.addToRequestQueue(this, req, request_tag, false);
		}
	}

	/**
	 * The response is parsed first, then the leads count is refreshed, then a copy is stored as
	 * the shared config so later starts skip the request. A JSONException stops before the shared
	 * copy is set, so the next onStart fetches again, and the exception message is shown as a
	 * toast.
	 */
	final void dataLoaded(String response)
	{
		try {

			mTeacherConfig = JTeacherConfig.parseJson(response);
			updateNewLeadsCount();
			Extension.teacherConfig = mTeacherConfig.copy();
			if(mTeacherConfig.ask_location)
				askLocationDialog();			
		} catch (JSONException e)
		{			
			e.printStackTrace();
			showToast(e.getMessage());
		}
	}

	final void askLocationDialog()
	{
		// The prompt is skipped entirely when Extension.isOrientationApp is set.
		if(!Extension.isOrientationApp)
		{
            // The dialog cannot be cancelled, so Ok is the only way out, and it opens the map
            // screen in non-editing mode.
            AlertDialog alert = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage("Set your Tuition Center Location to get student leads near you.")
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {				
                @Override
                public void onClick(DialogInterface dialog, int which) {			        	
                    dialog.dismiss();
                    startTeacherMapActivity(false);
                }
            })
            .create();
			alert.show();
		}
	}

	/**
	 * isEditing becomes the "is_editing" extra. It is false when reached from the location prompt and
	 * true from the edit-location button.
	 */
	final void startTeacherMapActivity(boolean isEditing)
	{
		// Both entry points log the same editlocation event. The map screen's result comes back
		// under REQUEST_CODE_TUITION_CENTER_LOCATION.
		Utils.trackTeacherPanelEvent(this, mTeacherId, "0", "editlocation");

		Intent intent = new Intent(SMTeacherPanelExActivity.this, SMTeacherMapActivity.class);			
		intent.putExtra("teacher_id", mTeacherId);
		intent.putExtra("is_editing", isEditing);
		startActivityForResult(intent, REQUEST_CODE_TUITION_CENTER_LOCATION);
	}

	/**
	 * Needs mTeacherConfig to be set. The count is cached in mNewLeadsCount and passed to the main
	 * fragment only when that fragment is held.
	 */
	final void updateNewLeadsCount()
	{
		mNewLeadsCount = mTeacherConfig.newleads_count;
		if(fragment1 != null)
            fragment1.updateNewLeadsCount(mNewLeadsCount);
	}

    /**
     * A public method with a single View parameter has the form Android requires for a layout
     * onClick attribute; no code in this class calls it.
     */
    @SuppressWarnings("unused")
    public void onClickUpgradeBtn(View view)
    {
        //track info

        Utils.trackTeacherPanelEvent(getApplication(), mTeacherId,"", "upgradetch");

		// Opens the pricing page with the alphanumeric teacher id appended as the id query value.
		String url = "https://edu-host.example/pricing-tutor.php?id=" + teacherAlphaNumericId;
        Utils.openUrl(this, url);
    }

    @SuppressWarnings("unused")
    public void onClickUpdateProfileBtn(View view)
    {
        onClickUpdateProfile();
    }

    @SuppressWarnings("unused")
    public void onClickViewTutorsBtn(View view)
    {
        onClickViewTutors();
    }

	/**
	 * Central click dispatcher: each branch matches one view id and runs its action, and a click
	 * on any id not listed does nothing.
	 */
	public void onButtonClicked(View v) {
				
		int id = v.getId();

		if (id == R.id.btnAddStudents) {
			onClickAddStudents();
		} else if (id == R.id.btnAssignTasks) {
			onClickAssignTask();
		} else if (id == R.id.btnTasksStatus) {
			onClickAssignmentStatus();
		} else if (id == R.id.btnManageStudents) {
			onClickManageStudents();
		} else if (id == R.id.btnStudents) {
			onClickStudents();
		} else if (id == R.id.btnTuitionLeads) {
			onClickTuitionLeads();
		} else if (id == R.id.btnMore) {
			onClickMore();
		}
			//more-fragment
		else if (id == R.id.btnSendMessageToStudents) {
			onClickSendMessageToStudents();
		} else if (id == R.id.btnStudentPractice) {
			onClickStudentPractice();
		} else if (id == R.id.btnSugar3D) {
			onClickSugar3d();
		} else if (id == R.id.btnViewContent) {
			onClickViewContent();
		} else if (id == R.id.btnPointsHistory) {
            // Points history receives the alphanumeric id under alphanumeric_teacher_id, the same
            // key AddStudentActivity uses, not teacher_alphanumeric_id.
            Intent intent = new Intent(SMTeacherPanelExActivity.this, SMPointsHistoryActivity.class);
            intent.putExtra("teacher_id", mTeacherId);
			intent.putExtra("alphanumeric_teacher_id", teacherAlphaNumericId);
            startActivity(intent);
		} else if (id == R.id.btnMarketingKit) {
			onClickMarketingKit();
		} else if (id == R.id.btnGreetings) {
			onClickGreetings();
		} else if (id == R.id.btnRequestTestimonials) {
            // The testimonials, magic link and refer branches follow one pattern: log an event,
            // then open the screen with the teacher id and select_single_contact set to false.
            Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "testimonial");

            Intent intent = new Intent(SMTeacherPanelExActivity.this, SMRequestTestimonialsActivity.class);
            intent.putExtra("teacher_id", mTeacherId);
            intent.putExtra("select_single_contact", false);
            startActivity(intent);
		} else if (id == R.id.btnSendMagicLink) {
            Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "sendmagicpad");

            Intent intent = new Intent(SMTeacherPanelExActivity.this, SMSendMarkerLinkActivity.class);
            intent.putExtra("teacher_id", mTeacherId);
            intent.putExtra("select_single_contact", false);
            startActivity(intent);
		} else if (id == R.id.btnReferApp) {
            Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "referapp");

            Intent intent = new Intent(SMTeacherPanelExActivity.this, SMReferAppActivity.class);
            intent.putExtra("teacher_id", mTeacherId);
            intent.putExtra("select_single_contact", false);
            startActivity(intent);
		} else if (id == R.id.btnUpdateProfile) {
            onClickUpdateProfile();
		} else if (id == R.id.btnHelpContactUs) {
            Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "contactus");

            Intent intent = new Intent(SMTeacherPanelExActivity.this, SMContactusActivity.class);
			// Contact us gets an action extra whose value is the string teacher_id, a key naming
			// this entry point, a prompt message, and the teacher id itself.
			String keyAction = "action";
			intent.putExtra(keyAction, "teacher_id");
			intent.putExtra("key", "teacher_panel_more_contact_us");
			intent.putExtra("msg", "Need help with anything? Click here to get in touch with us!");
			intent.putExtra("teacher_id", mTeacherId);        	        	
			startActivity(intent);
		} else if (id == R.id.btnEditLocation) {
			startTeacherMapActivity(true);
		}
	}

	/**
	 * Replacing the fragment, rather than adding one, keeps one panel fragment in the container at
	 * a time. The back-stack entry lets onBackPressed return to the fragment it replaced.
	 */
	final void onClickStudents()
	{
		//log
		Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "studentsclick");

		//get an instance of fragment manager
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();        		

		//create fragment-two
		if(fragment_students == null)
            fragment_students = new SMTeacherPanelStudentsFragment();

		//change the current fragment with fragment-two
		fragmentTransaction.replace(R.id.fragment_container, fragment_students, "STUDENTS_FRAGMENT");

		//add to back stack so that when user presses back button it comes back to this transaction and fragment
		fragmentTransaction.addToBackStack(null);

		//commit changes
		fragmentTransaction.commit();
	}

	/**
	 * Same replace-and-back-stack pattern as onClickStudents. The teacher id is passed to the
	 * reused more fragment after the commit.
	 */
	final void onClickMore()
	{
		//log
		Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "moreclick");

		//get an instance of fragment manager
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();        		

		//create fragment-two
		if(fragment_more == null)
            fragment_more = new SMTeacherPanelMoreFragment();

		//change the current fragment with fragment-two
		fragmentTransaction.replace(R.id.fragment_container, fragment_more, "MORE_FRAGMENT");

		//add to back stack so that when user presses back button it comes back to this transaction and fragment
		fragmentTransaction.addToBackStack(null);

		//commit changes
		fragmentTransaction.commit();

		//update the teacher-id
        fragment_more.updateTeacherId(mTeacherId);
	}

	/**
	 * The assign-task, status, manage, leads, practice and marketing screens all receive the same
	 * three identifier extras.
	 */
	final void onClickAssignTask()
	{
		Intent intent = new Intent(SMTeacherPanelExActivity.this, AssignTasksActivity.class);
		intent.putExtra("teacher_id", mTeacherId);
		intent.putExtra("teacher_alphanumeric_id", teacherAlphaNumericId);
		intent.putExtra("student_alphanumeric_id", studentAlphaNumericId);
		startActivity(intent);
	}

	final void onClickAssignmentStatus()
	{
		Intent intent = new Intent(SMTeacherPanelExActivity.this, TasksStatusActivity.class);
		intent.putExtra("teacher_id", mTeacherId);
		intent.putExtra("teacher_alphanumeric_id", teacherAlphaNumericId);
		intent.putExtra("student_alphanumeric_id", studentAlphaNumericId);
		startActivity(intent);
	}

	final void onClickManageStudents()
	{
		Intent intent = new Intent(SMTeacherPanelExActivity.this, ManageStudentsActivity.class);
		intent.putExtra("teacher_id", mTeacherId);
		intent.putExtra("teacher_alphanumeric_id", teacherAlphaNumericId);
		intent.putExtra("student_alphanumeric_id", studentAlphaNumericId);
		startActivity(intent);
	}

	final void onClickAddStudents()
	{
		Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "addstudent");

		Intent intent = new Intent(SMTeacherPanelExActivity.this, AddStudentActivity.class);
		intent.putExtra("teacher_id", mTeacherId);
		intent.putExtra("alphanumeric_teacher_id", teacherAlphaNumericId);
		startActivity(intent);
	}

	/**
	 * Also reached from onPostResume when the linkage is leads; unlike most click handlers it logs
	 * no event.
	 */
	final void onClickTuitionLeads()
	{
		Intent intent = new Intent(SMTeacherPanelExActivity.this, LeadsActivity.class);
		intent.putExtra("teacher_id", mTeacherId);
		intent.putExtra("teacher_alphanumeric_id", teacherAlphaNumericId);
		intent.putExtra("student_alphanumeric_id", studentAlphaNumericId);
		startActivity(intent);
	}

	final void onClickUpdateProfile()
	{
		// The alphanumeric id fills the id parameter of the profile page URL.
		String url = String.format(Locale.getDefault(), "https://www.edu-host.example/profile/teacherprofile_step1.php?id=%s", teacherAlphaNumericId);        		

		// When Utils.isFirstTime reports true for this key, a help popup is shown and the page
		// opens when the popup closes. Otherwise the page opens directly.
		if(Utils.isFirstTime(this, "teacher_panel_more_update_profile"))
		{
			HelpPopupDialog dlg = new HelpPopupDialog();
			dlg.show(getSupportFragmentManager(), "teacher_panel_more_update_profile", "\nUpdate your online profile with detailed information about yourself to make your online Profile Professional and  impressive.\n", new HelpPopupDialog.ActionListener() {
				@Override
				public void onDialogClose() {
					Utils.openUrl(SMTeacherPanelExActivity.this, url);
				}
			});
		}
		else
		{
			Utils.openUrl(this, url);        	 
		}        		 	        	
	}

    final void onClickViewTutors()
	{
		Utils.trackTeacherPanelEvent(getApplication(), mTeacherId, "", "viewtutor");

		Intent intent = new Intent(SMTeacherPanelExActivity.this, SMViewTutorsMapActivity.class);
		intent.putExtra("teacher_id", mTeacherId);
		intent.putExtra("teacher_alphanumeric_id", teacherAlphaNumericId);
		// City name and coordinates come from mTeacherConfig, so this needs a loaded config.
		intent.putExtra("teacher_city", mTeacherConfig.city);
		intent.putExtra("teacher_city_latitude", mTeacherConfig.city_latitude);
		intent.putExtra("teacher_city_longitude", mTeacherConfig.city_longitude);
		startActivity(intent);        		
	}

    final void onClickStudentPractice()
	{
		Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "practicearea");

		Intent intent = new Intent(SMTeacherPanelExActivity.this, SMStudentPracticeActivity.class);
		intent.putExtra("teacher_id", mTeacherId);
		intent.putExtra("teacher_alphanumeric_id", teacherAlphaNumericId);
		intent.putExtra("student_alphanumeric_id", studentAlphaNumericId);
		// Started for a result so that a RESULT_OK return also closes this panel.
		startActivityForResult(intent, REQUEST_CODE_STUDENT_PRACTICE);
	}

    /**
     * Sends TEACHER_PRACTICE, carrying the student alphanumeric id, to the host extension context.
     */
    private void dispatchEvent()
    {
        Extension.getContext().dispatchStatusEventAsync("TEACHER_PRACTICE", studentAlphaNumericId);
    }

    /**
     * After the optional help popup, control passes to the host extension through dispatchEvent
     * and this panel finishes.
     */
    final void onClickViewContent()
    {
        Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "viewcontent");

        if(Utils.isFirstTime(this, "teacher_panel_view_content"))
        {
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), "teacher_panel_view_content", "\nSee all the amazing math, science and english content included in the app here.\n", new HelpPopupDialog.ActionListener() {
                @Override
                public void onDialogClose() {
                    dispatchEvent();
                    finish();
                }
            });
        }
        else
        {
            dispatchEvent();
            finish();
        }
    }

    final void onClickSendMessageToStudents()
    {
        Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "sendmsg");

        Intent intent = new Intent(SMTeacherPanelExActivity.this, SMSendMsgToStudentsActivity.class);
        intent.putExtra("teacher_id", mTeacherId);
        startActivity(intent);
    }

    final void onClickSugar3d()
    {
        Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "sugar3d");

        PackageManager packageManager = getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry, which leads to the install prompt below.
        final Intent intent = packageManager.getLaunchIntentForPackage("com.sugarscience.android");
        if(intent == null)
        {
            AlertDialog alert = new AlertDialog.Builder(SMTeacherPanelExActivity.this)
                    .setMessage("\nSugar 3D is not installed!\n\nDo you wish to install it now?\n")
                    .setNegativeButton("No, not now",new DialogInterface.OnClickListener() {                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            return;
                        }
                    })
                    .setPositiveButton("Yes, Install now",new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try 
                            {
                                // The market scheme opens a store app. If no app handles it, the
                                // ActivityNotFoundException branch opens the web store page
                                // instead.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sugarscience.android"));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } 
                            catch (ActivityNotFoundException anfe) 
                            {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.sugarscience.android")));
                            }       
                            return;
                        }
                    })
                    .setCancelable(true)
                    .create();
            alert.show();
            // Returning here ends the click; the install choice is handled only by the dialog
            // buttons.
            return;
        }

        // When the launch intent resolves to at least one activity, a first-time help popup may
        // come before the launch; otherwise the intent is started directly.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(list.size() > 0)
        {
            if(Utils.isFirstTime(this, "teacher_panel_sugar3d"))
            {
                HelpPopupDialog dlg = new HelpPopupDialog();
                dlg.show(getSupportFragmentManager(), "teacher_panel_sugar3d", "\nThis is an amazing 3d tool for Science\n", new HelpPopupDialog.ActionListener() {
                    @Override
                    public void onDialogClose() {
                        startActivity(intent);
                    }
                });
            }
            else
                startActivity(intent);
        }
        else
            startActivity(intent);
    }

    final void onClickMarketingKit()
	{
		Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "marketingkit");

		Intent intent = new Intent(SMTeacherPanelExActivity.this, SMMarketingKitActivity.class);
		intent.putExtra("teacher_id", mTeacherId);
		intent.putExtra("teacher_alphanumeric_id", teacherAlphaNumericId);
		intent.putExtra("student_alphanumeric_id", studentAlphaNumericId);
		startActivity(intent);
	}

    final void onClickGreetings()
	{
		// Both paths dispatch SHOW_GREETINGS to the host extension and then finish; on the popup
		// path this happens only after the dialog closes.
		Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "greeting");

		//build and show messages
        if(Utils.isFirstTime(SMTeacherPanelExActivity.this, "teacher_panel_more_greetings"))
        {
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), "teacher_panel_more_greetings", "\nSend branded greetings to parents, friends, relatives and grow your brand and network!\n", new HelpPopupDialog.ActionListener() {
                @Override
                public void onDialogClose() {

                    // dispatch event
					Extension.getContext().dispatchStatusEventAsync("SHOW_GREETINGS", "");

					finish();
				}
            });
        }
        else
        {
            //dispatch
			Extension.getContext().dispatchStatusEventAsync("SHOW_GREETINGS", "");
			finish();
        }

    }
}
