package com.velritix.ane.AirTWShare;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Models.JReferral;
import com.velritix.ane.AirTWShare.Models.JReferralData;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The contacts the member has referred to the community, with their status. "Refer a Contact"
 * picks one contact from ContactsListActivity (returned to this activity) and refers it. Once at
 * least ContactsListFragment.MIN_REFERRALS are on record the referrals count as done.
 */
public class ReferContactActivity extends ListActivity {

	private static final String URL_get_referrals = "http://api.example/heads/get_referrals.php";
	private static final String URL_save_referrals = "http://api.example/heads/save_referrals.php";
	private static final String request_tag = "referrals_request";
	private static final int REQUEST_CONTACT = 1;

	ArrayAdapter<JReferral> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("My Referrals");

		Button btnRefer = new Button(this);
		btnRefer.setText("Refer a Contact");
		btnRefer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickReferContact(v);
			}
		});
		getListView().addHeaderView(btnRefer);

		mAdapter = new ArrayAdapter<JReferral>(this, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<JReferral>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				JReferral r = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(r.firstname);
				((TextView) v.findViewById(android.R.id.text2)).setText(r.status > 0 ? "Joined" : "Invited");
				return v;
			}
		};
		setListAdapter(mAdapter);

		if (Utils.isInternetConnected(this)) {
			sendRequest(URL_get_referrals, null);
		} else {
			Toast.makeText(this, "No Internet Connection!\nTry again.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop() {
		Extension.cancelPendingRequests(request_tag);
		super.onStop();
	}

	public void onClickReferContact(View v) {
		Intent intent = new Intent(this, ContactsListActivity.class);
		intent.putExtra("select_single_contact", true);
		intent.putExtra("return_to_android", true);
		startActivityForResult(intent, REQUEST_CONTACT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK && data != null) {
			String name = data.getStringExtra("contact_name");
			String number = data.getStringExtra("contact_number");
			if (TextUtils.isEmpty(number)) {
				Toast.makeText(this, "This contact has no phone number!", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONArray contacts = new JSONArray();
			try {
				JSONObject o = new JSONObject();
				o.put("name", name);
				o.put("number", number);
				contacts.put(o);
			} catch (JSONException je) {
				je.printStackTrace();
			}
			sendRequest(URL_save_referrals, contacts.toString());
		}
	}

	final void processData(String json) {
		JReferralData rd = new JReferralData();
		rd.parseJson(json);
		if (!TextUtils.isEmpty(rd.community))
			setTitle("My Referrals - " + rd.community);
		mAdapter.clear();
		mAdapter.addAll(rd.referrals);
		mAdapter.notifyDataSetChanged();
		if (rd.referrals.size() >= ContactsListFragment.MIN_REFERRALS)
			Utils.setReferralsDone(this, true);
	}

	/**
	 * Both endpoints answer with the member's referrals; contactsJson is sent only when referring.
	 */
	final void sendRequest(final String url, final String contactsJson) {
		final String userId = Utils.getMemberId(this);
		Progressor.show(this, "", "Please wait...");
		StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Progressor.dismiss();
				Extension.log("referrals SUCCESS.RESPONSE: " + response);
				processData(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Progressor.dismiss();
				Extension.log("referrals FAIL.RESPONSE: " + error.getMessage());
				Toast.makeText(ReferContactActivity.this, "Error communicating with server!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", userId);
				if (contactsJson != null) {
					params.put("contacts", contactsJson);
					params.put("refer", "yes");
				} else {
					params.put("getreferrals", "yes");
				}
				Utils.dumpParams(url, params);
				return params;
			}
		};
		Extension.addToRequestQueue(this, req, request_tag, false);
	}
}
