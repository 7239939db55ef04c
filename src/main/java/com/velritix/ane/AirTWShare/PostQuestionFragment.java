/*
 * Shows a single text box for posting a question and sends it as a Volley POST, leaving the screen
 * through the host's back action once the server answers. The member and global ids come from
 * Utils and are read when the request body is built. A progress dialog covers the request and is
 * dismissed by either listener or, if the screen stops first, by onStop.
 */
package com.velritix.ane.AirTWShare;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class PostQuestionFragment extends Fragment {
	private static final String URL_submit_question = "http://api.example/heads/add_questions.php";
	private static final String tag_request = "tag_request_submit_question";
	EditText editQuestion;
	/**
	 * Created on the first submit and torn down in onStop, so each visit to the screen starts
	 * without a queue.
	 */
	RequestQueue requestQ;

	public PostQuestionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Extension.log("PostQuestionFragment.onCreate()");
		View rootView = inflater.inflate(R.layout.fragment_post_question,
				container, false);
		this.editQuestion = (EditText) rootView.findViewById(R.id.edit_question);

		Button btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitQuestion();
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Extension.log("PostQuestionFragment.onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStop() {
		Extension.log("PostQuestionFragment.onStop()");
		if (this.requestQ != null) {
			// Cancelling by tag stops the listeners from running, and stopping the queue and
			// clearing the field makes the next submit build a fresh one; the dialog is dismissed
			// below in every case because no callback will do it.
			this.requestQ.cancelAll(tag_request);
			this.requestQ.stop();
			this.requestQ = null;
		}
		Progressor.dismiss(getActivity());
		super.onStop();
	}
	
	final String getQuestion() {
		return this.editQuestion.getText().toString();
	}

	final String getUserId() {
		return Utils.getMemberId(getActivity());
	}
	
	final String getGlobalId() {
		return Utils.getGlobalId(getActivity());
	}

	final void showToast(String msg, int duration) {
		Toast.makeText(getActivity(), msg, duration).show();
	}

	final void setupRequestQueue() {
		this.requestQ = Volley.newRequestQueue(getActivity()
				.getApplicationContext());
	}
	
	/**
	 * Any success response, whatever its body, is treated as posted and leaves the screen through
	 * the activity's back handling.
	 */
	final void onQuestionSubmitted() {
		getActivity().onBackPressed();
	}
	
	final void submitQuestion() {
		// hide keyboard
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// The text is trimmed first, so a question made only of spaces is refused with a short
		// toast and never sent.
		String question = getQuestion().trim();
		if (question != null && question.length() >= 1) {
			if (this.requestQ == null) {
				setupRequestQueue();
			}
			
			// This final copy lets the anonymous request read the trimmed text when it builds its
			// body.
			final String extquestion = question;

			StringRequest req = new StringRequest(Request.Method.POST,
					URL_submit_question,
					// SUCCESS LISTENER
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							Extension.log("add_questions.php SUCCESS.RESPONSE: "
									+ response);
							Progressor.dismiss();
							onQuestionSubmitted();
						}
					},
					// ERROR LISTENER
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Extension
									.log("add_questions.php FAIL.RESPONSE: "
											+ error.getMessage());
							Progressor.dismiss();
							showToast(
									"Error verifying OTP!\nCheck your internet connection and try again.",
									Toast.LENGTH_LONG);
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("global_id", getGlobalId());
					// The topic is fixed at 1 for every question sent from this screen.
					params.put("topic_id", "1");
					params.put("user_id", getUserId());
					params.put("question", extquestion);
					params.put("addques", "yes");
					return params;
				}
			};

			Progressor.show(getActivity(), "", "Please wait...");
			req.setTag(tag_request);
			// Zero retries means a single attempt with a ten-second timeout, after which the error
			// listener shows its toast.
			req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 2.0F));
			this.requestQ.add(req);
		} else {
			showToast("Please type your question to submit!",
					Toast.LENGTH_SHORT);
		}
	}

}
