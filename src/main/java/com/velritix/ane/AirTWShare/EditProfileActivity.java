package com.velritix.ane.AirTWShare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Hosts EditProfileFragment, which loads the member's profile and uploads the changes. The
 * layout's gender, photo and submit buttons call this activity; the date picker reports here.
 */
public class EditProfileActivity extends ProfileFormActivity<EditProfileFragment> {

	private static final String TAG_EDIT_PROFILE = "EDIT_PROFILE";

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

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	EditProfileFragment getForm() {
		return (EditProfileFragment) getFragmentManager().findFragmentByTag(TAG_EDIT_PROFILE);
	}

	@Override
	void genderSelected(EditProfileFragment form, String selection) {
		form.genderSelected(selection);
	}

	@Override
	void submitForm(EditProfileFragment form) {
		form.submitForm();
	}

	@Override
	void photoAdded(EditProfileFragment form, Bitmap picked) {
		form.photoAdded(picked);
	}

	@Override
	int[] getDob(EditProfileFragment form) {
		return new int[] { form.dobYear, form.dobMonth, form.dobDay };
	}

	@Override
	void setDob(EditProfileFragment form, int year, int monthOfYear, int dayOfMonth) {
		form.dobDay = dayOfMonth;
		form.dobMonth = monthOfYear;
		form.dobYear = year;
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
