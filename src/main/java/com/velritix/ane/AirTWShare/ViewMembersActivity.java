package com.velritix.ane.AirTWShare;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Models.JMember;
import com.velritix.ane.AirTWShare.Models.JMembersData;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Members found for the search filters that MainActivity passes as extras (key_search_country,
 * key_search_state, key_search_city, key_search_language_name). Tapping a member opens
 * SendMsgActivity to write to them.
 */
public class ViewMembersActivity extends ListActivity {

	private static final String URL_view_members = "http://server.example/heads/view_members.php";
	private static final String request_tag = "view_members_request";

	ArrayAdapter<JMember> mAdapter;

	String mCountry, mState, mCity, mLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		mCountry = i.getStringExtra("key_search_country");
		mState = i.getStringExtra("key_search_state");
		mCity = i.getStringExtra("key_search_city");
		mLanguage = i.getStringExtra("key_search_language_name");

		setTitle("Members: " + mCity + ", " + mState + ", " + mCountry + " (" + mLanguage + ")");

		mAdapter = new ArrayAdapter<JMember>(this, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<JMember>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				JMember m = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(m.name + " (" + m.age + ")");
				StringBuilder sb = new StringBuilder();
				if (!TextUtils.isEmpty(m.fathername)) sb.append("S/o, D/o: ").append(m.fathername).append('\n');
				if (!TextUtils.isEmpty(m.designation)) sb.append(m.designation);
				if (!TextUtils.isEmpty(m.companyname)) sb.append(sb.length() > 0 && !TextUtils.isEmpty(m.designation) ? ", " : "").append(m.companyname);
				if (!TextUtils.isEmpty(m.designation) || !TextUtils.isEmpty(m.companyname)) sb.append('\n');
				sb.append(m.locality).append(TextUtils.isEmpty(m.locality) ? "" : ", ").append(m.city);
				((TextView) v.findViewById(android.R.id.text2)).setText(sb.toString());
				return v;
			}
		};
		setListAdapter(mAdapter);

		if (Utils.isInternetConnected(this)) {
			fetchMembers();
		} else {
			Toast.makeText(this, "No Internet Connection!\nTry again.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop() {
		Extension.cancelPendingRequests(request_tag);
		super.onStop();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		JMember member = mAdapter.getItem(position);
		Intent intent = new Intent(this, SendMsgActivity.class);
		intent.putExtra(SendMsgActivity.KEY_PARAMETER_MEMBER, member);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	final void processData(String json) {
		JMembersData md = new JMembersData();
		md.parseJson(json);
		mAdapter.clear();
		mAdapter.addAll(md.members);
		mAdapter.notifyDataSetChanged();
		if (md.members.isEmpty())
			Toast.makeText(this, "No members found!", Toast.LENGTH_SHORT).show();
	}

	final void fetchMembers() {
		Progressor.show(this, "", "Please wait...");
		StringRequest req = new StringRequest(Request.Method.POST, URL_view_members, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Progressor.dismiss();
				Extension.log("view_members.php SUCCESS.RESPONSE: " + response);
				processData(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Progressor.dismiss();
				Extension.log("view_members.php FAIL.RESPONSE: " + error.getMessage());
				Toast.makeText(ViewMembersActivity.this, "Error getting data from server!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", Utils.getMemberId(ViewMembersActivity.this));
				params.put("global_id", Utils.getGlobalId(ViewMembersActivity.this));
				params.put("country", mCountry != null ? mCountry : "");
				params.put("state", mState != null ? mState : "");
				params.put("city", mCity != null ? mCity : "");
				params.put("language", mLanguage != null ? mLanguage : "");
				params.put("viewmembers", "yes");
				Utils.dumpParams(URL_view_members, params);
				return params;
			}
		};
		Extension.addToRequestQueue(this, req, request_tag, false);
	}
}
