/*
 * Hosts the professional partner-preference screen and serves as the MatSearchDataListener that
 * its fragments read from and report to. The preferences object and the id string come from the
 * launching intent on first start and are carried across recreation through the saved-state
 * bundle. The income, education and profession handlers stack a picker fragment over the container
 * on the back stack, so Back closes pickers before it leaves the screen. Submit hands off to the
 * embedded preferences fragment, which saves over the network and calls onPrefsSaved, and that
 * returns the new preferences to the caller. Only the education callbacks keep state; the
 * currency, location, body type, complexion and marital-status methods do nothing or return empty
 * strings, and the religion, language and address getters return null.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.velritix.ane.AirTWShare.Models.JAddresses;
import com.velritix.ane.AirTWShare.Models.JLanguageData;
import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.Models.JReligionData;
import com.velritix.ane.AirTWShare.R;

import java.util.ArrayList;
import java.util.List;

public class MatProfessionalPrefsActivity extends FragmentActivity implements MatSearchDataListener {
	/**
	 * Id string returned by getMatId, which the preferences fragment sends as the "matid" form
	 * parameter when saving.
	 */
	String matid;

	/**
	 * Preferences handed to the fragment through getPartnerPrefs; the saved result goes back to
	 * the caller as a separate object and this field is not replaced.
	 */
	JPartnerPrefs prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_professional_prefs);
		// A fresh start reads the intent extras, and a recreated activity reads the bundle that
		// onSaveInstanceState wrote under the same keys.
		if(savedInstanceState == null) {
			Intent i = getIntent();
			prefs = i.getParcelableExtra("prefs");
			matid = i.getStringExtra("matid");
		} else {
			prefs = savedInstanceState.getParcelable("prefs");
			matid = savedInstanceState.getString("matid");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both keys are written only when prefs exists, so a null prefs also leaves matid unsaved.
		if(prefs != null) {
			outState.putParcelable("prefs", prefs);
			outState.putString("matid", matid);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so the null check keeps values onCreate already loaded and
		// only fills them in if onCreate left prefs null.
		if(prefs == null) {
			prefs = savedInstanceState.getParcelable("prefs");
			matid = savedInstanceState.getString("matid");
		}
	}

	@Override
	public void onBackPressed() {
		FragmentManager mgr = getFragmentManager();
		// With no picker on the back stack, Back leaves the screen with RESULT_CANCELED; otherwise
		// it pops only the top picker. For example, after opening income and then education, two
		// presses close the two pickers and the third press leaves.
		if(mgr.getBackStackEntryCount() == 0) {
			super.onBackPressed();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mgr.popBackStack();
	}

	/**
	 * The picker is added rather than replaced over the container, so the preferences fragment
	 * underneath keeps its views; addToBackStack lets onBackPressed pop it again.
	 */
	public void onClickAnnualIncome(View v) {
		FragmentManager fm = getFragmentManager();
		MatIncomeRangeFragment incomeFragment = new MatIncomeRangeFragment();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.professional_prefs_container, incomeFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void onClickEducation(View v) {
		FragmentManager fm = getFragmentManager();
		MatEducationRangeFragment eduFragment = new MatEducationRangeFragment();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.professional_prefs_container, eduFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void onClickProfession(View v) {
		FragmentManager fm = getFragmentManager();
		MatProfessionRangeFragment fragment = new MatProfessionRangeFragment();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.professional_prefs_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * The preferences fragment is found by its layout id. savePrefs starts the request, and a
	 * successful save comes back through onPrefsSaved below.
	 */
	public void onClickSubmit(View v) {
		FragmentManager fm = getFragmentManager();
		MatProfessionalPrefsFragment fragment = (MatProfessionalPrefsFragment) fm.findFragmentById(R.id.professional_prefs_fragment);
		fragment.savePrefs();
	}

	// ============================================================
	// MatSearchDataListener implementation

	@Override
	public void onCurrencySelected(String currency) {

	}

	@Override
	public String getSelectedCurrency() {
		return "";
	}

	/**
	 * Education values gathered since the last initEducation; the fragment seeds it with the
	 * stored education string.
	 */
	private List<String> mEducationList;
	@Override
	public void initEducation() {
		mEducationList = new ArrayList<String>();
	}

	@Override
	public void onEducationSelected(String education) {
		// Selections that arrive before initEducation has created the list are dropped.
		if(mEducationList != null) mEducationList.add(education);
	}

	@Override
	public void onCountrySelected(String countryCode) {
	}

	@Override
	public String getSelectedCountryCode() {
		return "";
	}

	@Override
	public void onStateSelected(String state) {
	}

	@Override
	public String getSelectedState() {
		return "";
	}

	@Override
	public void onCitySelected(String city) {
	}

	@Override
	public String getSelectedCity() {
		return "";
	}

	/**
	 * Joins the entries with commas and adds a separator only once the result is non-empty, so
	 * ["B.Tech", "MBA"] gives "B.Tech,MBA" and ["", "MBA"] gives "MBA" with no leading comma.
	 */
	@Override
	public String getEducation() {
		String education = "";
		for(String e : mEducationList) {
			if(!TextUtils.isEmpty(education)) education += ",";
			education += e;
		}
		return education;
	}

	@Override
	public void initBodyType() {}

	@Override
	public void onBodytypeSelected(String bodytype) {}

	@Override
	public String getBodyType() {return "";}

	@Override
	public void initComplexion() {}

	@Override
	public void onComplexionSelected(String complexion) {}

	@Override
	public String getComplexion() {return "";}

	@Override
	public void initMaritalStatus() {}

	@Override
	public void onMaritalStatusSelected(String status) {}

	@Override
	public String getMaritalStatus() {return "";}

	@Override
	public String getSearchGender() {
		return "F";
	}

	@Override
	public String getMatId() {
		return matid;
	}

	/**
	 * Called by the fragment after the server accepts the save; the caller receives the new
	 * preferences as the "newprefs" extra with RESULT_OK, and the activity closes.
	 */
	@Override
	public void onPrefsSaved(JPartnerPrefs preferences) {
		Intent data = new Intent();
		data.putExtra("newprefs",preferences);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public JPartnerPrefs getPartnerPrefs() {
		return prefs;
	}

	@Override
	public JReligionData getReligionData() {return null;}

	@Override
	public JLanguageData getLanguageData() {return null;}

	@Override
	public JAddresses getAddresses() {return null;}
}
