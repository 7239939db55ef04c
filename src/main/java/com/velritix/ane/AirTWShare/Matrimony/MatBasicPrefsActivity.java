package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.velritix.ane.AirTWShare.Models.JCity;
import com.velritix.ane.AirTWShare.Models.JCommonData;
import com.velritix.ane.AirTWShare.Models.JLanguageData;
import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.Models.JReligionData;
import com.velritix.ane.AirTWShare.Models.JState;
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
 * Edits the basic partner preferences of a matrimony profile (extras "prefs" and "matid"): age
 * and height ranges, body type, language, complexion and marital status (the last two in their
 * range fragments). Saving posts all the preferences and hands the new ones back as "newprefs".
 */
public class MatBasicPrefsActivity extends Activity implements MatSearchDataListener {
	private static final String URL_save_prefs = "http://backend.example/heads/add_partner_preferences.php";
	private static final String request_tag = "tag_save_basic_prefs";

	String matid;
	JPartnerPrefs prefs;
	JPartnerPrefs newprefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_basic_prefs);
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

	@Override
	protected void onStop() {
		Extension.cancelPendingRequests(request_tag);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// the range fragments close themselves through back
		FragmentManager mgr = getFragmentManager();
		if(mgr.getBackStackEntryCount() == 0) {
			super.onBackPressed();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mgr.popBackStack();
	}

	Spinner spinnerAgeFrom, spinnerAgeTo, spinnerHeightFrom, spinnerHeightTo, spinnerBodyType, spinnerLanguage;

	final void initViews(boolean firstTime) {
		spinnerAgeFrom = (Spinner)findViewById(R.id.spinner_age_from);
		spinnerAgeTo = (Spinner)findViewById(R.id.spinner_age_to);
		spinnerHeightFrom = (Spinner)findViewById(R.id.spinner_height_from);
		spinnerHeightTo = (Spinner)findViewById(R.id.spinner_height_to);
		spinnerBodyType = (Spinner)findViewById(R.id.spinner_body_type);
		spinnerLanguage = (Spinner)findViewById(R.id.spinner_language);

		String[] age = splitRange(prefs.age);
		setSpinnerItems(spinnerAgeFrom, getAgeList(), age[0]);
		setSpinnerItems(spinnerAgeTo, getAgeList(), age[1]);
		String[] height = splitRange(prefs.height);
		setSpinnerItems(spinnerHeightFrom, getHeightList(), height[0]);
		setSpinnerItems(spinnerHeightTo, getHeightList(), height[1]);

		List<String> bodyTypes = new ArrayList<String>();
		bodyTypes.add("Any");
		for(String b : getResources().getStringArray(R.array.body_type_array)) bodyTypes.add(b);
		setSpinnerItems(spinnerBodyType, bodyTypes, prefs.body_type);

		List<String> languages = new ArrayList<String>();
		languages.add("Any");
		for(JCommonData lang : getLanguageData().languages) languages.add(lang.name);
		setSpinnerItems(spinnerLanguage, languages, prefs.language);

		formatTitle(R.id.textComplexion, R.string.label_complexion, prefs.complexion);
		formatTitle(R.id.textMaritalStatus, R.string.label_marital_status, prefs.marital_status);
		findViewById(R.id.textComplexion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRangeFragment(new MatComplexionRangeFragment());
			}
		});
		findViewById(R.id.textMaritalStatus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRangeFragment(new MatMaritalRangeFragment());
			}
		});
	}

	static List<String> getAgeList() {
		List<String> ages = new ArrayList<String>();
		ages.add("Any");
		for(int i = 18; i <= 70; i++) ages.add(String.valueOf(i));
		return ages;
	}

	static List<String> getHeightList() {
		List<String> heights = new ArrayList<String>();
		heights.add("Any");
		for(int inches = 4 * 12; inches <= 7 * 12; inches++) heights.add((inches / 12) + "ft " + (inches % 12) + "in");
		return heights;
	}

	/** The rows show the preference until a range fragment replaces it with a new choice. */
	final void applyChanges(JPartnerPrefs p) {
		p.age = rangeOf(getSpinnerValue(spinnerAgeFrom), getSpinnerValue(spinnerAgeTo));
		p.height = rangeOf(getSpinnerValue(spinnerHeightFrom), getSpinnerValue(spinnerHeightTo));
		p.body_type = getSpinnerValue(spinnerBodyType);
		p.language = getSpinnerValue(spinnerLanguage);
		p.complexion = getRangeValue(R.id.textComplexion, R.string.label_complexion);
		p.marital_status = getRangeValue(R.id.textMaritalStatus, R.string.label_marital_status);
	}

	// =========================================================
	// Helpers
	// =========================================================

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean flag) {
		if(flag) Progressor.show(this, "", "Please wait...");
		else Progressor.dismiss();
	}

	final void formatTitle(int controlId, int titleId, String curValue) {
		TextView tv = (TextView)findViewById(controlId);
		String title = getResources().getString(titleId);
		SpannableStringBuilder str = new SpannableStringBuilder(title + (TextUtils.isEmpty(curValue) ? "Any" : curValue));
		str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(str);
	}

	/** The value a range row shows after its label. */
	final String getRangeValue(int controlId, int titleId) {
		String text = ((TextView)findViewById(controlId)).getText().toString();
		String title = getResources().getString(titleId);
		if(text.startsWith(title)) text = text.substring(title.length());
		return text.trim();
	}

	final void showRangeFragment(android.app.Fragment fragment) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.basic_prefs_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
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

	/** "from - to", or "Any" when either end is "Any". */
	static String rangeOf(String from, String to) {
		if(TextUtils.equals(from, "Any") || TextUtils.equals(to, "Any")) return "Any";
		return from + " - " + to;
	}

	/** The ends of a "from - to" value; both "Any" for any other value. */
	static String[] splitRange(String range) {
		String[] ends = {"Any", "Any"};
		if(range != null) {
			String[] parts = range.split(" - ");
			if(parts.length == 2) {
				ends[0] = parts[0].trim();
				ends[1] = parts[1].trim();
			}
		}
		return ends;
	}

	static String join(List<String> list) {
		String result = "";
		for(String s : list) {
			if(!TextUtils.isEmpty(result)) result += ",";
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
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			if(is != null) {
				try { is.close(); } catch(IOException e) { e.printStackTrace(); }
			}
		}
		return json;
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
	// MatSearchDataListener implementation

	private String mCurrency = "Any";
	private String mCountryCode = "";
	private String mState = "";
	private String mCity = "";
	private List<String> mEducationList = new ArrayList<String>();
	private List<String> mBodyTypeList = new ArrayList<String>();
	private List<String> mComplexionList = new ArrayList<String>();
	private List<String> mMaritalList = new ArrayList<String>();

	@Override
	public void onCurrencySelected(String currency) { mCurrency = currency; }

	@Override
	public String getSelectedCurrency() { return mCurrency; }

	@Override
	public void initEducation() { mEducationList = new ArrayList<String>(); }

	@Override
	public void onEducationSelected(String education) { mEducationList.add(education); }

	@Override
	public String getEducation() { return join(mEducationList); }

	@Override
	public void onCountrySelected(String countryCode) { mCountryCode = countryCode; }

	@Override
	public String getSelectedCountryCode() { return mCountryCode; }

	@Override
	public void onStateSelected(String state) { mState = state; }

	@Override
	public String getSelectedState() { return mState; }

	@Override
	public void onCitySelected(String city) { mCity = city; }

	@Override
	public String getSelectedCity() { return mCity; }

	@Override
	public void initBodyType() { mBodyTypeList = new ArrayList<String>(); }

	@Override
	public void onBodytypeSelected(String bodytype) { mBodyTypeList.add(bodytype); }

	@Override
	public String getBodyType() { return join(mBodyTypeList); }

	@Override
	public void initComplexion() { mComplexionList = new ArrayList<String>(); }

	@Override
	public void onComplexionSelected(String complexion) { mComplexionList.add(complexion); }

	@Override
	public String getComplexion() { return join(mComplexionList); }

	@Override
	public void initMaritalStatus() { mMaritalList = new ArrayList<String>(); }

	@Override
	public void onMaritalStatusSelected(String status) { mMaritalList.add(status); }

	@Override
	public String getMaritalStatus() { return join(mMaritalList); }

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

	JReligionData religionData;
	JLanguageData languageData;

	@Override
	public JReligionData getReligionData() {
		if(religionData == null) religionData = JReligionData.parseJson(readRawText(R.raw.religions));
		return religionData;
	}

	@Override
	public JLanguageData getLanguageData() {
		if(languageData == null) languageData = JLanguageData.parseJson(readRawText(R.raw.languages));
		return languageData;
	}

	/** These preferences hold no state or city, so no address list is loaded. */
	@Override
	public JAddresses getAddresses() { return null; }
}
