/*
 * Lists one student's chapters for a chosen subject and opens a chapter's topic details when the
 * subject is maths. onCreate reads the teacher id, class, student and subject from the intent,
 * fills the header text and attaches an ArrayAdapter. Every onStart posts a request for the
 * chapters. onChaptersLoaded parses the "chapters" array and replaces the adapter's contents.
 * onStop cancels the request by its tag and hides the progress dialog. A tapped row passes its
 * chapter, together with the class and student, to SMMathsTopicDetailsActivity.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JTaskChapterStatus;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSClass;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSStudent;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSSubject;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMMathsDetailsActivity extends ListActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Shared by addToRequestQueue and cancelPendingRequests so that onStop can cancel exactly this
	 * request.
	 */
	private static final String request_tag_get_task_chapters = "tag_get_task_chapters";
	private static final String URL_get_task_chapters = "http://www.tutorapp.example/app/getteacher_tasks.php";

	MathsChaptersAdapter mAdapter;

	JTSClass mClass;
	JTSStudent mStudent;
	JTSSubject mSubject;

	String mTeacherId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.smac_maths_details);

		// The class, student and subject extras are dereferenced right below and again in
		// getParams, so the launching intent must supply all three.
		Intent intent = getIntent();
		mTeacherId = intent.getStringExtra("teacher_id");
		mClass = intent.getParcelableExtra("class");
		mStudent = intent.getParcelableExtra("student");
		mSubject = intent.getParcelableExtra("subject");

		setTitle(mSubject.name);

		TextView textName = (TextView) findViewById(R.id.textName);
		textName.setText(mStudent.stud_name);
		TextView textClass = (TextView) findViewById(R.id.textClass);
		textClass.setText("Class - " + mClass.class_name + ",");
		TextView textSchoolName = (TextView) findViewById(R.id.textSchoolName);
		textSchoolName.setText(mStudent.stud_school);

		// The adapter is given the row layout and its text view id; getView then overwrites that
		// text with each chapter's getText1().
		mAdapter = new MathsChaptersAdapter(this, R.layout.smli_maths_details, R.id.textChapterName);
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetching on every start refreshes the list after returning from the topic screen; any
		// request still pending is cancelled in onStop.
		fetchChapters();
	}

	@Override
	protected void onStop() {
		Extension.cancelPendingRequests(request_tag_get_task_chapters);
		Progressor.dismiss(this);
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		JTaskChapterStatus chap = mAdapter.getItem(position);
		// Only the maths subject leads anywhere, and taps on other subjects do nothing. The name
		// is trimmed and compared without case, so " Maths " matches.
		if (mSubject.name.trim().equalsIgnoreCase("maths")) {
			launchTopicDetailActivity(chap);
		}

	}

	/**
	 * The subject itself is not forwarded; the target screen gets the teacher id, class, student
	 * and the tapped chapter.
	 */
	final void launchTopicDetailActivity(JTaskChapterStatus chapter) {
		Intent intent = new Intent(this, SMMathsTopicDetailsActivity.class);
		intent.putExtra("teacher_id", mTeacherId);
		intent.putExtra("class", mClass);
		intent.putExtra("student", mStudent);
		intent.putExtra("chapter", chapter);
		startActivity(intent);
	}

	final void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean busy) {
		if (busy)
			Progressor.show(this, "", "Please wait...");
		else
			Progressor.dismiss();
	}

	/**
	 * Used to report JSON parse failures in a cancelable dialog with a single Ok button.
	 */
	final void showMessage(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setCancelable(true)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.create()
				.show();
	}

	/***
	 * Fetches chapters of student for the specified subject.
	 */
	final void fetchChapters() {
		if (!Utils.isInternetConnected(this)) {
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");
		} else {
			showBusy(true);

			StringRequest req = new StringRequest(Request.Method.POST,
					URL_get_task_chapters, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							showBusy(false);

							// successful response
							// parse the response
							Extension.log("SUCCESS.RESPONSE: " + response);
							onChaptersLoaded(response);

						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// error response
							showBusy(false);
							Extension.log("ERROR.RESPONSE: "
									+ error.getMessage());
							showToast("Error getting tasks! Check internet connection and try again.");
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					HashMap<String, String> params = new HashMap<String, String>();
					// The server identifies the list by student id, subject id and subject name,
					// plus the flag gettasks=yes.
					params.put("stud_id", String.valueOf(mStudent.stud_id));
					params.put("subject_id", String.valueOf(mSubject.id));
					params.put("subject", mSubject.name);
					params.put("gettasks", "yes");
					Utils.dumpParams(URL_get_task_chapters, params);
					return params;
				}
			};

			Extension.addToRequestQueue(this, req,
					request_tag_get_task_chapters, false);
		}
	}

	final void onChaptersLoaded(String json) {
		// Chapters are collected here first, so the adapter is left alone until parsing has
		// finished.
		List<JTaskChapterStatus> data = new ArrayList<JTaskChapterStatus>();

		try {
			JSONObject obj = new JSONObject(json);

			JSONArray ar = obj.getJSONArray("chapters");
			for (int i = 0; i < ar.length(); i++) {
				// obj is reused for each array element, since the top-level object is no longer
				// needed once ar is read.
				obj = ar.getJSONObject(i);
				JTaskChapterStatus chap = JTaskChapterStatus.parseJsonObject(obj);
				// Entries for which parseJsonObject returns null are skipped. For example, if the
				// array has two entries and the second yields null, only the first is shown.
				if (chap != null) {
					data.add(chap);
				}
			}

			// The rows are replaced only when at least one chapter parsed; a response with
			// "chapters":[] leaves the previous rows on screen.
			if (data.size() > 0) {
				mAdapter.clear();
				mAdapter.addAll(data);
				mAdapter.notifyDataSetChanged();
			}

		} catch (JSONException e) {
			// A missing "chapters" key or malformed JSON ends up here: the message is shown in a
			// dialog and logged, and the adapter is left untouched.
			e.printStackTrace();
			String msg = e.getMessage();
			showMessage("Error", msg);
			Extension.log(msg);
		}

	}

	/**
	 * Keeps the row layout and text view ids so getView can find the text view inside each row.
	 */
	private class MathsChaptersAdapter extends ArrayAdapter<JTaskChapterStatus> {

		int itemResourceId;
		int textResourceId;

		public MathsChaptersAdapter(@NonNull Context context,
				@LayoutRes int resource, @IdRes int textViewResourceId) {
			super(context, resource, textViewResourceId);
			itemResourceId = resource;
			textResourceId = textViewResourceId;
		}

		@Override
		@NonNull
		public View getView(int position, @Nullable View convertView,
				@NonNull ViewGroup parent) {
			// super.getView inflates or reuses the row and sets its text from toString(); the next
			// lines replace that text with getText1().
			View v = super.getView(position, convertView, parent);
			TextView tv = (TextView) v.findViewById(textResourceId);
			JTaskChapterStatus tcs = getItem(position);
			tv.setText(tcs.getText1());

			return v;
		}

	}

}
