/*
 * Lets the user edit an existing worksheet or lesson plan, received as a parcelable JWorksheet,
 * and posts the edited fields to the server. Both buttons validate the form and send the same
 * POST. The add_images flag then decides what dataLoaded does with a successful reply. A plain
 * save returns the edited worksheet to the caller with RESULT_OK and finishes. An add-images save
 * starts ImagesActivity for a result, and its reply either finishes with an updated image count or
 * leaves this screen open. stud_id, action_type and the worksheet survive recreation through the
 * saved-state bundle.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class EditWorksheetActivity extends FragmentActivity {	
	/**
	 * Request code that onActivityResult matches to recognise the reply from ImagesActivity.
	 */
	private static final int REQUEST_ADD_IMAGES = 1;
	/**
	 * Tag under which the save request is queued.
	 */
	private static final String request_tag = "request_save_worksheet";
	private static final String URL_save_worksheet = "https://www.learnapp.example/app/edit_expert_worksheets.php";
	private int stud_id;
	private int action_type;
	private Spinner spinnerBoard;
	private Spinner spinnerClass;
	private Spinner spinnerSubject;
	private EditText editChapterName;
	private EditText editExplanation;
	/**
	 * The worksheet being edited; getWorksheetChanges writes the form values back into this same
	 * object.
	 */
	private JWorksheet worksheet;
	private boolean is_dirty = false;
	/**
	 * Set by the button pressed just before a submit; dataLoaded reads it after the server replies
	 * to choose between opening ImagesActivity and finishing.
	 */
	private boolean add_images = false;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smac_worksheet_edit);
		// A fresh start reads its inputs from the launching intent; stud_id defaults to 0 and
		// action_type to the worksheets type when the extras are absent.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			this.stud_id = intent.getIntExtra("stud_id", 0);
			this.action_type = intent.getIntExtra("action_type", WorksheetsActivity.ACTION_TYPE_WORKSHEETS);
			this.worksheet = intent.getParcelableExtra("worksheet");
		} else {
			// On recreation the values written by onSaveInstanceState are used instead of the
			// intent.
			this.stud_id = savedInstanceState.getInt("stud_id");
			this.action_type = savedInstanceState.getInt("action_type");
			this.worksheet = savedInstanceState.getParcelable("worksheet");			
		}
		// UI
		setTitle(action_type == WorksheetsActivity.ACTION_TYPE_WORKSHEETS ? "Edit Worksheet" : "Edit Lesson Plan");
		this.spinnerBoard = (Spinner) findViewById(R.id.spinnerBoard);
		this.spinnerClass = (Spinner) findViewById(R.id.spinnerClass);
		this.spinnerSubject = (Spinner) findViewById(R.id.spinnerSubject);
		this.editChapterName = (EditText) findViewById(R.id.editChapterName);
		this.editExplanation = (EditText) findViewById(R.id.editExplanation);
		this.editExplanation.setHint(action_type == WorksheetsActivity.ACTION_TYPE_WORKSHEETS ? "Please explain what you want to cover in the worksheet..." : "Please explain what you want to cover in the lesson plan...");
		// Both flags are reset on every creation, so a pending add-images choice does not survive
		// recreation.
		this.add_images = false;
		this.is_dirty = false;
		// The widgets show the worksheet once; a recreated activity's widgets restore what was typed.
		if (savedInstanceState == null)
			this.populateWorksheet();
	}

	@Override
	protected void onResume() {
		// A resume, such as the return from ImagesActivity, keeps what the widgets show.
		super.onResume();
	}
	
	public void onClickSaveChanges(View view) {
		if (this.validateInput()) {
			this.add_images = false;
			this.submitChanges();
		}
	}
			
	/**
	 * Submits the same edits as a plain save; only the add_images flag differs, so the server
	 * update completes before ImagesActivity opens.
	 */
	public void onClickAddImages(View view) {
		if (this.validateInput()) {
			this.add_images = true;
			this.submitChanges();
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ADD_IMAGES) {
			if (resultCode == RESULT_OK) {
				// The count of added images is added to the stored count, e.g. image_count 3 with
				// images_added 2 returns 5; a missing extra adds 0.
				JWorksheet changes = this.getWorksheetChanges();
				int images_added = data.getIntExtra("images_added", 0);
				changes.image_count += images_added; 
				Intent newdata = new Intent();
				newdata.putExtra("worksheet", changes);
				this.setResult(RESULT_OK, newdata);
				this.finish();
			} else {
				// When the image screen is cancelled, the activity stays open. The server already
				// holds the saved edits, so they are the result if the user backs out now.
				this.add_images = false;
				Intent newdata = new Intent();
				newdata.putExtra("worksheet", this.getWorksheetChanges());
				this.setResult(RESULT_OK, newdata);
			}
		}
		// Replies with other request codes go straight to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys match the ones read back in onCreate and onRestoreInstanceState.
		savedInstanceState.putInt("stud_id", this.stud_id);
		savedInstanceState.putInt("action_type", this.action_type);
		savedInstanceState.putParcelable("worksheet", this.worksheet);			
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.stud_id = savedInstanceState.getInt("stud_id");
		this.action_type = savedInstanceState.getInt("action_type");
		this.worksheet = savedInstanceState.getParcelable("worksheet");						
	}
	
	// Utilities
	private boolean validateInput() {
		boolean valid = false;
		// Position 0 counts as no selection. Checks run in the order board, class, subject,
		// chapter, and only the first failure is shown. An empty explanation is accepted.
		if (this.spinnerBoard.getSelectedItemPosition() == 0) {
			Utils.showShortToast(this, "Please select board!");
		} else if (this.spinnerClass.getSelectedItemPosition() == 0) {
			Utils.showShortToast(this, "Please select class!");
		} else if (this.spinnerSubject.getSelectedItemPosition() == 0) {
			Utils.showShortToast(this, "Please select subject!");
		} else if (this.editChapterName.getText().toString().trim().isEmpty()) {
			Utils.showShortToast(this, "Please enter Chapter Name!");
		} else {
			valid = true;
		}
		return valid;
	}
	
	/**
	 * The progress dialog stays up while the request is in flight; both the success listener and
	 * the error listener dismiss it.
	 */
	final void showBusy(boolean flag) {
		if (flag) {
			Progressor.show(this, "", "Please wait...");
		} else {
			Progressor.dismiss();
		}
	}
	final void submitChanges() {
		// When offline only a toast is shown: nothing is queued and the activity stays open.
		if (!Utils.isInternetConnected(this)) {
			Utils.showShortToast(this, "NO INTERNET!\nPlease check your internet connection and try again.");
		} else {			
			this.showBusy(true);
			// The form values are read inside getParams, which Volley calls when it sends the
			// request, not when the request is built.
			StringRequest req = new StringRequest(Request.Method.POST, URL_save_worksheet, 
				/* SUCCESS */					
	    		new Response.Listener<String>() {
	                @Override
	                public void onResponse(String response) {
	                	showBusy(false);
	            		Extension.log("SUCCESS.RESPONSE: " + response);
	                	// The response body is only logged, not inspected, so any successful reply
	                	// counts as a saved update.
	                	dataLoaded(response);
	                }
	            }, 
	            /* ERROR */ 
	    		new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	// On error the activity stays open with the form intact, so the user can
	                	// press a button again.
	                	showBusy(false);
	            		Extension.log("ERROR.RESPONSE: " + error.getMessage());
	    	    	    Utils.showShortToast(EditWorksheetActivity.this, "Error contacting server. Check internet connection and try again.");
	                }
	            }
			) {
				/* PARAMS */
	    		@Override
	    		protected Map<String, String> getParams() throws AuthFailureError {
	    	        Map<String, String>  params = new HashMap<>();
	    	        params.put("worksheet_id", String.valueOf(worksheet.worksheet_id));
	    	        params.put("board", spinnerBoard.getSelectedItem().toString());
	    	        params.put("class", spinnerClass.getSelectedItem().toString());
	    	        params.put("subject", spinnerSubject.getSelectedItem().toString());
	    	        params.put("chapter", editChapterName.getText().toString().trim());
	    	        params.put("message", editExplanation.getText().toString().trim());
	    	        params.put("updatews", "yes");
	    	        Utils.dumpParams(URL_save_worksheet, params);    	        
	    	        return params;
	    	    }
	    	};
	    	
	    	Extension.addToRequestQueue(EditWorksheetActivity.this, req, request_tag, false);
		}
	}
	
	final void dataLoaded(String response) {
		is_dirty = true;
		// add_images is cleared before ImagesActivity starts, so a later save from this screen
		// finishes normally. If starting it throws, the exception is ignored and control falls
		// through to the finish path below.
		if (add_images) {
			try {
				add_images = false;
				Intent intent = new Intent(this, ImagesActivity.class);
				intent.putExtra("stud_id", stud_id);
				intent.putExtra("worksheet_id", worksheet.worksheet_id);
				this.startActivityForResult(intent, REQUEST_ADD_IMAGES);
				return;
			} catch (Exception ex) {
			}		
		}
		add_images = false;
		// post the worksheet object changes
		JWorksheet changes = this.getWorksheetChanges(); 
		Intent data = new Intent();
		data.putExtra("worksheet", changes);
		this.setResult(RESULT_OK, data);
		this.finish();
	}
	
	private JWorksheet getWorksheetChanges() {
		// the current worksheet is updated in place and returned
		JWorksheet nw = this.worksheet;
		nw.worksheet_id = this.worksheet.worksheet_id;
        nw.board = this.spinnerBoard.getSelectedItem().toString().trim();
        nw.classname = this.spinnerClass.getSelectedItem().toString().trim();
        nw.subject = this.spinnerSubject.getSelectedItem().toString().toString();
        nw.chapter = this.editChapterName.getText().toString().trim();
        nw.message = this.editExplanation.getText().toString().trim();
		return nw;
	}
	
	private final void populateWorksheet() {
    	// For each spinner, the index of the array entry equal to the stored text is applied to
    	// the spinner. If no entry matches, the spinner keeps its default selection.
    	String[] boards = this.getResources().getStringArray(R.array.boards_array_3);
    	for (int idx = 0; idx < boards.length; ++idx) {
    		if (boards[idx].equals(this.worksheet.board)) {
    			this.spinnerBoard.setSelection(idx);
    			break;
    		}
    	}
    	
    	String[] classes = this.getResources().getStringArray(R.array.ce_classes_array_1);
    	for (int idx = 0; idx < classes.length; ++idx) {
    		if (classes[idx].contentEquals(this.worksheet.classname)) {
    			this.spinnerClass.setSelection(idx);
    			break;    			
    		}
    	}
    	
    	String[] subjects = this.getResources().getStringArray(R.array.ce_subjects_array_1);
    	for (int idx = 0; idx < subjects.length; ++idx) {
    		if (subjects[idx].contentEquals(this.worksheet.subject)) {
    			this.spinnerSubject.setSelection(idx);
    			break;    			
    		}
    	}

    	this.editChapterName.setText(this.worksheet.chapter);
    	// Selecting all the loaded text lets the user type over it straight away.
    	this.editChapterName.selectAll();
    	this.editExplanation.setText(this.worksheet.message);
    	this.editExplanation.selectAll();
	}	
}
