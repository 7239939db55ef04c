package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velritix.ane.AirTWShare.Dialogs.DatePickerFragment;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.Organizations.MyOrgsActivity;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

/**
 * Signup of a new member in three steps: the AddIndividualFragment form, the OTPFragment check of
 * the phone number, then the AutoJoinFragment offer to join an organisation by its code.
 * Extras: "otp_only" (true skips the form), with "user_id" and "global_id" of the member already
 * registered. Finishes with RESULT_OK once signed up, RESULT_CANCELED on back.
 */
public class AddIndividualActivity extends Activity implements DatePickerFragment.DatePickerFragmentListener {

	private static final String TAG_FORM = "ADD_INDIVIDUAL";
	private static final String TAG_OTP = "OTP";
	private static final String TAG_AUTOJOIN = "AUTO_JOIN";

	private final int REQUEST_CAMERA = 2;
	private final int SELECT_FILE = 3;

	private String mPersonId = "";
	private String mGlobalId = "";

	DatePickerFragment datePicker;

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

	final AddIndividualFragment getFormFragment() {
		return (AddIndividualFragment) getFragmentManager().findFragmentByTag(TAG_FORM);
	}

	//region form (AddIndividualFragment)

	// On click radio button 'Male'
	public void onClick_RB_Male(View v) {
		AddIndividualFragment f = getFormFragment();
		if (f != null) f.genderSelected("M");
	}

	// On click radio button 'Female'
	public void onClick_RB_Female(View v) {
		AddIndividualFragment f = getFormFragment();
		if (f != null) f.genderSelected("F");
	}

	// On click submit button
	public void onClickSubmit(View v) {
		AddIndividualFragment f = getFormFragment();
		if (f != null) f.submitForm();
	}

	public void showDatePicker() {
		AddIndividualFragment f = getFormFragment();
		if (f == null) return;
		datePicker = new DatePickerFragment(f.dobYear, f.dobMonth, f.dobDay);
		datePicker.show(getFragmentManager(), "datePicker");
	}

	@Override
	public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		dialog.dismiss();
		AddIndividualFragment f = getFormFragment();
		if (f == null) return;
		f.dobDay = dayOfMonth;
		f.dobMonth = monthOfYear;
		f.dobYear = year;
		int curyear = Calendar.getInstance().get(Calendar.YEAR);
		EditText editDOB = (EditText) findViewById(R.id.editDOB);
		if (editDOB != null)
			editDOB.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year + " (" + (curyear - year) + " years)");
	}

	public void onClickAddPhoto(View v) {
		final CharSequence[] items = { "Take Photo", "Choose from Library", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add Photo!");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Take Photo")) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, REQUEST_CAMERA);
				} else if (items[item].equals("Choose from Library")) {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
				} else {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) return;

		Bitmap bitmap = null;
		if (requestCode == SELECT_FILE) {
			Uri selectedImageUri = data.getData();
			try {
				bitmap = Utils.getCorrectlyOrientedImage(this, selectedImageUri, 512);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
			bitmap = (Bitmap) data.getExtras().get("data");
		}

		if (bitmap == null) {
			Toast.makeText(this, "Error loading image!", Toast.LENGTH_SHORT).show();
		} else {
			AddIndividualFragment f = getFormFragment();
			if (f != null) f.photoAdded(bitmap);
		}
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
