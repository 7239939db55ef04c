package com.velritix.ane.AirTWShare;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Models.JMessage;
import com.velritix.ane.AirTWShare.Models.JMessagesData;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Messages sent to the member's communities. Tapping one shows it in full, with its image when it
 * has one.
 */
public class ViewMessagesActivity extends ListActivity {

	private static final String URL_get_messages = "http://server.example/heads/get_community_messages.php";
	private static final String request_tag = "get_messages_request";

	ArrayAdapter<JMessage> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Messages");

		mAdapter = new ArrayAdapter<JMessage>(this, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<JMessage>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				JMessage m = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(m.message);
				((TextView) v.findViewById(android.R.id.text2)).setText(m.community_name + ", " + m.date);
				return v;
			}
		};
		setListAdapter(mAdapter);

		if (Utils.isInternetConnected(this)) {
			fetchMessages();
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
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		JMessage m = mAdapter.getItem(position);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = Utils.dpToPx(16);
		layout.setPadding(pad, pad, pad, pad);
		TextView tv = new TextView(this);
		tv.setText(m.message);
		layout.addView(tv);
		if (!TextUtils.isEmpty(m.imagepath)) {
			NetworkImageView iv = new NetworkImageView(this);
			iv.setAdjustViewBounds(true);
			iv.setImageUrl(m.imagepath, Extension.getImageLoader(this));
			layout.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		new AlertDialog.Builder(this)
				.setTitle(m.community_name)
				.setView(layout)
				.setPositiveButton("Ok", null)
				.create()
				.show();
	}

	final void processData(String json) {
		JMessagesData md = new JMessagesData();
		md.parseJson(json);
		mAdapter.clear();
		mAdapter.addAll(md.messages);
		mAdapter.notifyDataSetChanged();
		if (md.messages.isEmpty())
			Toast.makeText(this, "No messages!", Toast.LENGTH_SHORT).show();
	}

	final void fetchMessages() {
		Progressor.show(this, "", "Please wait...");
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_messages, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Progressor.dismiss();
				Extension.log("get_community_messages.php SUCCESS.RESPONSE: " + response);
				processData(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Progressor.dismiss();
				Extension.log("get_community_messages.php FAIL.RESPONSE: " + error.getMessage());
				Toast.makeText(ViewMessagesActivity.this, "Error getting data from server!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", Utils.getMemberId(ViewMessagesActivity.this));
				params.put("global_id", Utils.getGlobalId(ViewMessagesActivity.this));
				params.put("getmessages", "yes");
				Utils.dumpParams(URL_get_messages, params);
				return params;
			}
		};
		Extension.addToRequestQueue(this, req, request_tag, false);
	}
}
