package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Dialogs.DatePickerFragment;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.IOException;

/**
 * Host of a member's profile form fragment (AddIndividualFragment, EditProfileFragment): the
 * layout's gender, photo and submit buttons call this activity, the date picker reports here, and
 * each is handed on to the form while it is showing. Subclasses name the form and reach its members.
 */
public abstract class ProfileFormActivity<F extends Fragment> extends Activity implements DatePickerFragment.DatePickerFragmentListener {

	private final int REQUEST_CAMERA = 2;
	private final int SELECT_FILE = 3;

	DatePickerFragment datePicker;

	/** The form fragment, or null when it is not showing. */
	abstract F getForm();

	abstract void genderSelected(F form, String selection);

	abstract void submitForm(F form);

	abstract void photoAdded(F form, Bitmap picked);

	/** The form's date of birth as { year, zero-based month, day }. */
	abstract int[] getDob(F form);

	abstract void setDob(F form, int year, int monthOfYear, int dayOfMonth);

	// On click radio button 'Male'
	public void onClick_RB_Male(View v) {
		F f = getForm();
		if (f != null) genderSelected(f, "M");
	}

	// On click radio button 'Female'
	public void onClick_RB_Female(View v) {
		F f = getForm();
		if (f != null) genderSelected(f, "F");
	}

	// On click submit button
	public void onClickSubmit(View v) {
		F f = getForm();
		if (f != null) submitForm(f);
	}

	public void showDatePicker() {
		F f = getForm();
		if (f == null) return;
		int[] dob = getDob(f);
		datePicker = new DatePickerFragment(dob[0], dob[1], dob[2]);
		datePicker.show(getFragmentManager(), "datePicker");
	}

	@Override
	public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		dialog.dismiss();
		F f = getForm();
		if (f == null) return;
		setDob(f, year, monthOfYear, dayOfMonth);
		int age = Utils.getAge(year, monthOfYear, dayOfMonth);
		EditText editDOB = (EditText) findViewById(R.id.editDOB);
		if (editDOB != null)
			editDOB.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year + " (" + age + " years)");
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
			F f = getForm();
			if (f != null) photoAdded(f, bitmap);
		}
	}
}
