/*
 * Lets a user type a school name and area, then builds a school record with id "0" and stores a
 * copy as the shared selected school. If the selected country is "India" it opens
 * SMClassesActivity for a result; otherwise it posts the student, school, class and device details
 * to a server with Volley. The activity finishes with RESULT_OK when the classes screen returns OK
 * or the post succeeds. Pressing back clears the selected school and finishes with
 * RESULT_CANCELED. When launched with a "student_config" extra, both the back path and the
 * classes-OK path dispatch a LIVE_BATTLE status event.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSchool;
import com.velritix.ane.AirTWShare.Models.JStudentConfig;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class FindSchoolActivity2 extends FragmentActivity {

    /**
     * Non-null only when the launching intent had a "student_config" extra; its presence alone
     * decides whether LIVE_BATTLE is dispatched on exit.
     */
    private JStudentConfig studentConfig;
    /**
     * Request codes told apart in onActivityResult.
     */
    public static final int REQUEST_CLASSES = 20114;
    public static final int REQUEST_CONFIRM_SCHOOL = 36007;
    EditText etSchool, etLocation;
    /**
     * Set by onSchoolEntered and read again when a REQUEST_CONFIRM_SCHOOL result comes back.
     */
    private JSchool confirmed_school;
    ImageView btnContinue;

    /**
     * Tag under which the save request is queued.
     */
    private static final String tag_request_senddata="tag_request_senddata";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sugarmaths_findschool_activity2);

        Intent intent = getIntent();
        if(intent.hasExtra("student_config"))
            studentConfig = intent.getParcelableExtra("student_config");

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("SELECT YOUR SCHOOL");

        etSchool = (EditText)findViewById(R.id.etSchoolName);
        etLocation = (EditText)findViewById(R.id.etSchoolLocation);

        btnContinue = (ImageView)findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                validateInput();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Records "0" for school_selected, and the shared selection is cleared so no earlier pick
        // is left behind after cancelling.
        Utils.trackEvent(getApplicationContext(),"school_selected","0");

        Extension.selectedSchool = null;

        if (studentConfig != null)
            dispatchStudentPracticeEvent();

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK from the confirm screen re-runs onSchoolClicked with the school kept in
        // confirmed_school.
        if (requestCode == REQUEST_CONFIRM_SCHOOL) {
            if (resultCode == RESULT_OK) {
                onSchoolClicked(confirmed_school);
            }
        }
        else if (requestCode == REQUEST_CLASSES) {
            if (resultCode == RESULT_OK) {
                if (studentConfig != null)
                    dispatchStudentPracticeEvent();

                setResult(RESULT_OK);
                finish();
            }
        }
        // super is called for every request code so FragmentActivity can still pass results on to
        // its fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    final void showOkDialog(String title, String msg) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        AlertDialog dlg = dlgBuilder.setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .create();
        dlg.show();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Calls must come in pairs; sendDataToServer opens the dialog and both of its listeners close
     * it.
     */
    final void showBusy(boolean show) {
        if (show) {
            Progressor.show(this, "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }

    /**
     * The name is checked first, so when both fields are empty only the name error shows. isEmpty
     * is true only for zero length, so a field holding just spaces passes.
     */
    final void validateInput() {
        String school_name = etSchool.getText().toString();
        String school_area = etLocation.getText().toString();

        if (TextUtils.isEmpty(school_name)) {
            showOkDialog("Error", "Please enter a school name.");
            return;
        }

        if (TextUtils.isEmpty(school_area)) {
            showOkDialog("Error", "Please enter school area (location).");
            return;
        }

        onSchoolEntered(school_name, school_area);

        return;
    }

    void onSchoolEntered(String school_name, String school_area) {

        Utils.trackEvent(this,"school_manual","1");

        // A typed-in school always gets id 0, an empty phone and coordinates 0,0. For example,
        // "Green Park" and "Delhi" become JSchool("0", "Green Park", "Delhi", "", 0, 0).
        int sid = 0;

        Extension.isSchool = false; //user has entered this school manually

        confirmed_school =
                new JSchool(
                        String.valueOf(sid),
                        school_name,
                        school_area, "", 0, 0);

        confirmSchool();

    }

    final void confirmSchool() {
        FindSchoolActivity2.this.onSchoolClicked(confirmed_school);
    }

    public void onSchoolClicked(JSchool school) {
        // A new JSchool is built from the fields, so the shared selection is a separate object
        // from the argument.
        Extension.selectedSchool = new JSchool(school.school_id, school.school_name, school.school_address, school.school_phonenumber, school.latitude, school.longitude);

        // TextUtils.equals accepts null, so an unset country takes the server branch.
        if (TextUtils.equals(Extension.selectedCountry, "India")) {
            Intent i = new Intent(FindSchoolActivity2.this, SMClassesActivity.class);
            i.putExtra("school", school);
            startActivityForResult(i, REQUEST_CLASSES);
        }

        else {
            sendDataToServer();
        }
    }

    final void dispatchStudentPracticeEvent() {
        Extension.getContext().dispatchStatusEventAsync("LIVE_BATTLE", "");
    }


    final void sendDataToServer() {
        // Without a connection it shows a toast and returns before the busy dialog opens, so
        // nothing is sent.
        if(!Utils.isInternetConnected(this)){
            Toast.makeText(this,"No internet!\nPlease connect to internet and try again.",Toast.LENGTH_SHORT).show();
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, "https://www.school-api.example/api/save_statecityinfo.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The busy dialog is closed before finish so it does not outlive the
                        // activity.
                        showBusy(false);

                        Extension.getContext().dispatchStatusEventAsync("SCHOOLINFO_COMPLETED", "SUCCESS");

                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);

                // On failure the activity stays open with the selection still set, so Continue can
                // be tapped again to retry.
                Toast.makeText(FindSchoolActivity2.this, "Error communicating with server!\nPlease check your internet and try again.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("saveschoolinfo", "yes");
                params.put("stud_id", Extension.studentId);
                params.put("ipcountry", Extension.selectedCountry);

                // State and city are always sent empty from this screen.
                params.put("state", "");
                params.put("city", "");

                // Relies on onSchoolClicked having set Extension.selectedSchool before this
                // request was queued.
                params.put("school_id", Extension.selectedSchool.school_id);
                params.put("school_name", Extension.selectedSchool.school_name);
                params.put("school_address", Extension.selectedSchool.school_address);
                params.put("school_phonenumber", Extension.selectedSchool.school_phonenumber);
                params.put("latitude", String.valueOf(Extension.selectedSchool.latitude));
                params.put("longitude", String.valueOf(Extension.selectedSchool.longitude));


                params.put("class", Extension.selectedClass);
                params.put("section", Extension.selectedSection);

                params.put("deviceName", Utils.getDeviceName());
                params.put("deviceModel", Utils.getDeviceModel());
                params.put("androidVersion", Utils.getOSVersion());

                // Booleans go out as the strings "true" or "false".
                params.put("locationFound", String.valueOf(Extension.currentLocationFound));
                params.put("isSchool", String.valueOf(Extension.isSchool));

                Utils.dumpParams("https://www.school-api.example/api/save_statecityinfo.php", params);

                return params;
            }
        };

        Extension.addToRequestQueue(this, req, tag_request_senddata, false);
    }

}
