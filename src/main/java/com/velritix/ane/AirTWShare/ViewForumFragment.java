/*
 * Lists forum questions fetched from a server and lets the user open a question's replies or
 * report a question as abuse. The adapter is attached once the activity exists and refilled on
 * every resume by a POST keyed by the global id. A report goes through a confirmation dialog, then
 * a second POST that reuses the same lazily built queue and tag, and on success reloads the list.
 * onStop cancels both kinds of pending request through the shared tag.
 */
package com.velritix.ane.AirTWShare;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Models.JQuestion;
import com.velritix.ane.AirTWShare.Models.JQuestionData;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ViewForumFragment extends ListFragment implements AdapterView.OnItemClickListener
{

	private static final String URL_get_posts = "http://server.example/heads/view_questions.php";

	private static final String URL_abuse_question = "http://server.example/heads/abuse_question.php";

	/**
	 * Shared by the list fetch and the report request, so onStop cancels both.
	 */
	private static final String TAG_REQUEST = "tag_request_get_posts";

	ForumAdapter mAdapter;

	/**
	 * Null until the first fetch or report; both build it on demand before adding a request.
	 */
	RequestQueue requestQ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		Extension.log("ViewForumFragment.onCreateView()");
		View v = inflater.inflate(R.layout.fragment_forum, container, false);

		mAdapter = new ForumAdapter(getActivity());

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		Extension.log("ViewForumFragment.onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		setListAdapter(mAdapter);

		getListView().setOnItemClickListener(this);

		// Only warns when offline; onResume decides separately whether to fetch.
		checkInternet();
	}

	@Override
	public void onResume()
	{
		Extension.log("ViewForumFragment.onResume()");
		super.onResume();

		// Reloads on every resume, including after returning from the replies screen.
		if (Utils.isInternetConnected(getActivity())) {
			fetchData();
		}
	}

	@Override
	public void onStop()
	{
		Extension.log("ViewForumFragment.onStop()");
		if (requestQ != null) {
			requestQ.cancelAll(TAG_REQUEST);
		}
		super.onStop();
	}

	final void checkInternet()
	{
		if (!Utils.isInternetConnected(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Swaps in the whole parsed model and redraws the list.
	 */
	final void processData(final String json)
	{
		mAdapter.parseJson(json);
		mAdapter.notifyDataSetChanged();
	}

	final void setupRequestQueue()
	{
		requestQ = Volley.newRequestQueue(getActivity().getApplicationContext());
	}

	final void showBusy(boolean flag)
	{
		if (flag) {
			Progressor.show(getActivity(), "", "Please wait...");
		}
		else {
			Progressor.dismiss();
		}
	}

	final String getUserId()
	{
		return Utils.getMemberId(getActivity());
	}

	final String getGlobalId()
	{
		return Utils.getGlobalId(getActivity());
	}

	final void fetchData()
	{
		showBusy(true);

		if (requestQ == null) {
			setupRequestQueue();
		}

		StringRequest req = new StringRequest(Request.Method.POST, URL_get_posts, new Response.Listener<String>() {
			@Override
			public void onResponse(String response)
			{
				showBusy(false);
				Extension.log("SUCCESS: RESPONSE: " + response);
				processData(response);

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error)
			{
				showBusy(false);
				Extension.log("Error RESPONSE: " + error.getMessage());
				Toast.makeText(getActivity(), "Error getting data from server!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError
			{
				Map<String, String> params = new HashMap<String, String>();
				// The list is selected by the global id, while a report sends the member id
				// instead.
				params.put("global_id", getGlobalId());
				params.put("viewques", "yes");

				return params;
			}
		};

		req.setTag(TAG_REQUEST);
		// The first timeout is 10 s, with up to 3 retries, each adding twice the current timeout:
		// 10 s, 30 s, 90 s, 270 s.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0F));
		// Bypasses the response cache so each resume shows the server's current questions.
		req.setShouldCache(false);
		requestQ.add(req);

	}

	private class ForumAdapter extends BaseAdapter
	{

		JQuestionData data;

		LayoutInflater inflater;

		public ForumAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
			data = null;
		}

		public void parseJson(String json)
		{
			data = JQuestionData.parseJson(json);
		}

		public Object getData()
		{
			return data;
		}

		@Override
		public int getCount()
		{
			// Zero rows until a reply has been parsed.
			return data != null ? data.questions.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return data != null ? data.questions.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			ViewHolder holder;
			// The ViewHolder lives in the row's tag, so views are looked up once per inflated row.
			if (v == null) {
				v = inflater.inflate(R.layout.item_list_question, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) v.findViewById(R.id.text_name);
				holder.datestamp = (TextView) v.findViewById(R.id.text_datestamp);
				holder.question = (TextView) v.findViewById(R.id.text_question);

				holder.iv_report = (ImageView) v.findViewById(R.id.imageview_report);

				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}

			JQuestion q = (JQuestion) getItem(position);

			if (q != null) {
				holder.name.setText(q.firstname);
				holder.datestamp.setText(q.datestamp);
				holder.question.setText(q.question);

				// The report icon appears for every question whose user_type is not "admin"; admin
				// posts hide it.
				if (!TextUtils.equals(q.user_type, "admin")) {
					// Keeps the row position in the icon's tag so the single shared listener knows
					// which question was tapped; recycled rows overwrite it.
					holder.iv_report.setTag(position); // store position
					holder.iv_report.setOnClickListener(onClickReport);
					holder.iv_report.setVisibility(View.VISIBLE);
				}
				else {
					holder.iv_report.setVisibility(View.GONE);
				}
			}

			return v;
		}

		/**
		 * One listener instance serves every row and finds its question through the Integer
		 * position that getView stored in the icon's tag.
		 */
		final View.OnClickListener onClickReport = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				int pos = (Integer) v.getTag();

				final JQuestion ques = (JQuestion) getItem(pos);

				Extension.log(String.format(Locale.getDefault(), "REPORT: id: %d, Question: %s", ques.question_id, ques.question));

				// Nothing is sent yet; the server is contacted only if the user confirms.
				confirmReport(ques);
			}
		};

		private class ViewHolder
		{
			public TextView datestamp, name, question;

			public ImageView iv_report;
		}
	}

	/**
	 * The dialog cannot be cancelled: Yes dismisses it and reports the question, and No only
	 * dismisses it.
	 */
	final void confirmReport(final JQuestion ques)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Confirm!");
		builder.setMessage("Do you find this question inappropriate?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				reportQuestion(ques);
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Posts the question id and member id to the abuse endpoint and reloads the list on success,
	 * so the list reflects the server's state after the report.
	 */
	final void reportQuestion(final JQuestion ques)
	{
		showBusy(true);

		if (requestQ == null) {
			setupRequestQueue();
		}

		StringRequest req = new StringRequest(Request.Method.POST, URL_abuse_question, new Response.Listener<String>() {
			@Override
			public void onResponse(String response)
			{
				showBusy(false);
				Extension.log("REPORT ABUSE SUCCESS: RESPONSE: " + response);
				// The busy dialog is dismissed before fetchData shows it again for the reload.
				fetchData();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error)
			{
				showBusy(false);
				Extension.log("Error AbuseQuestion RESPONSE: " + error.getMessage());
				Toast.makeText(getActivity(), "Error communicating with server!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("question_id", String.valueOf(ques.question_id));
				params.put("user_id", getUserId());
				params.put("abuseques", "yes");

				return params;
			}
		};

		// Shares the list's tag, so leaving the screen also cancels a pending report.
		req.setTag(TAG_REQUEST);
		// Same retry schedule as the list fetch; this request does not disable the response cache.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0F));
		requestQ.add(req);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		JQuestion q = (JQuestion) mAdapter.getItem(position);

		if (q != null) {

			// The id is passed as a String extra under "question_id".
			final String questionId = String.valueOf(q.question_id);

			Intent intent = new Intent(getActivity(), ViewRepliesActivity.class);
			intent.putExtra("question_id", questionId);
			startActivity(intent);

		}

	}

}
