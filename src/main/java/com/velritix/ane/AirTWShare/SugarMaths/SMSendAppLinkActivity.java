/*
 * Lets a teacher pick contacts and posts their names and numbers to the server in one request.
 * Contact picking is done by SelectContactsBaseActivity. This class supplies the teacher id from
 * the teacher_id extra and the message type "applinks", and reacts to its callbacks. Only
 * onMultipleContactsSelected starts an upload; the single-contact and clear callbacks just log.
 * After a successful reply, a dialog that can't be cancelled lets the user close the screen or
 * stay and pick more.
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
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

// Activity to allow school/teacher to send app download link to selected contacts.
// The picked contacts are sent to the server, which then sends an SMS to each of them.

public class SMSendAppLinkActivity extends SelectContactsBaseActivity
{
    private static final String URL_send_applink = "https://www.school-api.example/app/send_appdownloadlink.php";
    /**
     * Used when queueing the request and when cancelling it in onStop, so a reply is not delivered
     * once the screen has stopped.
     */
    private static final String request_tag = "tag_request_sendapplink";

    String mTeacherId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Null when the extra is missing; the same value is given to the base class through
        // getTeacherId and posted as teacher_id.
        mTeacherId = getIntent().getStringExtra("teacher_id");
        setTitle("Send App Links");
    }

    // SelectContactsBaseActivity overrides.

    @Override
    public void onContactSelected(Uri contactUri, String displayName)
    {
        Extension.log("SMSendAppLinkActivity.onContactSelected().displayName: " + displayName);
    }

    @Override
    public void onSelectionCleared()
    {
        Extension.log("SMSendAppLinkActivity.onSelectionCleared ()");
    }
    @Override
    public void onMultipleContactsSelected(String namesArray, String numbersArray)
    {
        Extension.log("SMSendAppLinkActivity.onMultipleContactsSelected()-NAMES: " + namesArray + ", NUMBERS: " + numbersArray);
        // Names and numbers arrive from the base class as two single strings and are posted
        // unchanged as contactnameArr and phonenoArr.
        sendContactsToServer(namesArray, numbersArray);
    }

    @Override
    public String getTeacherId()
    {
        return mTeacherId;
    }

    @Override
    public String getMessageType()
    {
        // Message type given to the base class for this screen.
        return "applinks";
    }

    @Override
    protected void onStop()
    {
        Extension.cancelPendingRequests(request_tag);
        super.onStop();
    }

    //helper
    final void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    final void showBusy(boolean flag)
    {
        if (flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    // Sending data to server.
    final void sendContactsToServer(final String namesArray, final String numbersArray)
    {
        Extension.log("sendContactsToServer()");
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            // Both the success and the error callback hide the busy indicator again.
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_send_applink,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response)
                        {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            // The reply text is not examined: any successful HTTP reply leads to
                            // the success dialog.
                            onApiFinished(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error occurred while sending data to server. Check internet connection and try again.");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("teacher_id", mTeacherId);
                    params.put("contactnameArr", namesArray);
                    params.put("phonenoArr", numbersArray);
                    params.put("sendapp", "yes");

                    // log params before sending to server.
                    Utils.dumpParams(URL_send_applink, params);
                    return params;
                }
            };

            // Volley - Adding request to request queue. // dont set shouldCache to true.
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }// end sendContactsToServer().

    final void onApiFinished(String respnose)
    {
        // Close finishes the screen, while Send To More only closes the dialog so the user can
        // pick another batch; since the dialog can't be cancelled, one of the two must be chosen.
        new AlertDialog
                .Builder(this)
                .setMessage("SMS has been successfully sent to selected contacts.\n\nDo you want to send to more contacts?")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        finish();
                    }
                })
                .setNegativeButton("Send To More", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

}//class
