package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JAddresses;
import com.velritix.ane.AirTWShare.Models.JLanguageData;
import com.velritix.ane.AirTWShare.Models.JMatMyProfile;
import com.velritix.ane.AirTWShare.Models.JMatProfileData;
import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.Models.JReligionData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Matrimony search. Started with the member's own profile (extra "profile", JMatMyProfile) it
 * searches matches of the other gender for that profile; started without one, the gender to
 * search is chosen on the screen. Each filter (complexion, country, marital status, religion,
 * weight, education, income, profession) is picked in its range fragment, which writes the
 * choice into this screen's row and reports multi-choice values through MatSearchDataListener.
 * The matches found are shown by MatMatchesActivity.
 */
public class MatSearchActivity extends Activity implements MatSearchDataListener {

	private static final String URL_search_matches = "http://server.example/heads/search_matrimony_profiles.php";
	private static final String request_tag = "mat_search_request";

	JMatMyProfile profile;
	RadioGroup radioGroupGender;

	JReligionData religionData;
	JLanguageData languageData;

	private List<String> mComplexionList = new ArrayList<String>();
	private List<String> mMaritalList = new ArrayList<String>();
	private List<String> mEducationList = new ArrayList<String>();
	private List<String> mBodyTypeList = new ArrayList<String>();
	private String mCurrency = "Any";
	private String mCountryCode = "";
	private String mState = "";
	private String mCity = "";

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

	@Override
	protected void onStop() {
		Extension.cancelPendingRequests(request_tag);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// the range fragments close themselves through back
		FragmentManager mgr = getFragmentManager();
		if (mgr.getBackStackEntryCount() == 0) {
			super.onBackPressed();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mgr.popBackStack();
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

	final void showRangeFragment(DialogFragment fragment) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.search_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/** The value a range row shows after its label ("Any", "Fair,Dark", " 45 Kg - 60 Kg"...). */
	final String getRangeValue(int textId, int labelId) {
		String text = ((TextView) findViewById(textId)).getText().toString();
		String title = getResources().getString(labelId);
		if (text.startsWith(title))
			text = text.substring(title.length());
		return text.trim();
	}

	static String join(List<String> list) {
		String result = "";
		for (String s : list) {
			if (!TextUtils.isEmpty(result)) result += ",";
			result += s;
		}
		return result;
	}

	final String readRawText(int rawId) {
		String json = "";
		InputStream is = null;
		try {
			is = getResources().openRawResource(rawId);
			json = Utils.loadTextFile(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return json;
	}

	// ============================================================
	// Search

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean flag) {
		if (flag)
			Progressor.show(this, "", "Please wait...");
		else
			Progressor.dismiss();
	}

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
	// MatSearchDataListener implementation

	@Override
	public void onCurrencySelected(String currency) {
		mCurrency = currency;
	}

	@Override
	public String getSelectedCurrency() {
		return mCurrency;
	}

	@Override
	public void initEducation() {
		mEducationList = new ArrayList<String>();
	}

	@Override
	public void onEducationSelected(String education) {
		mEducationList.add(education);
	}

	@Override
	public String getEducation() {
		return join(mEducationList);
	}

	@Override
	public void onCountrySelected(String countryCode) {
		mCountryCode = countryCode;
	}

	@Override
	public String getSelectedCountryCode() {
		return mCountryCode;
	}

	@Override
	public void onStateSelected(String state) {
		mState = state;
	}

	@Override
	public String getSelectedState() {
		return mState;
	}

	@Override
	public void onCitySelected(String city) {
		mCity = city;
	}

	@Override
	public String getSelectedCity() {
		return mCity;
	}

	@Override
	public void initBodyType() {
		mBodyTypeList = new ArrayList<String>();
	}

	@Override
	public void onBodytypeSelected(String bodytype) {
		mBodyTypeList.add(bodytype);
	}

	@Override
	public String getBodyType() {
		return join(mBodyTypeList);
	}

	@Override
	public void initComplexion() {
		mComplexionList = new ArrayList<String>();
	}

	@Override
	public void onComplexionSelected(String complexion) {
		mComplexionList.add(complexion);
	}

	@Override
	public String getComplexion() {
		return join(mComplexionList);
	}

	@Override
	public void initMaritalStatus() {
		mMaritalList = new ArrayList<String>();
	}

	@Override
	public void onMaritalStatusSelected(String status) {
		mMaritalList.add(status);
	}

	@Override
	public String getMaritalStatus() {
		return join(mMaritalList);
	}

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

	@Override
	public JReligionData getReligionData() {
		if (religionData == null)
			religionData = JReligionData.parseJson(readRawText(R.raw.religions));
		return religionData;
	}

	@Override
	public JLanguageData getLanguageData() {
		if (languageData == null)
			languageData = JLanguageData.parseJson(readRawText(R.raw.languages));
		return languageData;
	}

	/** The search filters by country only, so no state/city list is loaded. */
	@Override
	public JAddresses getAddresses() {
		return null;
	}
}
