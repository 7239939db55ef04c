package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Fragment;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * What the forms that add or edit one entry of a matrimony profile (family member, relative)
 * share: posting the form (of type T) to url with the profile's matid, the entry's autonum when
 * editing, the form's own fields and "update" or "add"; the answer goes to onFormSaved. Requests
 * under requestTag are cancelled when the fragment stops.
 */
abstract class MatSaveFormFragment<T> extends Fragment {
	private final String url;
	private final String requestTag;

	boolean editing;
	private boolean busy;

	MatSaveFormFragment(String url, String requestTag) {
		this.url = url;
		this.requestTag = requestTag;
	}

	/** The matid of the profile the entry belongs to. */
	abstract String getMatId();

	/** Puts the form's own fields (all but matid, autonum and update/add) into params. */
	abstract void putFormFields(Map<String, String> params, T form);

	abstract void onFormSaved(String response, T form);

	@Override
	public void onStop() {
		Extension.cancelPendingRequests(requestTag);
		if(busy) showBusy(false);
		super.onStop();
	}

	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean flag) {
		busy = flag;
		if(flag) Progressor.show(getActivity(), "", "Please wait...");
		else Progressor.dismiss();
	}

	final void postForm(final T form, final int autonum) {
		if(!Utils.isInternetConnected(getActivity())) {
			showToast("No internet connection!\nPlease connect to internet and try again.");
			return;
		}

		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST,
			url,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					showBusy(false);
					Extension.log("SUCCESS.RESPONSE: " + response);
					onFormSaved(response, form);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Extension.log("ERROR.RESPONSE: " + error.getMessage());
					showToast("Error connecting to server!\nPlease check your internet connection and try again.");
				}
			}
		) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("matid", getMatId());
				if(editing) params.put("autonum", String.valueOf(autonum));
				putFormFields(params, form);
				params.put(editing ? "update" : "add", "yes");

				Utils.dumpParams(url, params);
				return params;
			}
		};
		Extension.addToRequestQueue(getActivity(), req, requestTag, new DefaultRetryPolicy(30000, editing ? 3 : 0, 2), true);
	}
}
