/*
 * Collects a board, class, subject, chapter name and explanation from a form and posts them to a
 * server as a new worksheet or lesson plan request for a student. Both buttons validate the form
 * first. submitChanges then sends a Volley POST while a progress dialog shows, and dataLoaded
 * handles the reply. When images were asked for and the reply is all digits, the reply is taken as
 * the new id and ImagesActivity opens; coming back from it closes this screen. Otherwise a dialog
 * offers to clear the form for another request or to finish.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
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

public class AddWorksheetActivity extends FragmentActivity {

    private static final String URL_save_worksheet = "https://www.learning-app.example/app/save_expert_worksheets.php";
    private static final String request_tag = "request_save_worksheet";

    private static final int REQUEST_ADD_IMAGES = 1;

    private Spinner spinnerBoard, spinnerClass, spinnerSubject;
    private EditText editChapterName, editExplanation;
    private int stud_id;
    /**
     * Any value other than the two WorksheetsActivity constants sends neither the saveworksheet
     * nor the savelessonplan flag in getParams.
     */
    private int action_type; // 0 = worksheet, 1 = lesson plan
    /**
     * Set by any server reply and never cleared, so finishWithResult reports RESULT_OK once at
     * least one reply has arrived on this screen.
     */
    private boolean is_dirty = false;
    /**
     * Tells dataLoaded which path to take for the reply; each button sets it just before
     * submitting.
     */
    private boolean add_images = false;
    /**
     * Stays 0 until a numeric reply is parsed, then goes to ImagesActivity as its worksheet_id
     * extra.
     */
    private int worksheet_id = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_worksheet_add);

        Intent intent = getIntent();
        // A missing extra gives 0, which is still sent to the server as "0".
        stud_id = intent.getIntExtra("stud_id", 0);
        action_type = intent.getIntExtra("action_type", WorksheetsActivity.ACTION_TYPE_WORKSHEETS);
        setTitle(action_type == WorksheetsActivity.ACTION_TYPE_WORKSHEETS ? "Request New Worksheet" : "Request New Lesson Plan");

        spinnerBoard = (Spinner) findViewById(R.id.spinnerBoard);
        spinnerClass = (Spinner) findViewById(R.id.spinnerClass);
        spinnerSubject = (Spinner) findViewById(R.id.spinnerSubject);
        editChapterName = (EditText) findViewById(R.id.editChapterName);
        editExplanation = (EditText) findViewById(R.id.editExplanation);

        editExplanation.setHint(action_type == WorksheetsActivity.ACTION_TYPE_WORKSHEETS ? "Please explain what you want to cover in the worksheet..." : "Please explain what you want to cover in the lesson plan...");

        // Start every new screen on the plain save path with nothing yet reported to the caller.
        add_images = false;
        is_dirty = false;
        worksheet_id = 0;
    }

    public void onClickSaveChanges(View view) {
        // add_images must be set before submitting because dataLoaded reads it only when the reply
        // arrives.
        if(validateInput()) {
            add_images = false;
            submitChanges();
        }
    }

    public void onClickAddImages(View view) {
        if(validateInput()) {
            add_images = true;
            submitChanges();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code from ImagesActivity is ignored. Since is_dirty is already true by then,
        // the caller always gets RESULT_OK.
        if (requestCode == REQUEST_ADD_IMAGES) {
            finishWithResult();

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the fields top to bottom and toasts only the first problem. Position 0 of each
     * spinner counts as nothing chosen. Trimming makes a whitespace-only chapter or explanation
     * count as empty.
     */
    private boolean validateInput() {
        boolean valid = false;

        if (spinnerBoard.getSelectedItemPosition() == 0) {
            Utils.showShortToast(this, "Please select board!");
        } else if (spinnerClass.getSelectedItemPosition() == 0) {
            Utils.showShortToast(this, "Please select class!");
        } else if (spinnerSubject.getSelectedItemPosition() == 0) {
            Utils.showShortToast(this, "Please select subject!");
        } else if (editChapterName.getText().toString().trim().isEmpty()) {
            Utils.showShortToast(this, "Please enter Chapter Name!");
        } else if (editExplanation.getText().toString().trim().isEmpty()) {
            Utils.showShortToast(this, "Please type explanation!");
        } else {
            valid = true;
        }


        return valid;
    }

    final void showBusy(boolean busy) {
        if (busy) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * When offline only a toast is shown and nothing is queued, so the busy dialog is never
     * opened.
     */
    final void submitChanges() {
        if (!Utils.isInternetConnected(this)) {
            Utils.showShortToast(this, "NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_save_worksheet,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            dataLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            Utils.showShortToast(AddWorksheetActivity.this, "Error contacting server. Check internet connection and try again.");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("board", spinnerBoard.getSelectedItem().toString());
                    params.put("class", spinnerClass.getSelectedItem().toString());
                    params.put("subject", spinnerSubject.getSelectedItem().toString());
                    params.put("chapter", editChapterName.getText().toString().trim());
                    params.put("message", editExplanation.getText().toString().trim());
                    if(action_type == WorksheetsActivity.ACTION_TYPE_WORKSHEETS) {
                        params.put("saveworksheet", "yes");
                    } else if (action_type == WorksheetsActivity.ACTION_TYPE_LESSONPLANS) {
                        params.put("savelessonplan", "yes");
                    }
                    Utils.dumpParams(URL_save_worksheet, params);
                    return params;
                }
            };
            // The request is queued under request_tag.
            Extension.addToRequestQueue(this, req, request_tag, false);
        }


    }

    final void dataLoaded(String response) {
        // Set for any reply text, even one that is not an id, so the caller is told something
        // changed.
        is_dirty = true;

        if (add_images) {
            try {
                // The server answers with the new worksheet id when the request was saved
                if (TextUtils.isDigitsOnly(response)) {
                    worksheet_id = Integer.parseInt(response);
                    add_images = false;

                    Intent intent = new Intent(this, ImagesActivity.class);
                    intent.putExtra("stud_id", stud_id);
                    intent.putExtra("worksheet_id", worksheet_id);
                    startActivityForResult(intent, REQUEST_ADD_IMAGES);
                    return;
                }
            } catch (Exception e) {
            }
        }
        // Cleared so a later Save press does not inherit the image path.
        add_images = false;

        // The dialog cannot be cancelled, so the user must pick finishing or resetting the form.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("\nDone!\n\nRequest more?\n")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishWithResult();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        resetFields();
                    }
                })
                .create()
                .show();
    }

    private void finishWithResult() {
        // RESULT_CANCELED is only possible when no reply ever arrived, for example after a failed
        // request or when going back early.
        setResult(is_dirty ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * Puts every spinner back on its placeholder position 0 and empties the text fields, so the
     * next request must be filled in again before validateInput passes.
     */
    private void resetFields() {
        spinnerBoard.setSelection(0);
        spinnerClass.setSelection(0);
        spinnerSubject.setSelection(0);
        editChapterName.setText("");
        editExplanation.setText("");

        // Opens the board spinner's choices right away to start the next request.
        spinnerBoard.performClick();
    }
}
