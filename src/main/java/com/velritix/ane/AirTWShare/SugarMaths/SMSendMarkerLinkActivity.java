/*
 * Sends a "magic pad" link to contacts picked on the inherited contact-selection screen. When
 * several contacts are chosen, onMultipleContactsSelected passes the joined names and numbers to
 * sendMarkerLink. sendMarkerLink posts them with the teacher id as a Volley request queued under
 * request_tag, which onStop cancels. A successful reply opens a dialog that either closes the
 * screen or keeps it open to send to more contacts. A one-time help popup is keyed by key.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SMSendMarkerLinkActivity extends SelectContactsBaseActivity {

    /**
     * Read from the launching intent's "teacher_id" extra; it is both posted to the server and
     * returned by getTeacherId, and it is null if the extra was not supplied.
     */
    String mTeacherId;

    ///// HELP POPUP
    private static final String key = "teacher_panel_more_send_magicpad_link";
    private static final String msg = "Send a link to the magic pad so that students can enjoy Sugar 3D in Augmented Reality!";
    ///// HELP POPUP

    private static final String request_tag = "tag_request_sendmarker";
    private static final String URL_send_markerlink    = "https://www.learnapp.example/api/send_markerlink.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTeacherId = getIntent().getStringExtra("teacher_id");
        setTitle("Magic Pad Link");
    }

    @Override
    public void onContactSelected(Uri contactUri, String displayName) {
        Extension.log("SMSendAppLinkActivity.onContactSelected().displayName: " + displayName);
    }

    @Override
    public void onSelectionCleared() {
        Extension.log("SMSendAppLinkActivity.onSelectionCleared ()");
    }

    @Override
    public void onMultipleContactsSelected(String namesArray , String numbersArray) {
        // The two strings are passed on unchanged and posted as contactnameArr and phonenoArr, so
        // this class never splits or checks them.
        sendMarkerLink(namesArray , numbersArray);
    }

    @Override
    public String getTeacherId() {
        return mTeacherId;
    }

    @Override
    public String getMessageType() {
        return "marker";
    }

    //////////////////// LIFECYCLE ///////////////////////
    @Override
    protected void onStop() {
        // Cancelled Volley requests deliver no response, so neither listener runs after the
        // activity has stopped.
        Extension.cancelPendingRequests(request_tag);
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Shown only when isFirstTime reports true for key, so the help text normally appears once
        // rather than on every resume.
        if (Utils.isFirstTime(this, key)) {

            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }
    }
    //////////////////// LIFECYCLE ///////////////////////

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    //////// API REQUESTS ///////////////////
    final void sendMarkerLink(final String namesArray , final String numbersArray){

        // Returns before showBusy, so there is no progress indicator left to dismiss on this path.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        // The indicator shown here is dismissed in both the success listener and the error
        // listener.
        showBusy(true);
        StringRequest strReq = new StringRequest(Request.Method.POST, URL_send_markerlink,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onApiFinished(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Error occurred while sending data to server. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("teacher_id", mTeacherId);
                params.put("contactnameArr", namesArray);
                params.put("phonenoArr", numbersArray);
                params.put("send_marker", "yes");

                Utils.dumpParams(URL_send_markerlink, params);

                return params;
            }
        };

        Extension.addToRequestQueue(this, strReq, request_tag, false);
    }

    /**
     * The response body is not inspected: any reply that reaches the success listener is reported
     * as sent.
     */
    final void onApiFinished(String respnose) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("Magic Pad Link has been successfully sent to selected contacts.\n\nDo you want to send to more contacts?")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // finish this activity
                        SMSendMarkerLinkActivity.this.finish();
                    }
                })
                .setNegativeButton("Send To More", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only dismisses the dialog, leaving the activity open so more contacts
                        // can be picked and sent.
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();
    }

    //////// API REQUESTS ///////////////////
}
