package com.velritix.ane.AirTWShare.Matrimony;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMatMyProfile;
import com.velritix.ane.AirTWShare.Models.JMatProfileData;
import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Matrimony search. Started with the member's own profile (extra "profile", JMatMyProfile) it
 * searches matches of the other gender for that profile; started without one, the gender to
 * search is chosen on the screen. Each filter (complexion, country, marital status, religion,
 * weight, education, income, profession) is picked in its range fragment, which writes the
 * choice into this screen's row and reports multi-choice values through MatSearchDataListener.
 * The matches found are shown by MatMatchesActivity.
 */
public class MatSearchActivity extends MatRangeHostActivity {

	private static final String URL_search_matches = "http://server.example/heads/search_matrimony_profiles.php";
	private static final String request_tag = "mat_search_request";

	JMatMyProfile profile;
	RadioGroup radioGroupGender;

	public MatSearchActivity() {
		super(R.id.search_container, request_tag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_search);

		profile = (savedInstanceState != null) ? (JMatMyProfile) savedInstanceState.getParcelable("profile")
				: (JMatMyProfile) getIntent().getParcelableExtra("profile");

		TextView tvSearchFor = (TextView) findViewById(R.id.textSearchFor);
		radioGroupGender = (RadioGroup) findViewById(R.id.radioGroupGender);
		if (profile != null) {
			tvSearchFor.setText("Matches for " + profile.firstname + " (Mat Id: " + profile.matid + ")");
			radioGroupGender.setVisibility(View.GONE);
		} else {
			tvSearchFor.setText("Search matrimony profiles");
			radioGroupGender.setVisibility(View.VISIBLE);
			((RadioButton) findViewById(R.id.rbtn_search_female)).setChecked(true);
		}

		initComplexion();
		onComplexionSelected("Any");
		initMaritalStatus();
		onMaritalStatusSelected("Any");
		initEducation();
		onEducationSelected("Any");
		initBodyType();
		onBodytypeSelected("Any");

		setRange(R.id.textComplexion, R.string.label_complexion);
		setRange(R.id.textCountry, R.string.label_country);
		setRange(R.id.textMaritalStatus, R.string.label_marital_status);
		setRange(R.id.textReligion, R.string.label_religion);
		setRange(R.id.textWeightRange, R.string.label_weight);
		setRange(R.id.textEducation, R.string.label_education);
		setRange(R.id.textIncomeRange, R.string.label_annual_income);
		setRange(R.id.textProfession, R.string.label_profession);

		setRangeClick(R.id.textComplexion, MatComplexionRangeFragment.class);
		setRangeClick(R.id.textMaritalStatus, MatMaritalRangeFragment.class);
		setRangeClick(R.id.textReligion, MatReligionRangeFragment.class);
		setRangeClick(R.id.textWeightRange, MatWeightRangeFragment.class);
		setRangeClick(R.id.textEducation, MatEducationRangeFragment.class);
		setRangeClick(R.id.textIncomeRange, MatIncomeRangeFragment.class);
		setRangeClick(R.id.textProfession, MatProfessionRangeFragment.class);
		findViewById(R.id.textCountry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRangeFragment(new MatCountryRangeFragment(R.id.textCountry, R.string.label_country));
			}
		});

		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchMatches();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (profile != null)
			outState.putParcelable("profile", profile);
		super.onSaveInstanceState(outState);
	}

	// ============================================================
	// Range rows

	final void setRange(int textId, int labelId) {
		TextView tv = (TextView) findViewById(textId);
		String title = getResources().getString(labelId);
		SpannableStringBuilder str = new SpannableStringBuilder(title + "Any");
		str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(str);
	}

	final void setRangeClick(int textId, final Class<? extends DialogFragment> fragmentClass) {
		findViewById(textId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showRangeFragment(fragmentClass.newInstance());
				} catch (Exception e) {
					Extension.log("Exception while creating " + fragmentClass.getSimpleName() + ": " + e.getMessage());
				}
			}
		});
	}

	// ============================================================
	// Search

	final void onMatchesLoaded(String response) {
		JMatProfileData data = JMatProfileData.parseJson(response);
		if (data.profiles.size() < 1) {
			showToast("No matching profiles found!\nTry with fewer filters.");
			return;
		}
		Intent i = new Intent(this, MatMatchesActivity.class);
		i.putExtra("matches", response);
		startActivity(i);
	}

	final void searchMatches() {
		if (!Utils.isInternetConnected(this)) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			return;
		}

		final Map<String, String> params = new HashMap<String, String>();
		params.put("matid", getMatId());
		params.put("user_id", Utils.getMemberId(this));
		params.put("gender", getSearchGender());
		params.put("complexion", getComplexion());
		params.put("country", getRangeValue(R.id.textCountry, R.string.label_country));
		params.put("marital_status", getMaritalStatus());
		params.put("religion", getRangeValue(R.id.textReligion, R.string.label_religion));
		params.put("weight", getRangeValue(R.id.textWeightRange, R.string.label_weight));
		params.put("education", getEducation());
		params.put("income_currency", getSelectedCurrency());
		params.put("annual_income", getRangeValue(R.id.textIncomeRange, R.string.label_annual_income));
		params.put("profession", getRangeValue(R.id.textProfession, R.string.label_profession));
		params.put("search", "yes");

		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST, URL_search_matches,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						showBusy(false);
						Extension.log("SUCCESS RESPONSE: " + response);
						onMatchesLoaded(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showBusy(false);
						Extension.log("ERROR RESPONSE: " + error.getMessage());
						showToast("Error connecting to server!\nCheck your internet connection and try again.");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Utils.dumpParams(URL_search_matches, params);
				return params;
			}
		};
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
		Extension.addToRequestQueue(this, req, request_tag, false);
	}

	// ============================================================
	// MatSearchDataListener implementation (the choices of the range fragments are kept in MatRangeHostActivity)

	@Override
	public String getSearchGender() {
		if (profile != null)
			return TextUtils.equals(profile.gender, "M") ? "F" : "M";
		return (radioGroupGender.getCheckedRadioButtonId() == R.id.rbtn_search_male) ? "M" : "F";
	}

	@Override
	public String getMatId() {
		return (profile != null) ? String.valueOf(profile.matid) : "";
	}

	/** A search saves no preferences; the matches are shown instead. */
	@Override
	public void onPrefsSaved(JPartnerPrefs preferences) {
		searchMatches();
	}

	/** A search starts from no saved preferences. */
	@Override
	public JPartnerPrefs getPartnerPrefs() {
		return null;
	}
}
