/*
 * Lets a teacher pick several contacts and sends them a testimonial request in one POST to the
 * server. The inherited contact picker calls onMultipleContactsSelected, which passes the joined
 * names and numbers to sendContactsToServer. That method shows a progress dialog, queues a Volley
 * request under request_tag and, on success, hands off to onApiFinished for a confirmation dialog.
 * The teacher id comes from the launching intent in onCreate and is sent with every request.
 * onStop cancels any request still queued under the tag.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
import java.util.concurrent.TimeUnit;

public class SMRequestTestimonialsActivity extends SelectContactsBaseActivity {

    /**
     * Used both as the key passed to Utils.isFirstTime and as the fragment tag of the help popup.
     */
    private static final String key = "teacher_panel_more_request_testimonials";
    private static final String msg = "Get testimonials from your past and present students and improve the credibility of your tuition services.";


    private static final String URL_req_testimonials = "https://www.tutor-app.example/app/request_testimonial.php";

    /**
     * Attached to each queued request so that onStop can cancel all of them at once through
     * Extension.cancelPendingRequests.
     */
    private static final String request_tag = "tag_request_testimonials";

    String mTeacherId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // This is null when the launcher sets no teacher_id extra, and the value is then posted as
        // it stands.
        mTeacherId = intent.getStringExtra("teacher_id");
        setTitle("Request Testimonials");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Show popup only if this is first time the user is opening the request testimonials page
        if (Utils.isFirstTime(this, key)) {
            // onPostResume runs each time the activity comes back to the front, so whether the
            // popup shows depends wholly on the isFirstTime result.
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }
    }

    @Override
    public void onContactSelected(Uri contactUri, String displayName) {
        Extension.log("SMSendAppLinkActivity.onContactSelected().displayName: "+displayName);
    }

    @Override
    public void onSelectionCleared() {
        Extension.log("SMSendAppLinkActivity.onSelectionCleared ()");
    }

    @Override
    public void onMultipleContactsSelected(String namesArray, String numbersArray) {
        // Only the multi-select callback reaches the server; the single-contact and clear
        // callbacks above only log.
        sendContactsToServer(namesArray, numbersArray);
    }

    @Override
    public String getTeacherId() {
        // Returns the id read in onCreate, which may be null.
        return mTeacherId;
    }

    @Override
    public String getMessageType() {
        return "testimonial";
    }

    @Override
    protected void onStop() {
        // Cancelling before super.onStop drops queued testimonial requests, so their listeners do
        // not fire once the screen is stopped.
        Extension.cancelPendingRequests(request_tag);
        super.onStop();
    }


    // Helper function to show the given message in a toast
    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // Helper function that will show or dismiss progress dialog based on 'flag'
    // parameter.
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }


    /**
     * Posts the names and numbers as the two strings the picker supplies. With no connection it
     * shows a toast and returns before the progress dialog appears, so there is nothing to
     * dismiss. The request gets a single attempt with a 30000 ms timeout
     * (TimeUnit.SECONDS.toMillis(30) = 30000, retry count 0, backoff multiplier 1.0).
     */
    final void sendContactsToServer(final String namesArray, final String numbersArray) {
        // Check if device is connected to internet. Display alert if not and
        // return.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        // Create a new request
        StringRequest req = new StringRequest(Request.Method.POST, URL_req_testimonials,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Both listeners dismiss the progress dialog first, so it closes however the
                    // request ends.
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
            }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("teacher_id", mTeacherId);
                params.put("contactnameArr", namesArray);
                params.put("phonenoArr", numbersArray);
                // A fixed flag, sent with every request alongside the teacher id and the two
                // contact lists.
                params.put("request_tst", "yes");
                // Dump params for debugging
                Utils.dumpParams(URL_req_testimonials, params);
                return params;
            }
        };

        // 30 second timeout, no retries.
        req.setRetryPolicy(new DefaultRetryPolicy(
            (int) TimeUnit.SECONDS.toMillis(30),
            0,
            1.0F));

        // Add request to queue.
        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    /**
     * Called only from the success listener, and the response text is not read. The dialog cannot
     * be dismissed with back or an outside tap, so the teacher must choose. Close cancels the
     * dialog and finishes the activity. Send To More only closes the dialog and leaves the picker
     * open for another round.
     */
    final void onApiFinished(String respnose) {
        new AlertDialog
            .Builder(this)
            .setMessage("Testimonials Request has been successfully sent to selected contacts.\n\n" +
                        "Do you want to send to more contacts?")
            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            })
            .setNegativeButton("Send To More", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .setCancelable(false)
            .create()
            .show()
        ;
    }
}
