/*
 * Shows one student's details, taken from the launching intent, and lets the user edit or disable
 * that student through POST requests to a backend. onCreate reads the parcelable "student" into
 * mStudent and fills the text views. The Edit button opens a dialog whose Save button validates
 * the input and sends an update; on a "success" reply the new values are written back into
 * mStudent and shown again. The Disable button asks for confirmation, posts the delete request
 * and, on "success", finishes the activity. changes_done records whether either action succeeded,
 * and finishThis turns it into the result the caller receives.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMManageStudent;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SMStudentDetailsActivity extends FragmentActivity {

    /**
     * Student being shown, read from the intent and updated in place after a successful edit, so
     * the details view and the next edit dialog both see the saved values; populateData
     * dereferences it, so the intent must carry a "student" extra.
     */
    JSMManageStudent        mStudent;

    private static final String     URL_update_student = "https://www.tutorapp.example/api/edit_studentinfo.php";
    private static final String     URL_delete_student = "https://www.tutorapp.example/api/delete_student.php";

    /**
     * Tags under which requests are queued, so onDestroy can cancel any still in flight.
     */
    private static final String     request_tag_update = "tag_request_update_student";
    private static final String     request_tag_delete = "tag_request_delete_student";

    /**
     * Becomes true only after the server answers "success" to an edit or an acknowledged delete;
     * finishThis reads it.
     */
    private boolean                 changes_done = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_student_details);

        mStudent = getIntent().getParcelableExtra("student");
        changes_done = false;
        populateData(mStudent);
    }

    @Override
    public void onBackPressed(){
        // System back always reports cancelled, even after a saved edit; only the Back button goes
        // through finishThis and can report RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
    @Override
    protected void onDestroy(){
        // Volley does not deliver responses for cancelled requests, so no callback runs against a
        // destroyed activity.
        Extension.cancelPendingRequests(request_tag_update);
        Extension.cancelPendingRequests(request_tag_delete);
        Progressor.dismiss(this);
        super.onDestroy();
    }

    /**
     * Picks the action by the clicked view's id; clicks from any other view do nothing.
     */
    public void onButtonClick(View v){
        int id = v.getId();
        if(id == R.id.btnEdit) {
            editStudent();
        }else if(id == R.id.btnDisable){
            confirmDeleteStudent();
        }else if(id == R.id.btnBack){
            finishThis();
        }
    }

    final void finishThis(){
        // For example, after one successful edit the caller gets RESULT_OK; if nothing was saved
        // it gets RESULT_CANCELED.
        setResult(changes_done ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }
    final void populateData(JSMManageStudent student){
        setValue(R.id.textName, student.name);
        setValue(R.id.textClass, student.class_name);
        setValue(R.id.textSchoolName, student.school);
        setValue(R.id.textBoardName, student.stud_board);
        setValue(R.id.textPhoneNumber, student.student_phone);
        // Boolean fields are shown as "Yes" or "No" rather than true or false.
        setValue(R.id.textVerified, student.verified ? "Yes" : "No");
        setValue(R.id.textTuitionStatus, student.tuition_status);
        setValue(R.id.textExpiryDate, student.expiry_date);
        setValue(R.id.textExpired, student.expired ? "Yes" : "No");
    }
    /**
     * The id must belong to the current layout; otherwise findViewById returns null and setText
     * throws.
     */
    final void setValue(int id, String value){
        TextView textview = (TextView)findViewById(id);
        textview.setText(value);
    }
    final void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    final void showBusy(boolean flag) {
        if(flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void editStudent(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_edit_student, null);

        final EditText editName = (EditText) dialogView.findViewById(R.id.editName);
        final Spinner spinnerClass = (Spinner) dialogView.findViewById(R.id.spinnerClass);
        final Spinner spinnerBoard = (Spinner) dialogView.findViewById(R.id.spinnerBoard);
        final EditText editPhone = (EditText) dialogView.findViewById(R.id.editPhone);

        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Passing null here and attaching the real handler in onShow replaces AlertDialog's
        // default handling, which would dismiss the dialog on every press of the button.
        builder.setPositiveButton("Save", null);

        final AlertDialog dlg = builder.create();
        // Save closes the dialog only when the entered values pass validation
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // getButton only returns the button once the dialog has been shown, which is why
                // the handler is attached from onShow.
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String name = editName.getText().toString().trim();
                        String cls = spinnerClass.getSelectedItem().toString().trim();
                        String phone = editPhone.getText().toString().trim();
                        String board = spinnerBoard.getSelectedItem().toString().trim();

                        // Invalid input only shows a toast and keeps the dialog open; with valid
                        // input the update starts, but the dialog closes only when online, because
                        // saveChanges returns early offline and the user's entries stay in the
                        // dialog for a retry.
                        if (validateChaanges(name, cls, board, phone)) {
                            saveChanges(name, cls, board, phone);
                            if (Utils.isInternetConnected(SMStudentDetailsActivity.this))
                                dlg.dismiss();
                        }
                    }
                });
            }
        });
        dlg.show();

        // The fields are filled after show(); an unknown class or board gives index 0, so that
        // spinner shows its first entry.
        editName.setText(mStudent.name);
        editPhone.setText(mStudent.student_phone);
        int clsindex = getClassIndex(mStudent.class_name);
        int boardindex = getBoardIndex(mStudent.stud_board);
        Extension.log("editStudent()-clsindex: " + clsindex + ", boardindex: " + boardindex );
        spinnerClass.setSelection(clsindex);
        spinnerBoard.setSelection(boardindex);
    }
    final String getDeleteConfirmationMessage(){
        return String.format(Locale.getDefault(), "\nName: %s\nClass: %s\nSchool: %s\nMobile No: %s\n\nAre you sure you want to disable this student?\n",
                mStudent.name, mStudent.class_name, mStudent.school, mStudent.student_phone);
    }
    final void confirmDeleteStudent(){
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("DISABLE STUDENT")
                .setMessage(getDeleteConfirmationMessage())
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Disable", new DialogInterface.OnClickListener() {
                    // deleteStudent checks connectivity itself, so confirming while offline only
                    // produces a toast.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteStudent();
                    }
                })
                .create()
                .show();
    }
    /**
     * Maps a stored class name to its position in R.array.classes, assuming entry 0 is the
     * placeholder, 1 is L.K.G and 2 is U.K.G; for example "5" becomes "Class 5" and is searched
     * for from index 3, "L.K.G" gives 1, and a value with no match gives 0. A null cls throws.
     */
    final int getClassIndex(String cls){
        List<String> clsar = Arrays.asList(getResources().getStringArray(R.array.classes));
        int i;

        if(cls.equalsIgnoreCase("-- SELECT CLASS --"))
            return 0;

        if(cls.startsWith("L.K.G"))
            return 1;

        if(cls.startsWith("U.K.G"))
            return 2;

        // Reverses convertToBackend: a stored "7" is turned into "Class 7" so that it matches the
        // array entries.
        if(!cls.startsWith("Class"))
            cls = "Class " + cls;

        // Starts at 3 because the first three entries are already handled by the checks above.
        for(i=3; i<clsar.size(); i++){
            Extension.log("getClassIndex()-cls: " + cls + ", ar.elem: " + clsar.get(i));
            if(clsar.get(i).equalsIgnoreCase(cls))
                return i;
        }
        return 0;
    }
    /**
     * Case-insensitive exact match against R.array.boards_array_1; a null or unmatched board falls
     * back to 0.
     */
    final int getBoardIndex(String board){
        List<String> bar = Arrays.asList(getResources().getStringArray(R.array.boards_array_1));
        for(int i=0; i<bar.size(); i++){
            Extension.log("getBoardIndex()- board: " + board + ", bar.elem: " + bar.get(i));
            if(bar.get(i).equalsIgnoreCase(board))
                return i;
        }
        return 0;// DEFAULT VALUE
    }
    /**
     * Converts the spinner text into the form the backend stores: "Class 7" becomes "7", while
     * "L.K.G" or "U.K.G" values pass through unchanged.
     */
    final String convertToBackend(String cls){
        if(cls.startsWith("L.K.G") || cls.startsWith("U.K.G"))
            return cls;

        return cls.replace("Class ", "");
    }

    final void deleteStudent(){

        // Offline, the user gets a toast and no request or busy indicator is started.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        final StringRequest req = new StringRequest(Request.Method.POST, URL_delete_student, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                showBusy(false);

                Extension.log("SUCCESS.RESPONSE: " + response);
                // Both listeners run on the main thread, so they can safely touch dialogs and
                // views.
                onDeleteCompleted(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);

                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Error deleting student. Check internet connection and try again.");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                // The request identifies the student only by stud_id, sent as text.
                params.put("stud_id", String.valueOf(mStudent.stud_id));
                params.put("deletestud", "yes");

                Utils.dumpParams(URL_delete_student, params);
                return params;
            }

        };
        Extension.addToRequestQueue(this, req, request_tag_update, false);
    }
    final void onDeleteCompleted(String response){

        // The reply body must equal "success", ignoring case; any other text is shown word for
        // word in the failure dialog.
        if(response.equalsIgnoreCase("success")){

            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("\nDelete Successful!\n")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Set only when the user acknowledges the dialog, so finishThis then
                            // reports RESULT_OK to the caller.
                            changes_done = true;
                            finishThis();
                        }
                    })
                    .create()
                    .show();
        }else{
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("\nDelete Failed:\n" + response)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .create()
                    .show();
        }
    }
    /**
     * Receives the trimmed values that passed validateChaanges; the class is converted to backend
     * form when the parameters are built.
     */
    final void saveChanges(final String name, final String cls, final String board, final String phone){

        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        final StringRequest req = new StringRequest(Request.Method.POST, URL_update_student, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                showBusy(false);

                Extension.log("SUCCESS.RESPONSE: " + response);
                // The values captured in the dialog are passed along, so the success handler
                // stores exactly what was sent.
                dataLoaded(response, name, cls, board, phone);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);

                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Error saving changes. Check internet connection and try again.");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put("stud_id", String.valueOf(mStudent.stud_id));
                params.put("cert_name", name);
                params.put("stud_class", convertToBackend(cls));
                params.put("stud_board", board);
                params.put("student_phone", phone);
                params.put("update_phone", "yes");

                Utils.dumpParams(URL_update_student, params);
                return params;
            }

        };
        Extension.addToRequestQueue(this, req, request_tag_update, false);
    }

    /**
     * Stops at the first failing check, in the order name, class, board, phone, and shows a toast
     * for that field; class or board text starting with "--" is treated as the spinner's
     * placeholder, and the phone needs at least 10 characters, which need not be digits.
     */
    boolean validateChaanges(final String name, final String cls, final String board, final String phone){

        if(name == null || name.isEmpty() || name.length() < 1) {
            showToast("Please enter a valid Name!");
            return false;
        }
        if(cls == null || cls.isEmpty() || cls.length() < 1 || cls.startsWith("--")) {
            showToast("Please select a valid class!");
            return false;
        }
        if(board == null || board.isEmpty() || board.length() < 1 || board.startsWith("--")) {
            showToast("Please select a valid baord!");
            return false;
        }
        if(phone == null || phone.isEmpty() || phone.length() < 10) {
            showToast("Please enter a valid Mobile Number!");
            return false;
        }
        return true;
    }
    /**
     * Only a "success" reply changes anything; for any other reply this method does nothing. The
     * class is stored in backend form so that getClassIndex can map it back on the next edit.
     */
    final void dataLoaded(String response, String name, String cls, String board, String phone){
        if(response.equalsIgnoreCase("success")){
            changes_done = true;
            mStudent.name = name;
            mStudent.class_name = convertToBackend(cls);
            mStudent.stud_board = board;
            mStudent.student_phone = phone;

            populateData(mStudent);
        }
    }
}
