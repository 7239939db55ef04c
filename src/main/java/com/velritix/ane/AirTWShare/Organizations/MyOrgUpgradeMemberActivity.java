package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.velritix.ane.AirTWShare.Models.JMyOrgMember;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.CPrivileges;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lets an official with the UPGRADE privilege make a member an official (extra "editing" false,
 * from the members list) or change an official's designation and privileges, or take the
 * official status back (extra "editing" true, from the officials list).
 */
public class MyOrgUpgradeMemberActivity extends Activity {

    private static final String URL_update_member = "http://server.example/heads/update_organisation_member.php";
    private static final String request_tag = "upgrade_member_request";

    JMyOrgMember mMember;
    JOrgItem mOrgItem;
    boolean editing;

    EditText editDesignation;
    CheckBox cbRequests, cbPost, cbUpgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorg_upgrade_member);

        Bundle src = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
        mMember = src.getParcelable("member");
        mOrgItem = src.getParcelable("org_item");
        editing = src.getBoolean("editing", false);

        setTitle(editing ? "Edit Official" : "Make Official");

        TextView tvName = (TextView) findViewById(R.id.textFirstName);
        tvName.setText(mMember.firstname);
        TextView tvDetails = (TextView) findViewById(R.id.textDetails);
        String details = mMember.designation;
        if (!TextUtils.isEmpty(mMember.companyname))
            details = TextUtils.isEmpty(details) ? mMember.companyname : details + ", " + mMember.companyname;
        tvDetails.setText(details);

        NetworkImageView iv = (NetworkImageView) findViewById(R.id.profile_imageview);
        if (!TextUtils.isEmpty(mMember.profileimage))
            iv.setImageUrl(mMember.profileimage, Extension.getImageLoader(this));

        editDesignation = (EditText) findViewById(R.id.edit_org_designation);
        cbRequests = (CheckBox) findViewById(R.id.cbPrivilegeRequests);
        cbPost = (CheckBox) findViewById(R.id.cbPrivilegePost);
        cbUpgrade = (CheckBox) findViewById(R.id.cbPrivilegeUpgrade);

        if (savedInstanceState == null && editing) {
            editDesignation.setText(mMember.organisation_designation);
            cbRequests.setChecked(CPrivileges.hasPrivilege(mMember.privileges, CPrivileges.REQUEST));
            cbPost.setChecked(CPrivileges.hasPrivilege(mMember.privileges, CPrivileges.POST));
            cbUpgrade.setChecked(CPrivileges.hasPrivilege(mMember.privileges, CPrivileges.UPGRADE));
        }

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setText(editing ? "Save" : "Make Official");
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });

        Button btnRemove = (Button) findViewById(R.id.btnRemoveOfficial);
        btnRemove.setVisibility(editing ? View.VISIBLE : View.GONE);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveOfficial();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("member", mMember);
        outState.putParcelable("org_item", mOrgItem);
        outState.putBoolean("editing", editing);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        Extension.cancelPendingRequests(request_tag);
        super.onStop();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final int getSelectedPrivileges() {
        int privileges = 0;
        if (cbRequests.isChecked())
            privileges = CPrivileges.addPrivilege(privileges, CPrivileges.REQUEST);
        if (cbPost.isChecked())
            privileges = CPrivileges.addPrivilege(privileges, CPrivileges.POST);
        if (cbUpgrade.isChecked())
            privileges = CPrivileges.addPrivilege(privileges, CPrivileges.UPGRADE);
        return privileges;
    }

    final void onClickSave() {
        String designation = editDesignation.getText().toString().trim();
        if (TextUtils.isEmpty(designation)) {
            showToast("Please enter the designation in the organisation!");
            return;
        }
        updateMember(true, designation, getSelectedPrivileges());
    }

    final void confirmRemoveOfficial() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Remove Official?");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(String.format(Locale.getDefault(), "%s will remain a member of %s but will no longer be an official.\n\nContinue?",
                mMember.firstname, mOrgItem.organisation_name));
        builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateMember(false, "", 0);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    final void onMemberUpdated(boolean official, String designation, int privileges) {
        mMember.is_official = official;
        mMember.organisation_designation = designation;
        mMember.privileges = privileges;
        showToast(official ? "Official details saved!" : "Official status removed!");
        Intent data = new Intent();
        data.putExtra("member", mMember);
        setResult(RESULT_OK, data);
        finish();
    }

    final void updateMember(final boolean official, final String designation, final int privileges) {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_update_member,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS RESPONSE: " + response);
                        onMemberUpdated(official, designation, privileges);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR RESPONSE: " + error.getMessage());
                        showToast("Error updating member!\nCheck your internet connection and try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
                params.put("user_id", String.valueOf(mMember.user_id));
                params.put("updated_by", Utils.getMemberId(MyOrgUpgradeMemberActivity.this));
                params.put("is_official", official ? "1" : "0");
                params.put("organisation_designation", designation);
                params.put("privileges", String.valueOf(privileges));
                params.put("update", "yes");
                Utils.dumpParams(URL_update_member, params);
                return params;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
        Extension.addToRequestQueue(this, req, request_tag, false);
    }
}
