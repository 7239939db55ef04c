package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Dialogs.DatePickerFragment;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.IOException;
import java.util.Calendar;

/**
 * Hosts EditProfileFragment, which loads the member's profile and uploads the changes. The
 * layout's gender, photo and submit buttons call this activity; the date picker reports here.
 */
public class EditProfileActivity extends Activity implements DatePickerFragment.DatePickerFragmentListener {

	private static final String TAG_EDIT_PROFILE = "EDIT_PROFILE";

	private final int REQUEST_CAMERA = 2;
	private final int SELECT_FILE = 3;

	DatePickerFragment datePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			EditProfileFragment fragment = new EditProfileFragment();
			fragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment, TAG_EDIT_PROFILE)
					.commit();
		}
	}

	final EditProfileFragment getProfileFragment() {
		return (EditProfileFragment) getFragmentManager().findFragmentByTag(TAG_EDIT_PROFILE);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	// On click radio button 'Male'
	public void onClick_RB_Male(View v) {
		EditProfileFragment f = getProfileFragment();
		if (f != null) f.genderSelected("M");
	}

	// On click radio button 'Female'
	public void onClick_RB_Female(View v) {
		EditProfileFragment f = getProfileFragment();
		if (f != null) f.genderSelected("F");
	}

	// On click submit button
	public void onClickSubmit(View v) {
		EditProfileFragment f = getProfileFragment();
		if (f != null) f.submitForm();
	}

	public void showDatePicker() {
		EditProfileFragment f = getProfileFragment();
		if (f == null) return;
		datePicker = new DatePickerFragment(f.dobYear, f.dobMonth, f.dobDay);
		datePicker.show(getFragmentManager(), "datePicker");
	}

	@Override
	public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		dialog.dismiss();
		EditProfileFragment f = getProfileFragment();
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
			EditProfileFragment f = getProfileFragment();
			if (f != null) f.photoAdded(bitmap);
		}
	}

	/**
	 * Called by the fragment once the upload has finished.
	 */
	public void dataSubmitted() {
		Toast.makeText(this, "Profile updated.", Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}
}
