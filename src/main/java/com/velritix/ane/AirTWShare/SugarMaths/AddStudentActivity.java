/*
 * Screen where a teacher enters a student's name and mobile number, either typed or picked from
 * contacts, chooses a class and board, and posts them to the add-student endpoint. On start it
 * fetches the teacher's points balance and plan if they are not yet loaded. Adding runs
 * validateData, then a confirmation dialog, then sendToServer. CResult parses the reply, and
 * onApiFinished turns it into one of three result dialogs plus a status line. Both Volley requests
 * are tagged so onStop can cancel them and close the progress indicator that showBusy opens around
 * each request.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddStudentActivity extends FragmentActivity {

    private static final String URL_add_student = "https://www.learnapp.example/learnapp/add_student_multiple.php";
    private static final String request_tag_add_student = "tag_request_add_student";

    private static final String URL_get_balance_points = "https://www.learnapp.example/learnapp/get_pointsbalance_productplan.php";
    private static final String request_tag_get_points = "tag_request_get_points";

    private static final String key = "teacher_panel_add_students";

    private static final String msg = "\nBegin by adding your current students here!\n";

    /**
     * Identifies the contact-picker result in onActivityResult; any other request code is ignored
     * there.
     */
    private static final int REQUEST_PICK_CONTACT = 33091;

    /**
     * teacherId is sent as teacher_id in both requests.
     */
    private String teacherId = "";
    /**
     * 0 and "" mean not loaded yet. A real balance of 0 also counts as not loaded, so the balance
     * is requested again on every onStart.
     */
    private int balancepoints = 0;
    private String product_plan = "";

    // for external URL purpose
    private String mAlphanumericTeacherId;

    TextView tvStatus;
    EditText editName;
    EditText editPhoneNumber;
    Spinner spinnerClass;
    Spinner spinnerBoard;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        teacherId = intent.getStringExtra("teacher_id");
        mAlphanumericTeacherId = intent.getStringExtra("alphanumeric_teacher_id");

        setContentView(R.layout.smac_add_student);
        setTitle("Add Students");

        editName = (EditText)findViewById(R.id.editName);
        editPhoneNumber = (EditText)findViewById(R.id.editPhoneNumber);

        tvStatus = (TextView)findViewById(R.id.tvStatus);
        tvStatus.setText("");
        // Lets the status text scroll when a long last-result message overflows the view.
        tvStatus.setMovementMethod(new ScrollingMovementMethod());

        spinnerClass = (Spinner)findViewById(R.id.spinnerClass);
        spinnerBoard = (Spinner)findViewById(R.id.spinnerBoard);

        Button btnPickContact = (Button)findViewById(R.id.btnPickContact);
        btnPickContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickContact();
            }
        });

        Button btnAddStudent = (Button)findViewById(R.id.btnAddStudent);
        btnAddStudent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addStudent();
            }
        });

    }

    @Override
    protected void onStart() {

        super.onStart();

        // Fetches only while either the balance or the plan is unset, so returning to the screen
        // after a successful fetch sends no new request.
        if(balancepoints == 0 || product_plan.isEmpty()) {
            getPointsBalance();
        }

    }

    @Override
    protected void onStop() {

        // Cancels both tagged requests so no reply reaches this screen after it stops, then closes
        // any progress dialog left open by a cancelled request.
        Extension.cancelPendingRequests(request_tag_add_student);
        Extension.cancelPendingRequests(request_tag_get_points);
        Progressor.dismiss(this);

        super.onStop();
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        // Shows the add-students help popup only when Utils.isFirstTime reports a first visit for
        // this key.
        if(Utils.isFirstTime(this, key)) {
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_PICK_CONTACT) {

            if (resultCode == RESULT_OK) {

                // Only a successful pick is read; a cancelled picker leaves the fields untouched.
                contactPicked(data);

            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_student, menu);

        // Locate MenuItem using the ID
        final MenuItem item = menu.findItem(R.id.menu_item_help_video);
        // The help item uses a custom action view whose ImageView takes the clicks, so the click
        // is forwarded to onOptionsItemSelected to reach the same handling as a normal menu tap.
        if(item != null) {
            // using custom icon
            View actionView = item.getActionView();
            // Find ImageView
            ImageView iv = (ImageView)actionView.findViewById(R.id.action_btn_help_video);
            // Onclicklistener for IV
            iv.setClickable(true);
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(item);
                }

            });
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for the help item, which is handled here; any other item goes to the
        // superclass.
        boolean ret = true;

        int id = item.getItemId();
        if(id == R.id.menu_item_help_video) {
            launchHelpActivity(true);
        }
        else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;

    }

    final void launchHelpActivity(boolean explicit) {

        Intent intent = new Intent(this, SMVideoPlayerActivity.class);

        String vid_url = "https://learnapp.example/helpvideos/add_stdnt.mp4";

        intent.putExtra("url", vid_url);
        startActivity(intent);

    }

    private void contactPicked(Intent data) {

        Cursor cursor = null;

        // Any failure, such as a null cursor, a missing column (getColumnIndex returns -1) or a
        // null number, is caught and printed. Both text fields are set only after the number is
        // cleaned, so a failure leaves them unchanged.
        try {

            Uri uri = data.getData();

            cursor = getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            String phoneNo = cursor.getString(phoneIndex);
            String name = cursor.getString(nameIndex);

            // remove whitespaces
            phoneNo = phoneNo.replaceAll("\\s+", "");

            editName.setText(name);
            editPhoneNumber.setText(phoneNo);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closes the cursor whether or not the reads succeeded.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    final void pickContact() {

        // Picking from Phone.CONTENT_URI returns a phone-data row, which is why contactPicked can
        // read NUMBER and DISPLAY_NAME from the returned URI.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, REQUEST_PICK_CONTACT);

    }

    final void showToast(String msg) {

        Toast.makeText(AddStudentActivity.this, msg, Toast.LENGTH_SHORT).show();

    }

    final void showBusy(boolean b) {

        if(b) {
            Progressor.show(this, "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }

    }

    final void getPointsBalance() {

        // When offline, only a toast is shown and no request is queued, so the balance stays unset
        // and the next onStart tries again.
        if(!Utils.isInternetConnected(AddStudentActivity.this)) {

            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        // The progress dialog opens before queuing; the success and error listeners both close it.
        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_get_balance_points,
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    showBusy(false);

                    Extension.log("SUCCESS.RESPONSE: " + response);

                    onPointsResponse(response);

                }
            },
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    showBusy(false);

                    Extension.log("ERROR.RESPONSE: " + error.getMessage());

                    showToast("Error getting response from server. Check internet connection and try again.");

                }

            }){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();

                params.put("teacher_id", teacherId);
                params.put("getpnts", "yes");

                Utils.dumpParams(URL_get_balance_points, params);

                return params;

            }

        };

        // The tag is what lets onStop cancel this request.
        Extension.addToRequestQueue(this, req, request_tag_get_points, false);

    }

    final void onPointsResponse(String response) {

        try {

            JSONObject root = new JSONObject(response);

            // Both keys must parse. If points_balance is missing, nothing is stored; if
            // product_plan is missing, the points value that was already read is discarded,
            // because balancepoints is assigned only after both succeed.
            int points = root.getInt("points_balance");
            product_plan = root.getString("product_plan");

            balancepoints = points;
            updatePointsBalance(points);

        }
        catch(JSONException jex) {

            jex.printStackTrace();

            String msg = "JSONException occurred while parsing response (in AddStudentActivity.java): " + jex.getMessage();

            showToast(msg);

            Extension.log(msg);

        }

    }

    /**
     * Checks run in order and stop at the first failure, with one toast naming that field. Input
     * that is only spaces trims to empty and fails. Spinner position 0 counts as no selection.
     */
    final boolean validateData() {

        boolean ret = false;

        String name = editName.getText().toString().trim();

        if(name == null || name.length() < 1) {
            showToast("Please enter name or pick a contact from contact list!");
            return ret;
        }

        String no = editPhoneNumber.getText().toString().trim();

        if(no == null || no.length() < 1) {
            showToast("Please enter a valid mobile number or select a contact from contact list!");
            return ret;
        }

        if(spinnerClass.getSelectedItemPosition() == 0) {
            showToast("Please select CLASS for this student!");
            return ret;
        }

        if(spinnerBoard.getSelectedItemPosition() == 0) {

            showToast("Please select BOARD for this student!");

            return ret;
        }

        ret = true;

        return ret;

    }

    /**
     * A student is sent only after validation passes and the user taps Add Student in the
     * confirmation dialog; Back just closes the dialog.
     */
    final void addStudent() {

        if(!validateData()) {
            return;
        }

        confirmAddStudent();

    }

    final void confirmAddStudent() {

        new AlertDialog.Builder(AddStudentActivity.this)
                .setTitle("CONFIRM")
                .setMessage(getConfirmationMessage())
                .setCancelable(true)
                .setNegativeButton("Back", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                    }
                })
                .setPositiveButton("Add Student" , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        sendToServer();

                    }
                })
                .create().show();

    }

    /**
     * Builds the message from the current trimmed fields and the spinners' selected item text, the
     * same values sendToServer posts.
     */
    final String getConfirmationMessage() {

        String name = editName.getText().toString().trim();
        String mobile = editPhoneNumber.getText().toString().trim();

        String cls = spinnerClass.getSelectedItem().toString();
        String board = spinnerBoard.getSelectedItem().toString();
        return String.format(Locale.getDefault(), "Please confirm to add this student:\n\nName: %s\nMobile No. %s\nClass: %s\nBoard: %s", name, mobile, cls, board);

    }

    final void sendToServer() {

        Extension.log("addStudent()");

        // Same offline guard as the balance fetch; nothing is sent and the fields are kept for a
        // retry.
        if(!Utils.isInternetConnected(AddStudentActivity.this)) {

            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_add_student,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        showBusy(false);

                        Extension.log("SUCCESS.RESPONSE: " + response);

                        onApiFinished(response);

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        showBusy(false);

                        Extension.log("ERROR.RESPONSE: " + error.getMessage());

                        showToast("Error occurred while sending data to server. Check internet connection and try again.");

                    }

                }){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();

                params.put("teacher_id", teacherId);

                params.put("contactname", editName.getText().toString().trim());
                params.put("phoneno", editPhoneNumber.getText().toString().trim());
                params.put("stud_class", spinnerClass.getSelectedItem().toString().trim());
                params.put("stud_board", spinnerBoard.getSelectedItem().toString().trim());

                params.put("addstud", "yes");

                Utils.dumpParams(URL_add_student, params);

                return params;

            }

        };

        Extension.addToRequestQueue(this, req, request_tag_add_student, false);

    }

    final void updatePointsBalance(int newBalance) {

    }

    /**
     * Holds the four fields of the add-student reply. nopoints picks the buy-points dialog branch
     * in onApiFinished.
     */
    static class CResult {

        public boolean success;
        public String message;
        public int points_balance;
        public boolean nopoints;

        public CResult() {

        }

        public CResult(String message, int points_balance, boolean success, boolean nopoints) {

            this.message = message;
            this.points_balance = points_balance;
            this.success = success;
            this.nopoints = nopoints;

        }

        /**
         * Returns null if the text is not JSON or if any of message, points_balance, success or
         * nopoints is missing or of the wrong type; onApiFinished treats null as an invalid reply.
         */
        public static CResult parseJsonResponse(String jsonResponse) {

            CResult result = null;

            try {

                JSONObject root = new JSONObject(jsonResponse);

                result = new CResult(root.getString("message"), root.getInt("points_balance"), root.getBoolean("success"), root.getBoolean("nopoints"));

            }
            catch (JSONException jex) {

            }

            return result;

        }

    }

    final void onApiFinished(String response) {

        final CResult result = CResult.parseJsonResponse(response);

        // unparseable server response
        if(result == null) {
            showToast("Invalid response from server. Please try again.");
            return;
        }

        if(result.success) {
            updatePointsBalance(result.points_balance);
        }

        // Exactly one of three button sets is used. success wins over nopoints, so a reply with
        // both true shows the success buttons.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setMessage(result.message);

        if(result.success) {

            dlg.setNegativeButton("Close", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();

                    // On success, Close also ends this screen.
                    AddStudentActivity.this.finish();

                }

            });

            dlg.setPositiveButton("Add More" , new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                    // Add More clears only name and phone, keeping class and board for the next
                    // student.
                    editName.setText("");
                    editPhoneNumber.setText("");

                }

            });

        }
        else if(result.nopoints) {

            dlg.setNegativeButton("Close", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }

            });
            dlg.setPositiveButton("Buy POINTS!" , new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                    // Opens the teacher's buy-points page in a browser or any app that handles
                    // ACTION_VIEW.
                    String url = "https://www.learnapp.example/buypoints.php?id=" + mAlphanumericTeacherId;

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                }

            });

        }
        else {

            dlg.setNegativeButton("Close", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }

            });
            dlg.setPositiveButton("Back" , new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }

            });

        }

        // Not cancelable, so back or an outside tap won't close it; one of the two buttons must be
        // pressed.
        dlg.setCancelable(false);

        dlg.create().show();

        // The status is written right after show() while the fields still hold the sent values;
        // Add More clears them only later, on its click.
        if(result.success) {

            String status = String.format(Locale.getDefault(), "Student added successfully!\nName: %s\nMobile No. %s",
                    editName.getText().toString().trim(), editPhoneNumber.getText().toString().trim());
            tvStatus.setText(status);

        }
        else {
            // On failure or nopoints, the server's message is kept as the last result.
            tvStatus.setText("Last Result:\n" + result.message);
        }

    }

}
