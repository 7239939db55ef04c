package com.velritix.ane.AirTWShare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.Organizations.MyOrgsActivity;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Signup of a new member in three steps: the AddIndividualFragment form, the OTPFragment check of
 * the phone number, then the AutoJoinFragment offer to join an organisation by its code.
 * Extras: "otp_only" (true skips the form), with "user_id" and "global_id" of the member already
 * registered. Finishes with RESULT_OK once signed up, RESULT_CANCELED on back.
 */
public class AddIndividualActivity extends ProfileFormActivity<AddIndividualFragment> {

	private static final String TAG_FORM = "ADD_INDIVIDUAL";
	private static final String TAG_OTP = "OTP";
	private static final String TAG_AUTOJOIN = "AUTO_JOIN";

	private String mPersonId = "";
	private String mGlobalId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mPersonId = savedInstanceState.getString("user_id", "");
			mGlobalId = savedInstanceState.getString("global_id", "");
		} else {
			Intent i = getIntent();
			boolean otpOnly = i.getBooleanExtra("otp_only", false);
			if (i.hasExtra("user_id"))
				mPersonId = i.getStringExtra("user_id");
			if (i.hasExtra("global_id"))
				mGlobalId = i.getStringExtra("global_id");

			if (otpOnly && !TextUtils.isEmpty(mPersonId))
				showFragment(new OTPFragment(), TAG_OTP);
			else
				showFragment(new AddIndividualFragment(), TAG_FORM);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("user_id", mPersonId);
		outState.putString("global_id", mGlobalId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	final void showFragment(Fragment fragment, String tag) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, fragment, tag);
		ft.commit();
	}

	//region form (AddIndividualFragment)

	@Override
	AddIndividualFragment getForm() {
		return (AddIndividualFragment) getFragmentManager().findFragmentByTag(TAG_FORM);
	}

	@Override
	void genderSelected(AddIndividualFragment form, String selection) {
		form.genderSelected(selection);
	}

	@Override
	void submitForm(AddIndividualFragment form) {
		form.submitForm();
	}

	@Override
	void photoAdded(AddIndividualFragment form, Bitmap picked) {
		form.photoAdded(picked);
	}

	@Override
	int[] getDob(AddIndividualFragment form) {
		return new int[] { form.dobYear, form.dobMonth, form.dobDay };
	}

	@Override
	void setDob(AddIndividualFragment form, int year, int monthOfYear, int dayOfMonth) {
		form.dobDay = dayOfMonth;
		form.dobMonth = monthOfYear;
		form.dobYear = year;
	}

	public void setPersonId(String id) {
		mPersonId = id;
	}

	public void setGlobalId(String id) {
		mGlobalId = id;
	}

	/**
	 * Called after the form upload. The ids are set only by a successful registration, which is
	 * then stored and followed by the OTP step.
	 */
	public void dataSubmitted() {
		if (TextUtils.isEmpty(mPersonId)) {
			Toast.makeText(this, "Registration failed!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
			return;
		}
		Utils.setMemberId(this, mPersonId);
		Utils.setGlobalId(this, mGlobalId);
		Utils.setOTPVerified(this, false);
		showFragment(new OTPFragment(), TAG_OTP);
	}

	//endregion

	//region OTP (OTPFragment)

	public String getUserId_2() {
		return mPersonId;
	}

	public void otpVerificationSuccess() {
		Utils.setOTPVerified(this, true);
		Toast.makeText(this, "Phone number verified!", Toast.LENGTH_SHORT).show();
		showFragment(new AutoJoinFragment(), TAG_AUTOJOIN);
	}

	//endregion

	//region auto-join (AutoJoinFragment)

	public void onSkipJoin() {
		finishSignup();
	}

	/**
	 * Keeps the joined organisation in orgitem.dat, where IsAutoJoinedFunction and
	 * AutoJoinedMyOrgFunction look for it, and opens it.
	 */
	public void onJoinResponse(JOrgItem orgItem) {
		Gson gson = new Gson();
		String json = gson.toJson(orgItem);
		File file = new File(Utils.getFilesDir(this), "orgitem.dat");
		FileWriter fw = null;
		try {
			fw = new FileWriter(file);
			fw.write(json);
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ignore) {
				}
			}
		}

		Intent i = new Intent(this, MyOrgsActivity.class);
		i.putExtra("myorg_item", orgItem);
		i.putExtra("exitonback", true);
		startActivity(i);

		finishSignup();
	}

	final void finishSignup() {
		setResult(RESULT_OK);
		finish();
	}

	//endregion
}
