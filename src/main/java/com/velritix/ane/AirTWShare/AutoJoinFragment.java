/*
 * Lets a user join an organization by typing a numeric code, posting it to a server endpoint, and
 * handing the result back to the hosting AddIndividualActivity. A tap on Join Now runs validation,
 * then an internet check, then an asynchronous Volley POST tagged with request_tag. The response
 * is parsed in the listener callback, which either shows an error dialog or passes the parsed
 * organization to onJoinResponse. Skip goes straight to onSkipJoin. The host must be an
 * AddIndividualActivity, because getParentActivity casts to it.
 */
package com.velritix.ane.AirTWShare;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoJoinFragment extends Fragment {

    private static final String URL_autojoin = "https://api.example/heads/autojoin_organisation.php";
    /**
     * Shared by the request in joinNow and the cancellation in onDestroy, so leaving the screen
     * drops any join still in flight.
     */
    private static final String request_tag = "autojoin_request";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancelling first keeps a late response from reaching callbacks that call getActivity
        // after the fragment is gone; the progress dialog is closed after that.
        Extension.cancelPendingRequests(request_tag);
        Progressor.dismiss(getActivity());
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_autojoin_org, container, false);

        editOrgCode = (EditText) v.findViewById(R.id.editOrgCode);

        Button btnJoinNow = (Button) v.findViewById(R.id.btnJoinNow);
        btnJoinNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickJoinNow();
            }
        });

        Button btnSkip = (Button) v.findViewById(R.id.btnSkip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSkip();
            }
        });

        return v;
    }

    /**
     * Set in onCreateView. validateCode and getOrgCode read it, so neither may run before the view
     * exists.
     */
    EditText editOrgCode;

    private AddIndividualActivity getParentActivity() {
        // Throws ClassCastException if any other activity hosts the fragment.
        return (AddIndividualActivity)getActivity();
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag) Progressor.show(getActivity(), "", "Please wait...");
        else Progressor.dismiss();
    }

    private boolean validateCode() {
        boolean valid = true;

        String code = editOrgCode.getText().toString().trim();
        // isDigitsOnly returns true for an empty string, so the isEmpty check is what rejects
        // blank input. After trimming, only 4 to 6 digits pass: "1234" is accepted, while "123" or
        // "12a4" shows the toast.
        if (!TextUtils.isDigitsOnly(code) || TextUtils.isEmpty(code) || code.length() < 4 || code.length() > 6) {
            showToast("Please enter a valid organization code!");
            valid = false;
        }

        return valid;
    }

    final void onClickJoinNow() {
        if (validateCode())
            joinNow();
    }

    final void onClickSkip() {
        getParentActivity().onSkipJoin();
    }

    final void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
                .setTitle("Error")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    final void onJoinSuccessResponse(String json) {
        try {

            // The reply must be an object whose "result" array holds either the string "FAILED"
            // followed by a message, or an organization object at index 0. A missing key or a
            // non-object element throws JSONException into the catch below.
            JSONArray result = new JSONObject(json).getJSONArray("result");

            // For an object element, optString returns its text form, which never equals "FAILED",
            // so a success reply falls through to the else branch.
            if(TextUtils.equals("FAILED",result.optString(0))) {
                String errmsg = result.optString(1);
                // For example, {"result":["FAILED"]} has no index 1, so optString yields an empty
                // string and the generic message is shown.
                if(errmsg.isEmpty()) errmsg = "Unknown error";
                showErrorDialog(errmsg);
            } else {
                JSONObject obj = result.getJSONObject(0);

                JOrgItem orgItem = JOrgItem.parseObject(obj);

               getParentActivity().onJoinResponse(orgItem);
            }

        }catch(JSONException je) {
            Extension.log("JSONException while parsing autojoin_organisation.php response in AutoJoinFragment.java: " + je.getMessage());
            showErrorDialog("Unknown error!\n\nPlease check your internet connection and try again.");
        }catch(Exception e) {
            Extension.log("Exception while parsing autojoin_organisation.php response in AutoJoinFragment.java: " + e.getMessage());
            showErrorDialog("Unknown error!\n\nPlease check your internet connection and try again.");
        }
    }

    final void joinNow() {

        // Checked before the busy dialog is shown, so no spinner is left on screen when offline.
        if(!Utils.isInternetConnected(getActivity())) {
            showToast("No internet connection!\nPlease check your internet connection and try again.");
        } else {

            showBusy(true);
            // Volley delivers both listeners on the main thread. Each one dismisses the busy
            // dialog first, so the dialog closes on success and on failure alike.
            StringRequest req = new StringRequest(Request.Method.POST, URL_autojoin,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            onJoinSuccessResponse(response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Error communicating with server!\nCheck internet connection and try again.");
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", getUserId());
                    params.put("organisation_id", getOrgCode());
                    params.put("autojoin", "yes");
                    Utils.dumpParams(URL_autojoin, params);
                    return params;
                }

            };

            // The helper sets its own retry policy on the request and applies the tag that
            // onDestroy cancels by.
            Extension.addToRequestQueue(getActivity(), req, request_tag);

        }

    }

    final String getUserId() {
        return Utils.getMemberId(getActivity());
    }

    final String getOrgCode() {
        return editOrgCode.getText().toString().trim();
    }
}
