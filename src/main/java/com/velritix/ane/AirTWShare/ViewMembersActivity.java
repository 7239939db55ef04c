package com.velritix.ane.AirTWShare;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Models.JMember;
import com.velritix.ane.AirTWShare.Models.JMembersData;

import java.util.ArrayList;
import java.util.Map;

/**
 * Members found for the search filters that MainActivity passes as extras (key_search_country,
 * key_search_state, key_search_city, key_search_language_name). Tapping a member opens
 * SendMsgActivity to write to them.
 */
public class ViewMembersActivity extends ServerListActivity<JMember> {

	private static final String URL_view_members = "http://server.example/heads/view_members.php";
	private static final String request_tag = "view_members_request";

	String mCountry, mState, mCity, mLanguage;

	public ViewMembersActivity() {
		super(URL_view_members, request_tag);
	}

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

		fetchIfConnected();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		JMember member = mAdapter.getItem(position);
		Intent intent = new Intent(this, SendMsgActivity.class);
		intent.putExtra(SendMsgActivity.KEY_PARAMETER_MEMBER, member);
		startActivity(intent);
	}

	@Override
	final void processData(String json) {
		JMembersData md = new JMembersData();
		md.parseJson(json);
		showItems(md.members, "No members found!");
	}

	@Override
	final void putParams(Map<String, String> params) {
		params.put("country", mCountry != null ? mCountry : "");
		params.put("state", mState != null ? mState : "");
		params.put("city", mCity != null ? mCity : "");
		params.put("language", mLanguage != null ? mLanguage : "");
		params.put("viewmembers", "yes");
	}
}
