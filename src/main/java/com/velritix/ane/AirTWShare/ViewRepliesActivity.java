package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Models.JRepliesData;
import com.velritix.ane.AirTWShare.Models.JReply;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Replies to one forum question (extra "question_id", as ViewForumFragment puts it). The list
 * has a "Post Reply" button that shows PostReplyFragment; once the reply is posted the fragment
 * goes back to the list, which reloads.
 */
public class ViewRepliesActivity extends Activity {

	private static final String TAG_REPLIES = "REPLIES_LIST";
	private static final String TAG_POST_REPLY = "POST_REPLY";

	private String mQuestionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mQuestionId = savedInstanceState != null ? savedInstanceState.getString("question_id")
				: getIntent().getStringExtra("question_id");

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new RepliesFragment(), TAG_REPLIES)
					.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("question_id", mQuestionId);
		super.onSaveInstanceState(outState);
	}

	public String getQuestionId() {
		return mQuestionId;
	}

	public void onClickPostReply(View v) {
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PostReplyFragment(), TAG_POST_REPLY)
				.addToBackStack(TAG_POST_REPLY)
				.commit();
	}

	/**
	 * The list of replies, fetched each time it is shown.
	 */
	public static class RepliesFragment extends ListFragment {

		private static final String URL_get_replies = "http://server.example/heads/view_responses.php";
		private static final String TAG_REQUEST = "tag_request_get_replies";

		ArrayAdapter<JReply> mAdapter;

		public RepliesFragment() {
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Button btnPostReply = new Button(getActivity());
			btnPostReply.setText("Post Reply");
			btnPostReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ViewRepliesActivity) getActivity()).onClickPostReply(v);
				}
			});
			getListView().addHeaderView(btnPostReply);

			mAdapter = new ArrayAdapter<JReply>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<JReply>()) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					JReply r = getItem(position);
					((TextView) v.findViewById(android.R.id.text1)).setText(r.response);
					((TextView) v.findViewById(android.R.id.text2)).setText(r.firstname + ", " + r.datestamp);
					return v;
				}
			};
			setListAdapter(mAdapter);
		}

		@Override
		public void onResume() {
			super.onResume();
			if (Utils.isInternetConnected(getActivity())) {
				fetchReplies();
			} else {
				Toast.makeText(getActivity(), "No Internet Connection!\nTry again.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onStop() {
			Extension.cancelPendingRequests(TAG_REQUEST);
			super.onStop();
		}

		final void processData(String json) {
			JRepliesData rd = JRepliesData.parseJson(json);
			mAdapter.clear();
			if (rd != null) {
				mAdapter.addAll(rd.responses);
			}
			mAdapter.notifyDataSetChanged();
		}

		final void fetchReplies() {
			final String questionId = ((ViewRepliesActivity) getActivity()).getQuestionId();
			Progressor.show(getActivity(), "", "Please wait...");

			StringRequest req = new StringRequest(Request.Method.POST, URL_get_replies, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Progressor.dismiss();
					Extension.log("view_responses.php SUCCESS.RESPONSE: " + response);
					if (isAdded()) processData(response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Progressor.dismiss();
					Extension.log("view_responses.php FAIL.RESPONSE: " + error.getMessage());
					if (isAdded())
						Toast.makeText(getActivity(), "Error getting data from server!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
				}
			}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("question_id", questionId);
					params.put("viewresp", "yes");
					return params;
				}
			};

			req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0F));
			Extension.addToRequestQueue(getActivity(), req, TAG_REQUEST, false);
		}
	}
}
