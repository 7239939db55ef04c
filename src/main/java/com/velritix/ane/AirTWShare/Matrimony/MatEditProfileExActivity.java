package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMatProfileData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Editing hub for the member's own matrimony profile, found by its mat id (extra "matid", else
 * the member's saved mat id) rather than by a profile picked from the profiles list as
 * MatEditProfileActivity is. Loads the full profile, shows its name and photo, and opens the
 * screens that edit the profile info, photos, partner preferences, family members, relatives
 * and video.
 */
public class MatEditProfileExActivity extends Activity {

    private static final String URL_get_mat_profile = "http://server.example/heads/get_matprofile.php";
    private static final String request_tag_get_profile = "get_profile_ex_tag";

    String matid;
    JMatProfileData.JMatProfile matProfile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_edit_profile_ex);

        if (savedInstanceState == null) {
            matid = getIntent().getStringExtra("matid");
            if (TextUtils.isEmpty(matid))
                matid = Utils.getMatId(this);
        } else {
            matid = savedInstanceState.getString("matid");
            matProfile = savedInstanceState.getParcelable("mat_profile");
        }

        setButton(R.id.btnEditProfile, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (matProfile == null) {
                    showToast("Profile not loaded yet!\nPlease check your internet connection.");
                    return;
                }
                Intent i = new Intent(MatEditProfileExActivity.this, MatEditProfileInfoActivity.class);
                i.putExtra("profile", matProfile);
                startActivity(i);
            }
        });
        setButton(R.id.btnManagePics, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMatActivity(MatManagePicsActivity.class);
            }
        });
        setButton(R.id.btnPartnerPrefs, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMatActivity(MatPartnerPreferencesActivity.class);
            }
        });
        setButton(R.id.btnFamilyMembers, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMatActivity(MatManageFamilyMembersActivity.class);
            }
        });
        setButton(R.id.btnRelatives, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMatActivity(MatManageRelativesActivity.class);
            }
        });
        setButton(R.id.btnVideo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMatActivity(MatVideoActivity.class);
            }
        });

        TextView tv = (TextView) findViewById(R.id.textMatId);
        tv.setText("Mat Id: " + matid);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("matid", matid);
        outState.putParcelable("mat_profile", matProfile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reload so edits made in the opened screens show in the header
        if (TextUtils.isEmpty(matid))
            showToast("No matrimony profile found!\nPlease sign up for matrimony first.");
        else
            getProfileData(matid);
    }

    @Override
    protected void onStop() {
        Extension.cancelPendingRequests(request_tag_get_profile);
        super.onStop();
    }

    final void setButton(int id, View.OnClickListener listener) {
        Button btn = (Button) findViewById(id);
        btn.setOnClickListener(listener);
    }

    final void startMatActivity(Class<?> cls) {
        Intent i = new Intent(this, cls);
        i.putExtra("matid", matid);
        i.putExtra("show_next", false);
        startActivity(i);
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

    final void populateHeaderView() {
        TextView tv = (TextView) findViewById(R.id.textHeader);
        tv.setText(matProfile.firstname + " " + matProfile.lastname);
        NetworkImageView iv = (NetworkImageView) findViewById(R.id.profile_imageview);
        if (!TextUtils.isEmpty(matProfile.profileimage))
            iv.setImageUrl(matProfile.profileimage, Extension.getImageLoader(this));
    }

    final void getProfileData(final String matid) {
        if (!Utils.isInternetConnected(this)) {
            showToast("No internet connection!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_mat_profile,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS RESPONSE: " + response);
                            onReceivedProfileData(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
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
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
            Extension.addToRequestQueue(this, req, request_tag_get_profile);
        }
    }

    final void onReceivedProfileData(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JMatProfileData.JMatProfile p = JMatProfileData.JMatProfile.parseJsonObject(root);
            if (p != null) {
                matProfile = p;
                populateHeaderView();
            } else {
                showToast("Error occurred in response!\nPlease try again.");
            }
        } catch (JSONException e) {
            Extension.log("JSONException occurred while parsing profile response in MatEditProfileExActivity: " + e.getMessage());
            showToast("Error occurred in response!\nPlease make sure your are connected to internet and try again.");
        }
    }
}
