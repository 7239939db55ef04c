package com.velritix.ane.AirTWShare;

import android.app.ListActivity;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of the member's items fetched from one server script (ViewMembersActivity,
 * ViewMessagesActivity): the request posts the member's ids with the subclass's own parameters,
 * and the answer fills mAdapter. Back hands RESULT_OK.
 */
public abstract class ServerListActivity<T> extends ListActivity {

	private final String mUrl;
	private final String mRequestTag;

	ArrayAdapter<T> mAdapter;

	ServerListActivity(String url, String requestTag) {
		mUrl = url;
		mRequestTag = requestTag;
	}

	/** Adds the script's own parameters to the member's user_id and global_id. */
	abstract void putParams(Map<String, String> params);

	/** Fills the list from the script's answer. */
	abstract void processData(String json);

	@Override
	protected void onStop() {
		Extension.cancelPendingRequests(mRequestTag);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	/** Fetches the list, or tells that there is no connection. */
	final void fetchIfConnected() {
		if (Utils.isInternetConnected(this)) {
			fetchItems();
		} else {
			Toast.makeText(this, "No Internet Connection!\nTry again.", Toast.LENGTH_LONG).show();
		}
	}

	final void showItems(List<T> items, String emptyMsg) {
		mAdapter.clear();
		mAdapter.addAll(items);
		mAdapter.notifyDataSetChanged();
		if (items.isEmpty())
			Toast.makeText(this, emptyMsg, Toast.LENGTH_SHORT).show();
	}

	final void fetchItems() {
		final String script = mUrl.substring(mUrl.lastIndexOf('/') + 1);
		Progressor.show(this, "", "Please wait...");
		StringRequest req = new StringRequest(Request.Method.POST, mUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Progressor.dismiss();
				Extension.log(script + " SUCCESS.RESPONSE: " + response);
				processData(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Progressor.dismiss();
				Extension.log(script + " FAIL.RESPONSE: " + error.getMessage());
				Toast.makeText(ServerListActivity.this, "Error getting data from server!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", Utils.getMemberId(ServerListActivity.this));
				params.put("global_id", Utils.getGlobalId(ServerListActivity.this));
				putParams(params);
				Utils.dumpParams(mUrl, params);
				return params;
			}
		};
		Extension.addToRequestQueue(this, req, mRequestTag, false);
	}
}
