package com.velritix.ane.AirTWShare;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velritix.ane.AirTWShare.Models.JMessage;
import com.velritix.ane.AirTWShare.Models.JMessagesData;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Messages sent to the member's communities. Tapping one shows it in full, with its image when it
 * has one.
 */
public class ViewMessagesActivity extends ServerListActivity<JMessage> {

	private static final String URL_get_messages = "http://server.example/heads/get_community_messages.php";
	private static final String request_tag = "get_messages_request";

	public ViewMessagesActivity() {
		super(URL_get_messages, request_tag);
	}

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

		fetchIfConnected();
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

	@Override
	final void processData(String json) {
		JMessagesData md = new JMessagesData();
		md.parseJson(json);
		showItems(md.messages, "No messages!");
	}

	@Override
	final void putParams(Map<String, String> params) {
		params.put("getmessages", "yes");
	}
}
