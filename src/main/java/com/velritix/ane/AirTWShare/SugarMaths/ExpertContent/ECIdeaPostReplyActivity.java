/*
 * Lets a student answer one question. It shows the question text passed in, posts the typed answer
 * with the student and question ids, and returns the parsed reply to the caller. The caller's
 * question_index is never sent to the server but is echoed back in the result next to the parsed
 * JIdeaResponse. Submit checks for non-blank text, hides the keyboard and posts. The screen then
 * finishes with RESULT_OK and the data, or with RESULT_CANCELED when the reply cannot be parsed. A
 * network error only shows a toast and keeps the screen open.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JIdeaResponse;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ECIdeaPostReplyActivity extends FragmentActivity {

	private static final String URL_submit = "http://www.learnapp.example/learn/save_expert_ideasreply.php";

	private static final String request_tag_submit = "tag_request_submit";
	
	private int stud_id;
	/**
	 * question_index only makes a round trip back to the caller, question_id is sent to the
	 * server, and question is only displayed.
	 */
	private int question_index;
	private int question_id;
	private String question;
	
	EditText editMessage;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smac_idea_post_reply);
		
		Intent intent = getIntent();
		stud_id = intent.getIntExtra("stud_id", 0);
		question_index = intent.getIntExtra("question_index", 0);
		// Absent int extras default to 0, and 0 is what gets posted as question_id.
		question_id = intent.getIntExtra("question_id", 0);
		question = intent.getStringExtra("question");
		
		setTitle("Post a Reply");
		
		editMessage = (EditText) findViewById(R.id.editMessage);
		TextView textQuestion = (TextView) findViewById(R.id.textQuestion);
		textQuestion.setText(question);
		
		// The answer box takes focus before onPostResume asks for the keyboard, so typed text
		// lands there.
		editMessage.requestFocus();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs on every return to the screen. toggleSoftInput flips the keyboard's visibility
		// rather than forcing it open.
		showKeypad();
	}

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	final void showKeypad() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	final void hideKeypad() {
	    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	    if (imm != null) {
	        imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
	    }
	}
	
	final void showBusy(boolean flag) {
		showBusy(flag, null, null);
	}
	
	/**
	 * A null title becomes empty and a null message becomes the default wait text, so
	 * showBusy(true) shows "Please wait...".
	 */
	final void showBusy(boolean flag, @Nullable String title, @Nullable String msg) {
		if (flag) {
			title = title == null ? "" : title;
			msg = msg == null ? "Please wait..." : msg;
			Progressor.show(this, title, msg);
		}
		else			
			Progressor.dismiss();
	}
		
	/**
	 * Nothing is posted unless validation passes, and the keyboard is hidden before the busy
	 * dialog appears.
	 */
	public void onClickSubmit(View view) {
		if (validateData()) {
			hideKeypad();
			postReply();
		}
	}

	final boolean validateData() {
		boolean isValid = true;
		
		// The text is trimmed, so input made only of whitespace is rejected with a toast.
		String msg = editMessage.getText().toString().trim();
		if (msg == null || msg.length() < 1) {
			isValid = false;
			showToast("Please type your reply!");
		}

		return isValid;
	}

	final void postReply() {

		if (!Utils.isInternetConnected(this)) {
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");
			return;
		}
		
		showBusy(true);
		
		StringRequest req = new StringRequest(Request.Method.POST, URL_submit,
			new Response.Listener<String>() {
		        @Override
		        public void onResponse(String response) {
		        	showBusy(false);
		        	Extension.log("SUCCESS.RESPONSE: " + response);
		        	onPostCompleted(response);
		        }
		    }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	showBusy(false);
		        		Extension.log("ERROR.RESPONSE: " + error.getMessage());
		        		showToast("Error posting to server. Check internet connection and try again.");
		            }
		    }) {
		            @Override
		            protected Map<String, String> getParams() throws AuthFailureError {
		            	Map<String, String> params = new HashMap<String, String>();

		                params.put("stud_id", String.valueOf(stud_id));
		                params.put("question_id", String.valueOf(question_id));
		                // The answer is read again when the request builds its parameters, trimmed
		                // the same way validation trimmed it.
		                params.put("answer", editMessage.getText().toString().trim());
		                
		                params.put("savereply", "yes");
		                Utils.dumpParams(URL_submit, params);
		                
		                return params;
		            }
		    };

		Extension.addToRequestQueue(this, req, request_tag_submit, false);
	}
	
	final void onPostCompleted(String response) {
		// Used only in the error message text below.
		final String TAG = "ECIdeaPostQuestionActivity.java";
		try {
			JSONObject root = new JSONObject(response);
			// The whole reply object is parsed into the saved answer returned to the caller.
			JIdeaResponse ans = JIdeaResponse.parseJsonObject(root);

			// Send back the data to the calling activity
			Intent data = new Intent();
			data.putExtra("item", ans);
			// The caller's index is echoed back unchanged beside the parsed answer.
			data.putExtra("question_index", question_index);
			setResult(RESULT_OK, data);
			finish();
		}
		catch (JSONException e) {
			e.printStackTrace();
			String msg = "JSONException occurred while parsing server response (in " + TAG + "): " + e.getMessage();
			Extension.log(msg);
			Utils.showLongToast(this, msg);

			// A parse failure still closes the screen, with RESULT_CANCELED and no data, after a
			// long toast that shows the exception message.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

}
