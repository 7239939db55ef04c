/*
 * Lets the user pick chapters for an exam subject and posts the picks to a server. onCreate reads
 * the intent extras and binds an empty list to the adapter. onPostResume fetches chapters through
 * requestData while nothing is loaded, and dataLoaded parses the reply into the adapter. The
 * Submit button runs submitChapters, which asks for confirmation and then calls sendSubmitData.
 * The OK button of the success dialog returns RESULT_OK, while Back or Cancel returns
 * RESULT_CANCELED, and onStop cancels both tagged requests.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JExamSubject;
import com.velritix.ane.AirTWShare.Models.JSMExamChapter;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.PortionsAdapter;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortionsActivity extends ListActivity {

	private static final String URL_get_chapters = "https://app.example/api/get_exam_chaptersdata.php";
	/**
	 * Request tags let onStop cancel in-flight chapter and submit requests separately through
	 * Extension.cancelPendingRequests.
	 */
	private static final String request_tag_chapters = "chapters_request_tag";
	private static final String URL_submit_portion = "https://www.app.example/api/update_school_examportion.php";
	private static final String request_tag_submit = "assign_request_tag";
	
	/**
	 * Tested by onPostResume to decide whether to fetch; dataLoaded replaces it with a fresh list
	 * and copies the parsed items into the adapter with addAll.
	 */
	List<JSMExamChapter> mData;
	PortionsAdapter mAdapter;
	ListView mListView;
	private JExamSubject mSubject;
	private int stud_id;
	private String mClass;
	private String mSchoolId;
	private String mExamType;
	/**
	 * Assigned from the server reply in dataLoaded.
	 */
	private int mSubjectId;
	private int mExamId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.smac_portions);
		
		Intent intent = getIntent();
		mSubject = intent.getParcelableExtra("subject");
		// Missing int extras default to 0, so exam_id is posted as "0" when the caller omits it.
		stud_id = intent.getIntExtra("stud_id", 0);
		mClass = intent.getStringExtra("stud_class");
		mExamType = intent.getStringExtra("examtype");
		mExamId = intent.getIntExtra("exam_id", 0);
		
		mListView = getListView();
		mData = new ArrayList<JSMExamChapter>();
		// The adapter's items carry the isSelected flag that submitChapters reads back.
		mAdapter = new PortionsAdapter(this, R.layout.smli_portion, R.id.simpleCheckedTextView, mData);
		mListView.setAdapter(mAdapter);
		
		setTitle("Select Portions/Chapters");
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitChapters();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller sees
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Fetching only while no chapters are loaded keeps later resumes from adding the same rows
		// to the adapter again; an empty or failed load is retried on the next resume.
		if(mData == null || mData.size() < 1)
			requestData(mSubject);
	}

	@Override
	protected void onStop() {
		// Cancelling by tag stops Volley from delivering responses that would open dialogs after
		// the activity stops; the spinner for this activity is also dismissed.
		Extension.cancelPendingRequests(request_tag_chapters);
		Extension.cancelPendingRequests(request_tag_submit);
		Progressor.dismiss(this);
		super.onStop();
	}
	
	/**
	 * Joins the ids of selected items with commas; for example, selecting the items with chapter
	 * ids 3 and 7 gives "3,7" with count 2.
	 */
	final void submitChapters() {
		StringBuilder sb = new StringBuilder();
		boolean firstitem = true;
		int count = 0;
		for(int i=0;i<mAdapter.getCount();i++) {
			JSMExamChapter item = mAdapter.getItem(i);
			if(item.isSelected) {
				if(!firstitem)
					sb.append(",");
				sb.append(item.chapter_id);
				firstitem = false;
				count++;
			}
		}
		
		Extension.log("SELECTED CHAPTER IDS: "+sb.toString());
		
		// firstitem is still true only when no item was selected.
		if(firstitem) {
			showMessage("Info", "No chapter selected!");
		} else {
			// A final copy is needed because the Submit listener captures it.
			final String chapter_ids = sb.toString();
			AlertDialog.Builder builder = new AlertDialog.Builder(PortionsActivity.this);
			// The dialog cannot be dismissed by tapping outside, so the user must choose Submit or
			// Cancel.
			builder.setCancelable(false)
				   .setTitle("Assign")
				   .setMessage(String.format(Locale.getDefault(), "You have selected %d chapters.", count))
				   .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendSubmitData(chapter_ids);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				 
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
		}
	}
	
	/*
	 * Show alert message
	 */
	final void showMessage(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PortionsActivity.this);
		builder.setTitle(title)
			   .setMessage(msg)
			   .setCancelable(true)
			   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			 
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
	}
	
	/*
	 * Show toast message
	 */
	final void showToast(String msg) {
		Toast.makeText(PortionsActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	final void showBusy(boolean flag) {
		if(flag)
			Progressor.show(PortionsActivity.this, "", "Please wait...");
		else
			Progressor.dismiss();
	}
	
	/*
	 * Request data from the server
	 */
	final void requestData(final JExamSubject subject) {
		// Without a connection only a toast appears, and neither the spinner nor the request is
		// started.
		if(!Utils.isInternetConnected(PortionsActivity.this)) {
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");
		} else {
			
			showBusy(true);
			
			// Make a request to fetch data
			// Volley's StringRequest to perform HTTP Request
			StringRequest req = new StringRequest(
					Request.Method.POST,  // This is the HTTP Method (POST in this case)
					URL_get_chapters,   // This is the URL to which to Post the data
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// The spinner is dismissed first in both listeners, so it never
							// outlives the response.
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
							showToast("Error getting data. Check internet connection and try again.");
						}
					}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					// Volley calls getParams when it encodes the POST body, sending subject_id
					// from the argument, stud_id from the intent, and the fixed get=chaptersdata.
					Map<String, String> params = new HashMap<String, String>();
					params.put("subject_id", String.valueOf(subject.subject_id));
					params.put("stud_id", String.valueOf(stud_id));
					params.put("get", "chaptersdata");
					Utils.dumpParams(URL_get_chapters, params);
					return params;
				}
			};
			// The request is queued under request_tag_chapters so that onStop can cancel it.
			Extension.addToRequestQueue(PortionsActivity.this, req, request_tag_chapters, false);
		}
	}
	
	/*
	 * Method called when the response from the server is retrieved.
	 */
	final void dataLoaded(String jsonResponse) {
		// A new list is built on each load; the adapter's own contents are extended through addAll
		// below.
		mData = new ArrayList<JSMExamChapter>();
		try {
			JSONObject root = new JSONObject(jsonResponse);
			// These values overwrite mClass from the intent; a missing key throws JSONException,
			// which skips the rest and leaves the adapter unchanged.
			mClass = root.getString("stud_class");
			mSchoolId = root.getString("schoolID");
			mSubjectId = root.getInt("subject_id");

			JSONArray ar = root.getJSONArray("chapters");
			for(int i=0; i<ar.length(); i++) {
				JSONObject obj = ar.getJSONObject(i);
				// Chapters that parseJsonObject returns as null are skipped.
				JSMExamChapter chap = JSMExamChapter.parseJsonObject(obj);
				if(chap!=null)
					mData.add(chap);
			}
			
			// The adapter is only touched when at least one chapter was parsed.
			if(mData.size() > 0) {
				mAdapter.addAll(mData);
				mAdapter.notifyDataSetChanged();
			}
		} catch (JSONException jex) {
			jex.printStackTrace();
			Extension.log("JSONException occurred while parsing server response (in SMSchoolWorkActivity.java): "+jex.getMessage());
			showToast("Error reading chapters data. Please try again.");
		}
	}
	
	/**
	 * Posts the comma-separated chapter ids built by submitChapters for the exam id taken from the
	 * intent.
	 */
	final void sendSubmitData(final String chapter_ids) {
		if(!Utils.isInternetConnected(PortionsActivity.this)) {
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");
		} else {
			
			showBusy(true);
			
			// Make a request to submit the selected chapters
			// Volley's StringRequest to perform HTTP Request
			StringRequest req = new StringRequest(
					Request.Method.POST,  // This is the HTTP Method (POST in this case)
					URL_submit_portion,   // This is the URL to which to Post the data
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							showBusy(false);
							Extension.log("SUCCESS.RESPONSE: " + response);
							AlertDialog.Builder builder = new AlertDialog.Builder(PortionsActivity.this);
							// The dialog is not cancelable, so the activity finishes only through
							// its OK button, which calls onPostSubmit.
							builder.setMessage("Selected chapters/portion submitted.")
								   .setCancelable(false)
								   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									onPostSubmit();
								}
							});
							
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showBusy(false);
							Extension.log("ERROR.RESPONSE: " + error.getMessage());
							showToast("Error submitting data. Check internet connection and try again.");
						}
					}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("exam_id", String.valueOf(mExamId));
					// chapterlist carries the joined ids unchanged, for example "3,7", and
					// updateportion is always "yes".
					params.put("chapterlist", chapter_ids);
					params.put("updateportion", "yes");
					Utils.dumpParams(URL_submit_portion, params);
					return params;
				}
			};
			Extension.addToRequestQueue(PortionsActivity.this, req, request_tag_submit, false);
		}
	}
	
	final void onPostSubmit() {
		// RESULT_OK is set before finish so that the calling activity receives it.
		setResult(RESULT_OK);
		finish();
	}
}
