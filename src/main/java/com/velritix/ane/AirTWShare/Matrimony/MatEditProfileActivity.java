/*
 * Shows a hub screen for editing a matrimony profile: a header with the first name and Mat Id of
 * the profile passed in the launching intent, and buttons that open the separate editing screens.
 * onStart fetches the detailed profile from the server with a Volley POST when none is held yet,
 * and onReceivedProfileData parses the reply into matProfile, which the Edit Profile button passes
 * on. Both profiles are kept across recreation in the saved-instance bundle. The one in-flight
 * request is tracked in pendingRequest so that onStop can cancel it and hide the progress dialog.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMatMyProfile;
import com.velritix.ane.AirTWShare.Models.JMatProfileData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MatEditProfileActivity extends Activity {

    ///// Data Members

    JMatMyProfile profile;
    /**
     * Stays null until a server reply has been parsed. onStart uses null to decide whether to
     * fetch, and the Edit Profile button resets it to null.
     */
    JMatProfileData.JMatProfile matProfile = null;

    ///// Service URLs

    private static final String URL_get_mat_profile = "http://server.example/heads/get_matprofile.php";

    ///// Request Tags

    private static final String request_tag_get_profile = "get_profile_tag";

    /**
     * Set when a request is queued and cleared by both response callbacks and by onStop, so it is
     * non-null only while a reply is outstanding.
     */
    private Request<?> pendingRequest = null;

    ///// Override Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_edit_profile);
        // On first launch the summary profile comes from the intent. After recreation both
        // profiles come from the bundle, and matProfile may still be null if the fetch had not
        // finished.
        if (savedInstanceState == null) {
            profile = getIntent().getParcelableExtra("profile");
        } else {
            profile = savedInstanceState.getParcelable("profile");
            matProfile = savedInstanceState.getParcelable("mat_profile");
        }
        populateHeaderView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("profile", profile);
        outState.putParcelable("mat_profile", matProfile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        profile = savedInstanceState.getParcelable("profile");
        matProfile = savedInstanceState.getParcelable("mat_profile");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetches on every start until a profile is held. This covers the first launch, the return
        // from the edit screen, and a fetch that onStop cancelled.
        if (matProfile == null) {
            getProfileData(String.valueOf(profile.matid));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Volley request delivers to neither callback, so the busy indicator is hidden
        // here instead.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
            showBusy(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 101 ends this screen as well, whatever the result code is.
        if (requestCode == 101) {
            onBackPressed();
        }
    }

    ///// Utility Methods

    final void populateHeaderView() {
        TextView tv = (TextView) findViewById(R.id.textHeader);
        tv.setText(profile.firstname);
        tv = (TextView) findViewById(R.id.textMatId);
        tv.setText("Mat Id: " + profile.matid);
    }

    final void showToast(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final void getProfileData(final String matid) {
        // With no connection, only a toast is shown and no request is queued, so pendingRequest
        // stays null.
        if (!Utils.isInternetConnected(this)) {
            showToast("No internet connection!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_mat_profile,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Cleared first, so that a later onStop does not try to cancel a
                            // request that has already finished.
                            pendingRequest = null;
                            showBusy(false);
                            Extension.log("SUCCESS RESPONSE: " + response);
                            onReceivedProfileData(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            pendingRequest = null;
                            showBusy(false);
                            Extension.log("ERROR RESPONSE: " + error.getMessage());
                            showToast("Error communicating with server!\nPlease check your internet connection.");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("matid", matid);
                    Utils.dumpParams(URL_get_mat_profile, params);
                    return params;
                }
            };
            // Volley grows the timeout by itself times the multiplier on each retry. A 10 s start
            // with multiplier 2 gives 10 s, then 30 s, 90 s and 270 s across the three retries.
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
            Extension.addToRequestQueue(this, req, request_tag_get_profile);
            // Stored after queuing so that onStop can cancel it.
            pendingRequest = req;
        }
    }

    final void onReceivedProfileData(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // On a parse error matProfile stays null, so the next onStart fetches the profile
            // again.
            matProfile = JMatProfileData.JMatProfile.parseJsonObject(root);
        } catch (JSONException e) {
            String msg = "JSONException occurred while parsing edit profile response in MatEditProfileActivity: " + e.getMessage();
            Extension.log(msg);
            showToast("Error occurred in response!\nPlease make sure your are connected to internet and try again.");
        }
    }

    ///// Handlers

    public void onClickManagePics(View v) {
        Intent i = new Intent(this, MatManagePicsActivity.class);
        // Each sub-screen gets the Mat Id as a string and show_next set to false.
        i.putExtra("matid", String.valueOf(profile.matid));
        i.putExtra("show_next", false);
        startActivity(i);
    }

    public void onClickEditProfile(View v) {
        Intent i = new Intent(this, MatEditProfileInfoActivity.class);
        // The detailed profile travels as an intent extra. Clearing it afterwards makes the next
        // onStart fetch it anew when this screen comes back into view.
        i.putExtra("profile", matProfile);
        startActivity(i);
        matProfile = null;
    }

    public void onClickEditPartnerPrefs(View v) {
        Intent i = new Intent(this, MatPartnerPreferencesActivity.class);
        i.putExtra("matid", String.valueOf(profile.matid));
        i.putExtra("show_next", false);
        startActivity(i);
    }

    public void onClickManageFamilyMembers(View v) {
        Intent i = new Intent(this, MatManageFamilyMembersActivity.class);
        i.putExtra("matid", String.valueOf(profile.matid));
        i.putExtra("show_next", false);
        startActivity(i);
    }

    public void onClickManageRelatives(View v) {
        Intent i = new Intent(this, MatManageRelativesActivity.class);
        i.putExtra("matid", String.valueOf(profile.matid));
        i.putExtra("show_next", false);
        startActivity(i);
    }

    public void onClickManageVideo(View v) {
        Intent i = new Intent(this, MatVideoActivity.class);
        i.putExtra("matid", String.valueOf(profile.matid));
        i.putExtra("show_next", false);
        startActivity(i);
    }
}
