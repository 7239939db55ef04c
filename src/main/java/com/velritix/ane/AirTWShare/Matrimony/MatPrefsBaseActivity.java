package com.velritix.ane.AirTWShare.Matrimony;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the partner preference screens (basic, location, religious) share: they edit one part of
 * the preferences of a matrimony profile (extras "prefs" and "matid"); saving posts all the
 * preferences with that part changed (applyChanges) and hands the new ones back as "newprefs".
 */
abstract class MatPrefsBaseActivity extends MatRangeHostActivity {
	private static final String URL_save_prefs = "http://backend.example/heads/add_partner_preferences.php";

	private final int layoutId;
	private final String request_tag;

	String matid;
	JPartnerPrefs prefs;
	JPartnerPrefs newprefs;

	MatPrefsBaseActivity(int layoutId, int rangeContainerId, String requestTag) {
		super(rangeContainerId, requestTag);
		this.layoutId = layoutId;
		this.request_tag = requestTag;
	}

	/** Shows this screen's part of prefs (firstTime: not restored from a saved state). */
	abstract void initViews(boolean firstTime);

	/** Writes this screen's part, as the views show it, into p. */
	abstract void applyChanges(JPartnerPrefs p);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		if(savedInstanceState == null) {
			Intent i = getIntent();
			prefs = i.getParcelableExtra("prefs");
			matid = i.getStringExtra("matid");
		} else {
			prefs = savedInstanceState.getParcelable("prefs");
			matid = savedInstanceState.getString("matid");
		}
		if(prefs == null) {
			// no preferences saved yet for this profile: start from "Any" everywhere
			prefs = new JPartnerPrefs("Any", "Any", "Any", "Any", "Any", "Any", "Any", "Any", "Any", "Any",
					"Any", "Any", "Any", "Any", "Any", "Any", "", "Any", "Any", "Any", "Any");
		}

		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePrefs();
			}
		});

		initViews(savedInstanceState == null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("prefs", prefs);
		outState.putString("matid", matid);
		super.onSaveInstanceState(outState);
	}

	// =========================================================
	// Helpers
	// =========================================================

	final void formatTitle(int controlId, int titleId, String curValue) {
		TextView tv = (TextView)findViewById(controlId);
		String title = getResources().getString(titleId);
		SpannableStringBuilder str = new SpannableStringBuilder(title + (TextUtils.isEmpty(curValue) ? "Any" : curValue));
		str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(str);
	}

	final void setSpinnerItems(Spinner spinner, List<String> items, String selected) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		int index = items.indexOf(selected);
		if(index >= 0) spinner.setSelection(index);
	}

	final String getSpinnerValue(Spinner spinner) {
		Object item = spinner.getSelectedItem();
		return (item != null) ? item.toString() : "Any";
	}

	// =========================================================
	// Saving
	// =========================================================

	final void onPrefsSavedToServer(String response) {
		showToast("Preferences saved!");
		onPrefsSaved(newprefs);
	}

	/** Posts all the preferences of the profile, with this screen's part changed. */
	final void savePrefs() {
		if(!Utils.isInternetConnected(this)) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			return;
		}

		Parcel p = Parcel.obtain();
		prefs.writeToParcel(p, 0);
		p.setDataPosition(0);
		newprefs = JPartnerPrefs.CREATOR.createFromParcel(p);
		p.recycle();
		applyChanges(newprefs);

		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST,
			URL_save_prefs,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					showBusy(false);
					Extension.log("SUCCESS RESPONSE: " + response);
					onPrefsSavedToServer(response);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Extension.log("ERROR RESPONSE: " + error.getMessage());
					showToast("Error connecting to server!\nCheck your internet and try again.");
				}
			}
		) {
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("matid", getMatId());
				// Basic info
				params.put("age", newprefs.age);
				params.put("height", newprefs.height);
				params.put("body_type", newprefs.body_type);
				params.put("complexion", newprefs.complexion);
				params.put("annual_income", newprefs.annual_income);
				params.put("income_currency", newprefs.income_currency);
				params.put("education", newprefs.education);
				params.put("profession", newprefs.profession);
				params.put("marital_status", newprefs.marital_status);
				params.put("kuja_dosham", newprefs.kuja_dosham);
				// Position/Location
				params.put("country", newprefs.country);
				params.put("state", newprefs.state);
				params.put("city", newprefs.city);
				params.put("citizenship", newprefs.citizenship);
				// Religion
				params.put("religion", newprefs.religion);
				params.put("language", newprefs.language);
				params.put("community", newprefs.community);
				params.put("sub_caste", newprefs.sub_caste);
				params.put("star", newprefs.star);
				params.put("gotram", newprefs.gotram);
				params.put("religion_id", newprefs.religion_id);

				Utils.dumpParams(URL_save_prefs, params);
				return params;
			}
		};
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2));
		Extension.addToRequestQueue(this, req, request_tag, false);
	}

	// ============================================================
	// MatSearchDataListener implementation (the rest is in MatRangeHostActivity)

	/** Partner preferences are not tied to one gender here. */
	@Override
	public String getSearchGender() { return "Any"; }

	@Override
	public String getMatId() { return matid; }

	@Override
	public void onPrefsSaved(JPartnerPrefs preferences) {
		Intent data = new Intent();
		data.putExtra("newprefs", preferences);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public JPartnerPrefs getPartnerPrefs() { return prefs; }
}
