package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JAddresses;
import com.velritix.ane.AirTWShare.Models.JLanguageData;
import com.velritix.ane.AirTWShare.Models.JReligionData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screens that host the range fragments (MatSearchActivity and the partner preference
 * screens) share: the range fragments are added over the container rangeContainerId and close
 * through back, and they report their choices through the MatSearchDataListener part kept here.
 * Requests under requestTag are cancelled when the screen stops.
 */
abstract class MatRangeHostActivity extends Activity implements MatSearchDataListener {
	private final int rangeContainerId;
	private final String requestTag;

	JReligionData religionData;
	JLanguageData languageData;

	private String mCurrency = "Any";
	private String mCountryCode = "";
	private String mState = "";
	private String mCity = "";
	private List<String> mEducationList = new ArrayList<String>();
	private List<String> mBodyTypeList = new ArrayList<String>();
	private List<String> mComplexionList = new ArrayList<String>();
	private List<String> mMaritalList = new ArrayList<String>();

	MatRangeHostActivity(int rangeContainerId, String requestTag) {
		this.rangeContainerId = rangeContainerId;
		this.requestTag = requestTag;
	}

	@Override
	protected void onStop() {
		Extension.cancelPendingRequests(requestTag);
		Progressor.dismiss(this);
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

	final void showRangeFragment(Fragment fragment) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(rangeContainerId, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/** The value a range row shows after its label ("Any", "Fair,Dark", " 45 Kg - 60 Kg"...). */
	final String getRangeValue(int controlId, int titleId) {
		String text = ((TextView)findViewById(controlId)).getText().toString();
		String title = getResources().getString(titleId);
		if(text.startsWith(title)) text = text.substring(title.length());
		return text.trim();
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

	// ============================================================
	// MatSearchDataListener implementation (the choices of the range fragments)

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

	/** The search and most preference screens hold no state or city, so no address list is loaded. */
	@Override
	public JAddresses getAddresses() { return null; }
}
