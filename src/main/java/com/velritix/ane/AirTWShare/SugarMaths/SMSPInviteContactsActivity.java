/*
 * Picks several contacts and saves them on the server as a student's classmates, friends or
 * teacher referrals, as chosen by the invite_type intent extra. The inherited picker calls
 * onMultipleContactsSelected, which posts the names and numbers to the endpoint from
 * getRelativeUrl along with the flag from getRelativeParamName. On success the contacts are
 * counted, and onApiFinished shows either a thank-you dialog or a WhatsApp dialog, depending on
 * whether WhatsApp is installed. Each route that leaves the screen after a save ends in
 * exitAndReturnCount, which returns RESULT_OK and a "count" extra to the caller. Back returns
 * RESULT_CANCELED instead.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SMSPInviteContactsActivity extends SelectContactsBaseActivity {

    // Constants
    public static final int INVITE_TYPE_CLASSMATES = 0;
    public static final int INVITE_TYPE_FRIENDS = 1;
    public static final int REFER_TEACHERS = 2;

    private static final String URL_save_classmates = "https://www.tutor-app.example/app/save_classmates.php";
    private static final String URL_save_friends = "https://www.tutor-app.example/app/save_friends.php";
    private static final String URL_refer_teachers = "https://www.tutor-app.example/app/save_teacher_referrals.php";

    /**
     * Tag on the save request, by which onDestroy cancels it.
     */
    private static final String request_tag = "tag_request";


    // State of activity / intent extra parameters
    private int stud_id;
    private int invite_type;
    private String title;
    /**
     * Number of contacts in the last successful save, reset to 0 after a failed one, and returned
     * as the "count" result.
     */
    private int selected_contacts_count = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);
        // A missing extra defaults to classmates mode.
        invite_type = intent.getIntExtra("invite_type", INVITE_TYPE_CLASSMATES);
        title = intent.getStringExtra("title");
        setTitle(title);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }


    @Override
    public void onBackPressed() {
        // With RESULT_CANCELED, SMSPInviteActivity passes the result to its superclass and leaves
        // its counts unchanged.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onContactSelected(Uri contactUri, String displayName) {
        Extension.log("SMReferAppActivity.onContactSelected().displayName: "+displayName);
    }

    @Override
    public void onSelectionCleared() {
        Extension.log("SMReferAppActivity.onSelectionCleared ()");
    }

    @Override
    public void onMultipleContactsSelected(String namesArray, String numbersArray) {
        sendContactsToServer(namesArray, numbersArray);
    }

    @Override
    public String getTeacherId() {
        // No teacher id applies on this screen, so an empty string is supplied.
        return "";
    }

    @Override
    public String getMessageType() {
        return "referapp";
    }

    @Override
    public boolean showWhatsappButton() {
        // This screen returns false for the inherited showWhatsappButton hook and supplies its own
        // send button title below.
        return false;
    }

    @Override
    public String getSendButtonTitle() {
        return "Select and Continue >>";
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // onStop here only calls super, so the save request stays queued until the activity is
        // destroyed and can still reach its listeners after the screen has been left. The progress
        // dialog is dismissed using this activity as context.
        Extension.cancelPendingRequests(request_tag);
        Progressor.dismiss(this);
        super.onDestroy();
    }


    //region [HELPER FUNCTIONS]

    // Helper function to show the given message in a toast.
    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // Helper function to show progress dialog.
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * Maps invite_type to its endpoint. Any value outside the three constants falls back to the
     * classmates URL; for example, 5 gives URL_save_classmates.
     */
    final String getRelativeUrl() {
        switch (invite_type) {
            case INVITE_TYPE_CLASSMATES:    return URL_save_classmates;
            case INVITE_TYPE_FRIENDS:       return URL_save_friends;
            case REFER_TEACHERS:            return URL_refer_teachers;
        }
        return URL_save_classmates;
    }

    /**
     * Gives the name of the flag parameter that is posted as "yes". It uses the same classmates
     * fallback, so the URL and the flag always match for a given invite_type.
     */
    final String getRelativeParamName() {
        switch (invite_type) {
            case INVITE_TYPE_CLASSMATES:    return "saveclassmates";
            case INVITE_TYPE_FRIENDS:       return "savefriends";
            case REFER_TEACHERS:            return "savereferrals";
        }
        return "saveclassmates";
    }

    final void sendContactsToServer(final String namesArray, final String numbersArray) {
        // Check if device is connected to internet. Display alert if not and
        // return.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        // The URL is fixed once here and reused for both the request and the debug dump.
        final String url = getRelativeUrl();

        // Create a new request
        StringRequest req = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: " + response);
                    // One entry per selected contact in the comma-joined numbers string.
                    selected_contacts_count = numbersArray.split(",").length;
                    // For example, the numbers "111,222,333" split on commas into a count of 3,
                    // which the exit paths of onApiFinished later return.
                    onApiFinished(response);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    // A failure resets the count, so a value from an earlier save is not returned.
                    selected_contacts_count = 0;
                    showToast("Error connecting to server. Check internet connection and try again.");
                }
            }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("contactnameArr", namesArray);
                params.put("phonenoArr", numbersArray);
                // Adds the flag for the current type; in friends mode, for example, it posts
                // "savefriends"="yes".
                params.put(getRelativeParamName(), "yes");
                // Dump params for debugging
                Utils.dumpParams(url, params);
                return params;
            }
        };

        // Add request to queue.
        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    /**
     * Without WhatsApp, a non-cancelable dialog appears. Back exits with the count through
     * processResponse, and Refer More calls the inherited clearSelection and keeps the screen
     * open. With WhatsApp, a dialog with no title is built from smdialog_ec_refer_whatsapp. Its
     * Proceed button sends the server's response text to WhatsApp and then exits.
     */
    final void onApiFinished(final String response) {
        if (!Utils.whatsappInstalled(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("THANK YOU");
            builder.setMessage(
                "\nPlease inform the referred teachers that we (Bright Numbers team) " +
                "will call them and explain about the program.\n"
            );
            builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    processResponse(response);
                }
            });
            builder.setPositiveButton("Refer More", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    clearSelection();
                }
            });
            builder.create().show();
        }
        else {

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.smdialog_ec_refer_whatsapp, null);

            dialog.setContentView(view);

            // Set button handler
            Button btnProceed = (Button) view.findViewById(R.id.btnProceed);
            btnProceed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    launchWhatsApp(response);
                }
            });

            dialog.show();
        }
    }

    /**
     * Starts the share and then finishes at once with the count, so the result does not wait for
     * the share to complete.
     */
    final void launchWhatsApp(String msg) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);
        share.setPackage(Utils.getWhatsAppPackageName());
        startActivity(share);
        // TODO: Do we need to re-open the contacts list after opening whatsapp
        exitAndReturnCount();
    }

    final void exitAndReturnCount() {
        Extension.log("exitAndReturnCount");
        // "count" is the key that SMSPInviteActivity.onActivityResult reads.
        Intent data = new Intent();
        data.putExtra("count", selected_contacts_count);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The response text is not read here; the method only logs and exits with the count.
     */
    final void processResponse(String response) {
        Extension.log("processResponse()");
        exitAndReturnCount();
    }

    //endregion
}
