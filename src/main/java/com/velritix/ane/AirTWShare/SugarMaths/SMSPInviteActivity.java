/*
 * Shows the student invite screen. It fetches the student's invite counts and a WhatsApp message
 * from the server, and lets the student invite classmates from their contacts or share through
 * WhatsApp. onCreate reads stud_id and the optional share image, wires the two buttons and calls
 * fetchStatus. onStatusFetched stores the counts and the message, which inviteViaWhatsapp and
 * onActivityResult later use. The classmates button goes through the READ_CONTACTS permission flow
 * before it opens SMSPInviteContactsActivity, whose returned count replaces the stored one.
 * statusFetchPending and statusFetchCancelled let onStop cancel a fetch in flight and let onStart
 * start it again.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SMSPInviteActivity extends FragmentActivity {

    /**
     * Request codes passed to startActivityForResult, so onActivityResult knows which stored count
     * a returned "count" extra replaces.
     */
    private static final int REQUEST_INVITE_CLASSMATES = 881;
    private static final int REQUEST_INVITE_FRIENDS = 954;

    private static final String URL_get_invite_status = "https://www.tutor-app.example/app/get_invitesinfo.php";

    /**
     * Tag on the status request, used by onStop to cancel it.
     */
    private static final String request_get_invite_status = "invite_status_request";


    // Student id of current user
    private int stud_id;

    // State variables
    private int count_classmate_invites;
    /**
     * Both counts start at 0 and are set either from the status response or from a child
     * activity's result.
     */
    private int count_friend_invites;

    // Whatsapp message to use when inviting via whatsapp.
    private String whatsapp_message;
    /**
     * True only when Extension.shareImagePath is a non-empty string at onCreate. In that case
     * shareImageUri holds its parsed form and the WhatsApp share carries an image.
     */
    private boolean hasImage = false;
    private Uri shareImageUri;

    // Set while the status request is queued, and when it was cancelled by onStop.
    private boolean statusFetchPending = false;
    /**
     * The two flags are never both true. onStop turns a pending fetch into a cancelled one, and
     * onStart clears the cancelled flag before fetching again, which sets pending once more.
     */
    private boolean statusFetchCancelled = false;


    // UI elements
    LinearLayout btnInviteClassmates;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_sp_invite_ex);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing. It is sent as a string in every status request
        // and passed on to each child screen.
        stud_id = intent.getIntExtra("stud_id", 0);

        // Read only once here, so a change to Extension.shareImagePath after creation is not seen
        // by this screen.
        hasImage = (Extension.shareImagePath != null) && (!Extension.shareImagePath.isEmpty());
        if (hasImage) {
            shareImageUri = Uri.parse(Extension.shareImagePath);
        }
        setTitle("INVITE");

        // Get references to UI elements
        btnInviteClassmates = (LinearLayout) findViewById(R.id.btnInviteClassmates);

        btnInviteClassmates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteClassmates();
            }
        });

        ImageView btnWhatsappInvite = (ImageView) findViewById(R.id.btnWhatsappInvite);
        btnWhatsappInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteViaWhatsapp();
            }
        });

        // Fetch status from server
        fetchStatus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a fetch that onStop cancelled is restarted. On the first start the flag is false,
        // so the fetch begun in onCreate is not repeated.
        if (statusFetchCancelled) {
            statusFetchCancelled = false;
            fetchStatus();
        }
    }

    @Override
    protected void onStop() {
        // Cancels the status fetch when leaving, so onStatusFetched does not run for a stopped
        // screen. A cancelled fetch is started again in onStart.
        Extension.cancelPendingRequests(request_get_invite_status);
        // fetchStatus showed the progress dialog for a pending fetch. The cancelled request's
        // listeners will not run, so the dialog is dismissed here instead. If no fetch was
        // pending, both flags are left alone and onStart will not fetch again.
        if (statusFetchPending) {
            statusFetchPending = false;
            statusFetchCancelled = true;
            Progressor.dismiss(this);
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results update the counts; other results, such as back from
        // SMSPInviteContactsActivity, go to the superclass. If the "count" extra is absent, the
        // current count is used as the default, so it stays unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_INVITE_CLASSMATES) {
                count_classmate_invites = data.getIntExtra("count", count_classmate_invites);
            }
            else if (requestCode == REQUEST_INVITE_FRIENDS) {
                count_friend_invites = data.getIntExtra("count", count_friend_invites);
            }
            updateUI();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows a dismissable dialog with one button, used for the missing-WhatsApp notice and for
     * parse errors.
     */
    final void showMessage(String title, String msg) {
        //IMPORTANT: We are using AlertDialog from android.app package and NOT from android.support.v7.app package.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(true)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .create()
            .show();
    }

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

    //region [PERMISSIONS]

    // Id to identity READ_CONTACTS permission request.
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 964;
    /**
     * Set on every permission check or result, and true only after READ_CONTACTS is known to be
     * granted.
     */
    private boolean mReadContactsPermissionGranted = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Cleared first, so any result other than a grant for this request leaves it false.
        mReadContactsPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mReadContactsPermissionGranted = true;
                    // Permission was granted. Do the task you need to do.
                    doInviteClassmates();
                }
            }
        }
    }

    /**
     * There are three paths. If the permission is already granted, it goes straight to
     * doInviteClassmates. If the system says a rationale should be shown, a non-cancelable dialog
     * either gives up or requests the permission. Otherwise the system prompt is shown at once.
     * Both requesting paths finish in onRequestPermissionsResult, which opens the picker only on a
     * grant.
     */
    final void checkContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            mReadContactsPermissionGranted = false;

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                    .setMessage("\nThis requires Read Contacts permission to let you select multiple contacts to send invite message.\n")
                    .setCancelable(false)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            mReadContactsPermissionGranted = false;
                        }
                    })
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(
                                SMSPInviteActivity.this,
                                new String[]{ android.Manifest.permission.READ_CONTACTS },
                                PERMISSIONS_REQUEST_READ_CONTACTS
                            );
                        }
                    })
                    .create()
                    .show()
                ;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ android.Manifest.permission.READ_CONTACTS },
                    PERMISSIONS_REQUEST_READ_CONTACTS
                );
            }
        } else {
            // Permission has already been granted
            mReadContactsPermissionGranted = true;
            doInviteClassmates();
        }
    }

    //endregion


    final void updateUI() {
    }

    //region [BUTTON HANDLERS AND HELPERS]

    // Handle clicking of the 'Invite Classmates' button
    final void inviteClassmates() {
        // Classmate invites always pass through the contacts permission check before the picker
        // opens.
        checkContactsPermission();
    }

    final void doInviteClassmates() {
        // Logs the event, then opens the multi-select contact picker in classmates mode. Its
        // result comes back under REQUEST_INVITE_CLASSMATES with a "count" extra.
        Utils.trackStudentPanelEvent(this,String.valueOf(stud_id),"classmates_invite");

        Intent intent = new Intent(this, SMSPInviteContactsActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("invite_type", SMSPInviteContactsActivity.INVITE_TYPE_CLASSMATES);
        intent.putExtra("title", "SELECT FRIENDS");
        intent.putExtra("select_single_contact", false);
        startActivityForResult(intent, REQUEST_INVITE_CLASSMATES);
    }

    final void inviteFriends() {
        Intent intent = new Intent(this, SMSPInviteContactsActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("invite_type", SMSPInviteContactsActivity.INVITE_TYPE_FRIENDS);
        intent.putExtra("title", "SELECT FRIENDS");
        intent.putExtra("select_single_contact", false);
        startActivityForResult(intent, REQUEST_INVITE_FRIENDS);
    }

    final void addClassmate() {
        Utils.trackStudentPanelEvent(this,String.valueOf(stud_id),"classmates_add");
        Intent intent = new Intent(this, SMInviteManual1Activity.class);
        intent.putExtra("stud_id", stud_id);
        startActivityForResult(intent, REQUEST_INVITE_CLASSMATES);
    }

    final void inviteViaWhatsapp() {

        Utils.trackStudentPanelEvent(this,String.valueOf(stud_id),"classmates_whatsapp");
        // Without WhatsApp the user gets an info dialog and nothing is shared.
        if (!Utils.whatsappInstalled(this)) {
            showMessage("Info","Whats App is not installed! Install Whats App and try again.");
        }
        else {
            Intent share = new Intent(Intent.ACTION_SEND);
            // whatsapp_message holds the text from the last successful status fetch, and is null
            // until a fetch has succeeded.
            share.putExtra(Intent.EXTRA_TEXT, whatsapp_message);
            share.setPackage(Utils.getWhatsAppPackageName());
            if (hasImage) {
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, shareImageUri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else {
                share.setType("text/plain");
            }
            startActivity(share);
        }
    }


    final void viewClassmateInvites() {
        Intent intent = new Intent(this, SMViewInvitedClassmates.class);
        intent.putExtra("stud_id", stud_id);
        startActivity(intent);
    }

    final void viewFriendInvites() {
        Intent intent = new Intent(this, SMViewInvitedFriendActivity.class);
        intent.putExtra("stud_id", stud_id);
        startActivity(intent);
    }

    //endregion

    //region [SERVER CONNECTIVITY]

    final void fetchStatus() {
        // Check if device is connected to internet. Display alert if not and
        // return.
        if (!Utils.isInternetConnected(this)) {
            // Returns before showBusy runs and before statusFetchPending is set, so onStop finds
            // nothing to cancel or restart for this attempt.
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        // Create a new request to fetch invites status.
        StringRequest req = new StringRequest(Request.Method.POST, URL_get_invite_status,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Clearing the pending flag first means a later onStop will not mark this
                    // finished fetch as cancelled.
                    statusFetchPending = false;
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: " + response);
                    onStatusFetched(response);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    statusFetchPending = false;
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Error contacting server. Check internet connection and try again.");
                }
            }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("stud_id", String.valueOf(stud_id));
                // The request carries only the student id and this fixed flag.
                params.put("getinfo", "yes");
                // Dump params for debugging
                Utils.dumpParams(URL_get_invite_status, params);
                return params;
            }
        };

        // Add request to queue.
        statusFetchPending = true;
        // Pending is set just before queueing, so an onStop that follows at once already treats
        // the fetch as in flight.
        Extension.addToRequestQueue(this, req, request_get_invite_status, false);
    }

    /**
     * Expects a JSON object with integer "classmates" and "friends" values and a string
     * "whatsapp_message". For example, {"classmates":3,"friends":1,...} sets the counts to 3 and
     * 1. Fields are assigned in order, so if a later key is missing or has the wrong type, the
     * earlier fields keep their new values and a Server Error dialog is shown.
     */
    final void onStatusFetched(String json) {
        try {
            JSONObject root = new JSONObject(json);
            count_classmate_invites = root.getInt("classmates");
            count_friend_invites = root.getInt("friends");
            whatsapp_message = root.getString("whatsapp_message");
            updateUI();
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "JSONExecption occurred while parsing response from server (in SMSPInviteActvity.java): " + e.getMessage();
            showMessage("Server Error", msg);
            Extension.log(msg);
        }
    }

    //endregion
}
