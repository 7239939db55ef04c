/*
 * Collects a student's name, class and school for an olympiad, checks them, and posts them with
 * the student id to the server through Volley. On a successful response it opens the boards screen
 * with the same id, dispatches a delimited summary event, and finishes itself. Every request uses
 * one tag, so onStop can cancel any call still in flight and dismiss the busy dialog.
 * validateInputs stores the trimmed values in fields that getParams and onSendFinished read later,
 * so a request is only queued after validation succeeds.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Olympiad;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.SMBoardsActivity;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class StudentInfoActivity extends FragmentActivity {
    /**
     * The same tag is used when queuing the request and when cancelling it in onStop.
     */
    static private final String request = "tag_request";
    private static final String URL_update_info = "https://www.tutoring-app.example/api/update_studentinfo_olympiad.php";

    EditText editName,editSchool;
    Spinner spinnerClass;
    /**
     * Set by validateInputs and read later by getParams and onSendFinished.
     */
    String studName, studClass, studSchool;
    int stud_id;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields 0, and that 0 is then posted as stud_id.
        stud_id = getIntent().getIntExtra("stud_id", 0);
        setContentView(R.layout.smac_olympiad_student_info);
        setTitle("STUDENT INFO");
        editName = (EditText) findViewById(R.id.editName);
        editSchool = (EditText) findViewById(R.id.editSchool);
        spinnerClass = (Spinner) findViewById(R.id.spinnerClass);
    }

    @Override
    protected void onStop() {
        // Cancelling by tag stops Volley from delivering a late response or error to this stopped
        // screen.
        Extension.cancelPendingRequests(request);
        Progressor.dismiss(this);
        super.onStop();
    }

    /**
     * Checks the name, then the class, then the school, and stops at the first failure with a
     * single toast. True is returned only when all three pass.
     */
    private boolean validateInputs() {
        boolean canProceed = false;
        studName = editName.getText().toString();
        studName = studName.trim();
        if (studName == null || studName.isEmpty()) {
            showToast("Please enter your name.");
        }
        else {
            studClass = spinnerClass.getSelectedItem().toString();
            // Spinner entries starting with "--" count as "no class chosen".
            if (studClass.startsWith("--")) {
                showToast("Please select your class.");
            }
            else {
                studSchool = editSchool.getText().toString();
                studSchool = studSchool.trim();
                if (studSchool == null || studSchool.isEmpty()) {
                    showToast("Please enter your school name.");
                }
                else {
                    canProceed = true;
                }
            }
        }
        return canProceed;
    }

    public void onClickProceed(View view) {
        if(validateInputs()) {
            sendInfoToServer();
        }
    }

    final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    final void showBusy(boolean state) {
        if (state) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    final void sendInfoToServer() {
        // The offline check runs before the busy indicator is shown, so no dialog is left open
        // when there is no connection.
        if(!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!"+"\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_update_info,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The busy indicator is hidden before the response is handled on both the
                        // success and the error path.
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onSendFinished(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Failed to connect to server. Check internet connection and try again.");
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("stud_id",String.valueOf(stud_id));
                params.put("cert_name",studName);
                params.put("stud_class",studClass);
                params.put("cert_school",studSchool);
                params.put("update_phone","yes");
                Utils.dumpParams(URL_update_info, params);
                return params;
            }
        };
        Extension.addToRequestQueue(this, stringRequest, request, false);
    }

    /**
     * The response text is only logged. Any successful reply counts as done.
     */
    final void onSendFinished(String response) {
        Intent intent = new Intent(this, SMBoardsActivity.class);
        intent.putExtra("stud_id",stud_id);
        startActivity(intent);

        String dlim = "-$-";
        String lkg = "L.K.G / ";
        String ukg = "U.K.G / ";
        String cls = "Class ";
        // Removes the class-label prefixes so only the class value remains. For example, "Class 7"
        // becomes "7".
        String cls1 = studClass.replace(lkg,"").replace(ukg,"").replace(cls,"");
        // Joins the fields with "-$-". For example, a name "Name", class "7" and school "School"
        // give "Name-$-7-$-School".
        String userinfo = studName + dlim + cls1 + dlim + studSchool;

        Extension.dispatchEvent("ON_OLYMPIAD_STUDENT_INFO", userinfo);
        // Finishing here means the info screen is not on the back stack once the boards screen is
        // started.
        finish();
    }
}
