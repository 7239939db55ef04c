/*
 * Signs an expert up by phone number. A ten-digit number is checked locally, then posted with the
 * app version, a device id and the "param" intent extra as a Volley form POST. The JSON reply
 * fills stud_id, expertName and latest_version, an ON_EXPERT_SIGNUP event carrying the phone
 * number is dispatched, and the activity finishes. A progress dialog covers the request, and each
 * request carries one tag so that onDestroy can cancel it. launchTeacherZone reads the parsed
 * fields, so it only has data after onApiFinished has run.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.SMTeacherZoneActivity;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ECSignupActivity extends FragmentActivity{

    private static final String URL_expert_login = "https://www.learnapp.example/app/expertlogin_new.php";
    /**
     * The same tag is used when queueing and in onDestroy, so only this screen's requests are
     * cancelled.
     */
    private static final String request = "tag_request";

    //Sign-up
    String expertName, latest_version;
    /**
     * Set from the server reply in onApiFinished; until then they hold Java defaults (0 and null).
     */
    int stud_id;

    //App parameter
    private String param;

    /**
     * Read three times: during validation, again when Volley builds the POST body, and once more
     * for the dispatched event.
     */
    private EditText editPhoneNumber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Extract parameters
        param = getIntent().getStringExtra("param");

        //Show UI
        setContentView(R.layout.smac_ec_signup);
        setTitle("Expert Sign-Up");

        //Hook-up to UI
        editPhoneNumber = (EditText) findViewById(R.id.editPhoneNumber);
    }

    @Override
    protected void onDestroy() {
        // Volley does not deliver responses for cancelled requests, so no callback touches the
        // activity after it is destroyed.
        Extension.cancelPendingRequests(request);
        super.onDestroy();
    }

    /**
     * The keyboard is hidden only after validation passes, so on failure it stays up for
     * correcting the number.
     */
    public void onClickProceed(View view){
        if (validateData()){
            Utils.hideKeyboard(ECSignupActivity.this);
            sendSignupToServer("");
        }
    }

    /**
     * Accepts exactly ten digits after trimming. "9876543210" passes, while "98765 43210" fails on
     * the inner space and "+919876543210" fails on length. On failure an error dialog is shown
     * before false is returned.
     */
    final boolean validateData(){
        boolean isValid = false;
        String phone = editPhoneNumber.getText().toString().trim();
        if (phone != null){
            if (phone.length() == 10 && TextUtils.isDigitsOnly(phone)){
                isValid = true;
            }
        }
        if (!isValid) Utils.showMessage(this, "Error", "Please enter a valid phone number!");
        return isValid;
    }

    /**
     * Returns "N/A" if the package lookup throws.
     */
    final String getCurrentAppVersion() {
        String versionName = "N/A";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    final void showToast(String msg){
        Toast.makeText(this,msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both the success and error callbacks call this with false, so the dialog is closed whichever
     * way the request ends.
     */
    final void showBusy(boolean flag){
        if (flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    final void sendSignupToServer(final String selectedBoard){
        //Check for connection
        if (!Utils.isInternetConnected(this)){
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        //Show wait progress dialog
        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST
                , URL_expert_login
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //Dismiss wait progress dialog
                showBusy(false);
                Extension.log("SUCCESS.RESPONSE: " + response);

                onApiFinished(response);
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Dismiss wait dialog
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Failed to connect to server. Check internet connection and try again.");
            }
        }

                ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to the URL.
                Map<String,String> params = new HashMap<>();

                params.put("phonenumber" , editPhoneNumber.getText().toString().trim());
                params.put("versionvar" , getCurrentAppVersion());
                params.put("networktype" , "");
                params.put("device_id" , Utils.getUniquePsuedoID());
                params.put("fb_referstr" , param);

                Utils.dumpParams(URL_expert_login, params);
                return params;
            }
        };
        // Queued with the same tag that onDestroy cancels.
        Extension.addToRequestQueue(this, req, request, false);
    }

    /**
     * If the reply is not JSON or lacks a key, the exception is only printed, and fields parsed
     * before the failure keep their new values. A reply that lacks "expertname", for example,
     * still sets stud_id but leaves the old latest_version. The event is dispatched and the
     * activity finishes in every case.
     */
    final void onApiFinished(String response){
        try {
            JSONObject root = new JSONObject(response);
            stud_id = root.getInt("stud_id");
            expertName = root.getString("expertname");
            latest_version = root.getString("latest_version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The event carries the typed phone number, not any of the values parsed from the reply.
        Extension.dispatchEvent("ON_EXPERT_SIGNUP", editPhoneNumber.getText().toString().trim());
        finish();
    }

    /**
     * Passes the parsed name, id and version to the teacher-zone screen, plus fixed values for the
     * remaining extras and is_new_student set to false.
     */
    final void launchTeacherZone(){
        //Start next activity
        Intent i = new Intent(this, SMTeacherZoneActivity.class);

        i.putExtra("student_name", expertName);
        i.putExtra("stud_id" , stud_id);
        i.putExtra("stud_id_alphanumeric" , "0000");
        i.putExtra("stud_class" , "");
        i.putExtra("linkage" , "");
        i.putExtra("has_school_info" , "yes");

        i.putExtra("is_new_student", false);

        i.putExtra("latest_version" , latest_version);

        this.startActivity(i);
    }
}
