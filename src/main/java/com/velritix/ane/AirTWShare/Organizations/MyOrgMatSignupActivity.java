/*
 * Hosts the organisation matrimony sign-up form fragment and routes layout click handlers, picker
 * dialogs and photo results into it. The radio, submit and photo handlers forward to the
 * fragment's gender, submit and photo methods. The date and time pickers start from values held on
 * the fragment; the picked values are written back into those fields and shown in the DOB and TOB
 * boxes. Photos come from the camera or the gallery via startActivityForResult, and
 * onActivityResult turns the result into a Bitmap before handing it to the fragment. The
 * organisation item survives recreation under the "org_item" key.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Dialogs.DatePickerFragment;
import com.velritix.ane.AirTWShare.Dialogs.TimePickerFragment;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MyOrgMatSignupActivity extends FragmentActivity 
				implements DatePickerFragment.DatePickerFragmentListener, TimePickerFragment.TimePickerFragmentListener {

	DatePickerFragment datePicker;
	TimePickerFragment timePicker;
	
	Fragment fragment;
	JOrgItem mOrgItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorg_mat_signup);
		
		// The lookup can return null if the fragment is not attached yet; checkFragment retries it
		// before each use.
		fragment = getSupportFragmentManager().findFragmentById(R.id.mat_signup);
		// Saved state wins over the launching intent, as in the profile list screen.
		mOrgItem = savedInstanceState != null ? (JOrgItem) savedInstanceState.getParcelable("org_item") : (JOrgItem) getIntent().getParcelableExtra("org_item");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if( mOrgItem != null )
			outState.putParcelable("org_item", mOrgItem);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only fills the item if onCreate could not restore it.
		if( mOrgItem == null )
			mOrgItem = savedInstanceState.getParcelable("org_item");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Every handler below calls this first and then casts the result to MyOrgMatSignupFragment, so
	 * the fragment in R.id.mat_signup must be of that type.
	 */
	private void checkFragment() {
        if( fragment == null ) {
        	fragment = getSupportFragmentManager().findFragmentById(R.id.mat_signup);
        }
	}
	
	// On click radio button 'Male'
	public void onClick_RB_Male(View v) {
		checkFragment();
		((MyOrgMatSignupFragment)fragment).genderSelected("M");
	}
	
	// on click radio button 'Female'
	public void onClick_RB_Female( View v ) {
		checkFragment();
		((MyOrgMatSignupFragment)fragment).genderSelected("F");
	}
	
	// On click submit button
	public void onClickSubmit(View v) {
		checkFragment();
		((MyOrgMatSignupFragment)fragment).submitForm();
	}
	
	// on click DoB
    public void showDatePicker( ) {
    	checkFragment();
    	MyOrgMatSignupFragment sf = (MyOrgMatSignupFragment) fragment;
    	// The picker opens on the date held by the fragment, so reopening it shows the last picked
    	// date.
    	datePicker = new DatePickerFragment(sf.dobYear, sf.dobMonth, sf.dobDay);
        datePicker.show(getFragmentManager(), "datePicker");
    }
	
	// on click TOB
    public void showTimePicker( ) {
        checkFragment();
        MyOrgMatSignupFragment sf = (MyOrgMatSignupFragment) fragment;
        timePicker = new TimePickerFragment(sf.tobHour, sf.tobMinute);
        timePicker.show(getFragmentManager(), "timePicker");
    }
    
    final EditText getEditDOB() {
    	return (EditText) findViewById(R.id.editDOB);
    }
    
    final EditText getEditTOB() {
    	return (EditText) findViewById(R.id.editTOB);
    }
    
	@Override
	public void onDatePicked(DialogFragment dialog, DatePicker view,int year, int monthOfYear, int dayOfMonth) {
		dialog.dismiss();
		EditText editDOB = getEditDOB();
		editDOB.setText(dayOfMonth + "/" + (monthOfYear+1) + "/" + year + " (" + Utils.getAge(year, monthOfYear, dayOfMonth) + " years)" );
		
		checkFragment();
		MyOrgMatSignupFragment sf = (MyOrgMatSignupFragment) fragment;
		sf.dobDay = dayOfMonth;
		sf.dobMonth = monthOfYear;
		sf.dobYear = year;
	}
	@Override
	public void onTimePicked(DialogFragment dialog, TimePicker timePicker,int hourOfDay, int minute) {
		dialog.dismiss();
		EditText editTOB = getEditTOB();
		// Hour and minute are printed as plain integers, so 14 and 5 display as "14:5".
		editTOB.setText(hourOfDay + ":" + minute);
		
		checkFragment();
		MyOrgMatSignupFragment sf = (MyOrgMatSignupFragment) fragment;
		sf.tobHour = hourOfDay;
		sf.tobMinute = minute;
	}
	
	public void onClickAddPhoto(View v) {
		selectImage();
	}
	
	private void selectImage() {
		final CharSequence[] items = { "Take Photo", "Choose from Library", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add Photo!");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The choice is matched by its label text, so the labels here and in items must
				// stay identical.
				if (items[item].equals("Take Photo")) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent,
							MyOrgMatSignupActivity.this.REQUEST_CAMERA);
				} else if (items[item].equals("Choose from Library")) {
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// The gallery pick is wrapped in a chooser; its result is told apart from the
					// camera result by the request code.
					intent.setType("image/*");
					startActivityForResult(
							Intent.createChooser(intent, "Select File"),
							MyOrgMatSignupActivity.this.SELECT_FILE);
				} else if (items[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Request codes that onActivityResult uses to tell the camera result from the gallery result.
	 */
	private final int REQUEST_CAMERA = 2;
	private final int SELECT_FILE = 3;
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed pickers are ignored, so no toast is shown and the fragment is not
		// called.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_FILE) {
				
				Uri selectedImageUri = data.getData();
				try {
					// The gallery image is loaded from its Uri through this helper; a null result
					// or an I/O exception shows the same error toast.
					Bitmap bitmap = Utils.getCorrectlyOrientedImage(this,
							selectedImageUri, 512);
					if (bitmap == null) {
						Toast.makeText(this, "Error loading image!",
								Toast.LENGTH_SHORT).show();
					} else {
                        checkFragment();
						((MyOrgMatSignupFragment)fragment).photoAdded( bitmap );
					}
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(this, "Error loading image!",
							Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, "Error loading image!",
							Toast.LENGTH_SHORT).show();
				}
				
			} else if (requestCode == REQUEST_CAMERA) {
				
				// The camera intent is started without an output Uri, so the camera app returns
				// its image as a small Bitmap in the "data" extra.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                checkFragment();
                ((MyOrgMatSignupFragment)fragment).photoAdded( bitmap );
			}
		}
	}
	
	/**
	 * Returns the organisation restored in onCreate or onRestoreInstanceState, or null if neither
	 * supplied one.
	 */
	public JOrgItem getOrgItem() {
		return this.mOrgItem;
	}
}
