/*
 * Collects a phone number and password, posts them as form fields with Volley, and reports the
 * outcome twice: to the caller through setResult and to the extension context as a
 * LOGIN_DIALOG_CLOSED status event. Both request callbacks hide the progress dialog first. On
 * success, onLoginOk parses the JSON reply. A reply whose result is ok stores the member id and a
 * login flag through Utils. If that reply also carries an org object, the object is saved as JSON
 * in orgitem.dat and the organisations screen is opened before this one finishes.
 */
package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.velritix.ane.AirTWShare.Models.JLoginResponse;
import com.velritix.ane.AirTWShare.Organizations.MyOrgsActivity;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {

    EditText editUsername;
    EditText editPassword;
    /**
     * Endpoint for the login POST. The same string is passed to Utils.dumpParams along with the
     * logged fields.
     */
    private final static String URL_login = "https://login.example/heads/login_user.php";
    /**
     * Tag under which the request is queued through Extension.addToRequestQueue.
     */
    private final static String request_tag = "login_request";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editUsername = (EditText)findViewById(R.id.editUsername);
        editPassword = (EditText)findViewById(R.id.editPassword);
        CheckBox cbShowpw = (CheckBox)findViewById(R.id.cbShowPassword);
        // Ticking or unticking the box switches the password field between masked and plain text
        // without clearing what was typed.
        cbShowpw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showPassword(isChecked);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // inform our context that login failed coz of back button press
        Extension.getContext().dispatchStatusEventAsync("LOGIN_DIALOG_CLOSED", "FAILED");
        // RESULT_CANCELED lets a caller using startActivityForResult tell a back-out apart from a
        // login, which returns RESULT_OK.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * PasswordTransformationMethod masks each character. HideReturnsTransformationMethod only
     * changes line breaks, so the password becomes readable.
     */
    final void showPassword(boolean show) {
        if (!show) {
            editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag) {
            // Each show is paired with a dismiss in both request callbacks, so the dialog closes
            // whether the request succeeds or fails.
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    public void onClickBtnLogin(View v) {
        // Both fields are trimmed, so leading or trailing spaces in a password are dropped. Empty
        // values are not checked here and are sent as empty strings.
        String username = editUsername.getText().toString().trim();
        String pw = editPassword.getText().toString().trim();
        sendLoginDetails(username, pw);
    }

    final void onLoginOk(String response) {
        // A null from parseJson gets the generic failure toast. Any parsed reply whose result
        // field is not exactly ok, including a null field, is reported as wrong credentials.
        JLoginResponse lr = JLoginResponse.parseJson(response);
        if (lr == null) {
            showToast("Login failed!\nTry again later.");
        } else if (!TextUtils.equals(lr.result, "ok")) {
            showToast("Incorrect Username and/or Password!\nTry again.");
        } else {
            // write the ORG json to orgitem.dat if the login has ORG object
            if (lr.org != null) {
                Gson gson = new Gson();
                String json = gson.toJson(lr.org);
                // The file sits in the directory returned by Utils.getFilesDir and is overwritten
                // on each login that returns an org. A write failure is only printed, and the
                // login still goes ahead.
                File f = Utils.getFilesDir(LoginActivity.this);
                String filename = f.getAbsolutePath() + File.separator + "orgitem.dat";
                File file = new File(filename);
                FileWriter fw = null;
                try {
                    fw = new FileWriter(file);
                    fw.write(json);
                    fw.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                // launch myorgs
                Intent i = new Intent(this, MyOrgsActivity.class);
                // The parsed org reaches the next screen both through the file and as the
                // myorg_item extra, with exitonback set to true.
                i.putExtra("myorg_item", lr.org);
                i.putExtra("exitonback", true);
                startActivity(i);
            }
            // user_id is stored as its decimal string, so 42 becomes "42". MainExActivity later
            // reads that form back through Utils.getMemberId and tests it for emptiness.
            int userid = lr.user_id;
            Utils.setMemberId(this, String.valueOf(userid));
            Utils.setLoginPersisted(this, true);
            // inform the status
            Extension.getContext().dispatchStatusEventAsync("LOGIN_DIALOG_CLOSED", "SUCCESS");
            // return OK to client
            setResult(RESULT_OK);
            // finish also runs when MyOrgsActivity was just started, so pressing back from that
            // screen does not return here.
            finish();
        }
    }

    final void sendLoginDetails(final String username, final String password) {
        // With no connection the request is never queued and no status event is sent, so the
        // screen stays open for another try.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_login,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Extension.log("SUCCESS RESPONSE: " + response);
                            showBusy(false);
                            onLoginOk(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Extension.log("ERROR RESPONSE: " + error.getMessage());
                            showBusy(false);
                            showToast("Login failed!\nCheck your internet connection and try again.");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phonenumber", username);
                    params.put("password", password);
                    // dump a copy with the password masked
                    Map<String, String> dumped = new HashMap<String, String>(params);
                    dumped.put("password", "***");
                    Utils.dumpParams(URL_login, dumped);
                    return params;
                }
            };

            Extension.addToRequestQueue(this, req, request_tag);
        }
    }
}
