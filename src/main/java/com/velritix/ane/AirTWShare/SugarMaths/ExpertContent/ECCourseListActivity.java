/*
 * Fetches a student's class and subject catalogue from the server and fills one container with one
 * of two fragments, chosen by the shape of the reply. A selection screen appears when no choice is
 * saved yet or when the saved choice comes back for editing. Otherwise a subject list appears. The
 * three requests share one tag and the busy flag, so onStop can drop whatever call is pending and
 * onRestart can reissue the catalogue fetch. Fragment callbacks drive the rest. Saving posts the
 * choice and then refetches the catalogue. Editing removes the list and fetches the saved choice.
 * Opening a subject launches the school-work screen for a result, and success there closes this
 * screen as well.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.ECSubjectsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECCourseData;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECSubject;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECSubjectsData;
import com.velritix.ane.AirTWShare.SugarMaths.SMSchoolWorkActivity;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * ALGORITHM
 * 
 * When the user enters this page, we make a network call to obtain the list of classes & subjects for student.
 * 
 * If the student has not selected his classes yet, or the saved selection is returned for editing,
 * ECSelectSubjectsFragment is loaded so that the student can do his selections, after which,
 * the selections are sent to server and saved.
 * 
 * Otherwise ECSubjectsFragment is loaded which will let the student open a subject.
 */

public class ECCourseListActivity extends FragmentActivity implements ECSubjectsListener {

	/**
	 * Request code that onActivityResult matches to recognise a return from the school-work
	 * screen.
	 */
	private static final int REQUEST_SCHOOLWORK = 36006;
	
	private static final String URL_get_course_list = "http://www.learnapp.example/learn/get_expert_classes_subjects.php";
	private static final String URL_get_saved_course_list = "http://www.learnapp.example/learn/get_expert_selected_classes_subjects.php";
	private static final String URL_save_course_list = "http://www.learnapp.example/learn/save_expert_classes_subjects.php";
	
	/**
	 * One tag for all three requests, so the single cancel call in onStop covers whichever of them
	 * is pending.
	 */
	private static final String request_tag = "tag_request";
	
	/**
	 * Each tag is given when a fragment is added and used again to find that fragment and remove
	 * it before the next screen loads.
	 */
	private static final String TAG_FRAGMENT_SUBJECT_LIST = "ECSubjectsFragment";
	private static final String TAG_FRAGMENT_SELECT_SUBJECTS = "ECSelectSubjectsFragment";
	
	/**
	 * TITLE1 is set with the selection fragment and TITLE2 with the subject list.
	 */
	private static final String TITLE1 = "SELECT YOUR SUBJECTS";
	private static final String TITLE2 = "SELECT A SUBJECT";
	
	private String stud_class;
	private int stud_class_no;
	/**
	 * Read from the launching intent, defaulting to 0 when the extra is absent. It is sent as the
	 * stud_id parameter of every request and passed on to the school-work screen.
	 */
	private int stud_id;
	
	/**
	 * Set by showBusy(true) before a request is queued and cleared in both callbacks. onStop
	 * copies it into reload_on_restart, so a fetch cut off by stopping is redone when the screen
	 * comes back.
	 */
	private boolean busy;
	private boolean reload_on_restart;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smac_course_list);
		
		Intent intent = getIntent();
		stud_id = intent.getIntExtra("stud_id", 0);
		stud_class = intent.getStringExtra("stud_class");
		stud_class_no = intent.getIntExtra("stud_class_no", 0);

		// The fetch starts at once, and its reply decides which fragment fills the container.
		getCourseList();
	}
	
	@Override
	protected void onStop() {
		// Drops any pending request under the shared tag before the screen stops.
		Extension.cancelPendingRequests(request_tag);
		// If a call was in flight, its result is lost. So a refetch is remembered for onRestart,
		// and the progress dialog is dismissed here rather than left to a callback of the
		// cancelled call.
		reload_on_restart = busy;
		if (reload_on_restart)
			Progressor.dismiss(this);
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Refetches only when onStop interrupted a call. The flag is cleared first so later
		// restarts do nothing. The catalogue fetch is reissued whichever of the three requests was
		// cut off.
		if (reload_on_restart) {
			reload_on_restart = false;
			getCourseList();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SCHOOLWORK:
			// Success in the school-work screen is passed up as RESULT_OK and closes this screen
			// too. Any other result leaves the user on the subject list.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	final void showMessage(String title, String msg) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(true)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create().show();
	}
	
	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Keeps busy in step with the progress dialog. Every request path calls this with true before
	 * queueing and with false in both its success and error callbacks.
	 */
	final void showBusy(boolean flag) {
		busy = flag;
		if (flag) 
			Progressor.show(this, "", "Please wait...");
		else			
			Progressor.dismiss();
	}
	
	/**
	 * Posts stud_id with getclassdata=yes and hands the raw reply to dataLoaded. With no
	 * connection only a toast appears and busy stays false, so onRestart will not retry.
	 */
	final void getCourseList() {

		if (!Utils.isInternetConnected(this)) {
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");
			return;
		}
		
		showBusy(true);
		
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_course_list,
			new Response.Listener<String>() {
		        @Override
		        public void onResponse(String response) {
		        	showBusy(false);
		        	Extension.log("SUCCESS.RESPONSE: " + response);
		        	dataLoaded(response);
		        }
		    }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	showBusy(false);
		        		Extension.log("ERROR.RESPONSE: " + error.getMessage());
		        		showToast("Error contacting server. Check internet connection and try again.");
		            }
		    }) {
		            @Override
		            protected Map<String, String> getParams() throws AuthFailureError {
		            	Map<String, String> params = new HashMap<String, String>();
		            	
		                params.put("stud_id", String.valueOf(stud_id));
		                params.put("getclassdata", "yes");
		                Utils.dumpParams(URL_get_course_list, params);
		                
		                return params;
		            }
		    };

		Extension.addToRequestQueue(this, req, request_tag, false);
	}
	
	/**
	 * Works like getCourseList but asks for the saved choice (getselectedclassdata=yes). The reply
	 * goes through the same dataLoaded branching, where its classes key routes it to the selection
	 * fragment for editing.
	 */
	final void getSavedCourseList() {

		if (!Utils.isInternetConnected(this)) {
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");
			return;
		}
		
		showBusy(true);
		
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_saved_course_list,
			new Response.Listener<String>() {
		        @Override
		        public void onResponse(String response) {
		        	showBusy(false);
		        	Extension.log("SUCCESS.RESPONSE: " + response);
		        	dataLoaded(response);
		        }
		    }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	showBusy(false);
		        		Extension.log("ERROR.RESPONSE: " + error.getMessage());
		        		showToast("Error contacting server. Check internet connection and try again.");
		            }
		    }) {
		            @Override
		            protected Map<String, String> getParams() throws AuthFailureError {
		            	Map<String, String> params = new HashMap<String, String>();

		                params.put("stud_id", String.valueOf(stud_id));
		                params.put("getselectedclassdata", "yes");
		                Utils.dumpParams(URL_get_saved_course_list, params);

		                return params;
		            }
		    };

		Extension.addToRequestQueue(this, req, request_tag, false);
	}
	
	/**
	 * Picks the screen from the reply. If classesnotselected is true, an empty selection screen is
	 * shown. Otherwise a classes key means a saved choice was returned, so per-class counts are
	 * rebuilt and then shown for editing. Anything else is parsed as the chosen subjects for the
	 * list. getBoolean throws when the key is missing or not a boolean, which falls into the catch
	 * and its toast.
	 */
	final void dataLoaded(String response) {
		try {
			JSONObject root = new JSONObject(response);
			boolean classes_not_selected = root.getBoolean("classesnotselected");
			if (classes_not_selected) {
				// The model parser is given the raw string again, not the already-parsed root.
				JECCourseData full_course = JECCourseData.parseJson(response);
				loadSelectSubjectsFragment(full_course);
			}
			else if (root.has("classes")) {
				JECCourseData full_course = JECCourseData.parseJson(response);
				// Counts must be filled in before the fragment is created from this object.
				processSelection(full_course);
				loadSelectSubjectsFragment(full_course);
			}
			else {
				JECSubjectsData subjects_data = JECSubjectsData.parseJson(response);
				loadSubjectsFragment(subjects_data);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			showToast("Error reading data from server. Please try again.");
		}
	}
	
	/*
	 * This function is called when the saved selection of the student is loaded.
	 * We are calculating, for each class, the number of subjects that has been selected by student
	 */
	final void processSelection(JECCourseData course) {
		// Example: a class whose subjects have isSelected true, false, true gets selectedCount
		// raised by 2. Counts are added to whatever value parsing left, so running this twice on
		// one object counts each selected subject twice.
		for (int i = 0; i < course.classes.size(); i++) {
			for (int x = 0; x < course.classes.get(i).subjects.size(); x++) {
				if (course.classes.get(i).subjects.get(x).isSelected) {
					course.classes.get(i).selectedCount++;
				}
			}
		}
	}
	
	/**
	 * Replaces whatever sits in fragment_container, using slide animations, and tags the fragment
	 * so onSendFinished can find it. commit schedules the change rather than applying it at once.
	 */
	final void loadSelectSubjectsFragment(JECCourseData data) {
		ECSelectSubjectsFragment fragment = ECSelectSubjectsFragment.createInstance(data);

    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();    	
    	transaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
    	transaction.replace(R.id.fragment_container, fragment, TAG_FRAGMENT_SELECT_SUBJECTS);
    	transaction.commit();

    	setTitle(TITLE1);
	}
	
	/**
	 * Same transaction for the subject list, tagged so onClickEditCourse can find and remove it.
	 */
	final void loadSubjectsFragment(JECSubjectsData subjects_data) {
		ECSubjectsFragment fragment = ECSubjectsFragment.createInstance(subjects_data);
		
    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();    	
    	transaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
    	transaction.replace(R.id.fragment_container, fragment, TAG_FRAGMENT_SUBJECT_LIST);
    	transaction.commit();
    	
		setTitle(TITLE2);
	}
	
	// Callback of ECSubjectsListener
	@Override
	public void onSubjectsSelected(String class_idArr, String subject_idArr, int board_id) {
		// The fragment supplies the class and subject ids already joined into strings, and they
		// are posted exactly as given.
		sendToServer(stud_id, class_idArr, subject_idArr, board_id);
	}

	// Callback of ECSubjectsListener
	@Override
	public void onClickedSubject(JECSubject clicked_subject) {
		// class_no stays 0 unless class_name is a non-blank string of digits that fits an int. For
		// example, "7" gives 7, while "7A" gives 0. "99999999999" also gives 0, via the caught
		// NumberFormatException. The length check matters because isDigitsOnly accepts an empty
		// string.
		int class_no = 0;
		// This local shadows the field, so the class of the clicked subject, not the intent's
		// class, is what goes to the next screen.
		String stud_class = clicked_subject.class_name;
		
		if (stud_class.trim().length() > 0 && TextUtils.isDigitsOnly(stud_class)) {
			try {
				class_no = Integer.valueOf(stud_class);
			}
			catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		Intent intent = new Intent(this, SMSchoolWorkActivity.class);
		intent.putExtra("stud_id", stud_id);
		intent.putExtra("stud_class", stud_class);
		intent.putExtra("stud_class_no", class_no);
		intent.putExtra("subject", clicked_subject.subject);

		// Launched for a result so a RESULT_OK under REQUEST_SCHOOLWORK can close this screen.
		startActivityForResult(intent, REQUEST_SCHOOLWORK);
	}
	
	// Callback of ECSubjectsListener
	@Override
	public void onClickEditCourse() {
		// The list is removed before the fetch, so the container stays empty until the saved
		// choice arrives and loadSelectSubjectsFragment fills it.
		ECSubjectsFragment fragment = (ECSubjectsFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_SUBJECT_LIST);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}
		getSavedCourseList();
	}
	
	/*
	 * This function will send the course list selection to the server after student has selected all this classes and subjects.
	 */
	final void sendToServer(final int stud_id, final String class_idArr, final String subject_idArr, final int board_id) {
		if (!Utils.isInternetConnected(this)) {
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");
			return;
		}
		
		showBusy(true);
		
		StringRequest req = new StringRequest(Request.Method.POST, URL_save_course_list,
			new Response.Listener<String>() {
		        @Override
		        public void onResponse(String response) {
		        	showBusy(false);
		        	Extension.log("SUCCESS.RESPONSE: " + response);
		        	onSendFinished(response);
		        }
		    }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	showBusy(false);
		        		Extension.log("ERROR.RESPONSE: " + error.getMessage());
		        		showToast("Error contacting server. Check internet connection and try again.");
		            }
		    }) {
		            @Override
		            protected Map<String, String> getParams() throws AuthFailureError {
		            	Map<String, String> params = new HashMap<String, String>();
		            	
		                // These are the method's final parameters captured by the anonymous
		                // request. This stud_id shadows the field, and onSubjectsSelected passes
		                // the field value.
		                params.put("stud_id", String.valueOf(stud_id));
		                params.put("class_idArr", class_idArr);
		                params.put("subject_idArr", subject_idArr);
		                params.put("board_id", String.valueOf(board_id));
		                params.put("saveclassdata", "yes");
		                Utils.dumpParams(URL_save_course_list, params);
		                
		                return params;
		            }
		    };

		Extension.addToRequestQueue(this, req, request_tag, false);
	}
	
	/**
	 * The reply body is not examined. After the save, the selection fragment is removed and the
	 * catalogue refetched, and the new reply decides which screen comes next.
	 */
	final void onSendFinished(String response) {
		ECSelectSubjectsFragment fragment = (ECSelectSubjectsFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_SELECT_SUBJECTS);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}
		getCourseList();
	}

}
