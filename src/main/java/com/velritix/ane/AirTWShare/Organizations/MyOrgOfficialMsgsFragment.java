/*
 * Official-messages tab of an organisation. It loads messages from the official_messages array and
 * lets officials with the POST privilege write new ones. Before the base class sets up its list,
 * the organisation item decides whether the post bar is shown. A non-member who gets an empty list
 * or taps a message sees a pending-request or join dialog, chosen by join_status. Officials and
 * members, whose join_status is 3, open MyOrgRepliesActivity instead. Posting reads text in a
 * dialog, sends it with Volley and inserts the returned message at the top of the list.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JOrgMessage;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.CPrivileges;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyOrgOfficialMsgsFragment extends MyOrgMsgsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Posting is enabled only when is_official is true and the privileges include
     * CPrivileges.POST. A non-official always has the bar hidden. This runs before super, so it
     * uses the mOrgItem read in onCreate. actionLayout already exists because onCreateView comes
     * before this callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Ensure privileges for post messages
        super.enableMessagePosting((mOrgItem.is_official) ?
                CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.POST)
                : false);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Cancels pending post requests tagged REQUEST_TAG. Fetch requests were already cancelled by
     * the base class in onPause, which runs before onStop.
     */
    @Override
    public void onStop() {
        if (requestQ != null)
            requestQ.cancelAll(REQUEST_TAG);

        super.onStop();
    }

    // ===============================================================
    // Volley Interface
    // ===============================================================

    private static final String REQUEST_TAG = "official_msgs_request";
    private static final String URL_post_msg = "http://server.example/heads/post_officialmsg.php";

    @Override
    protected String getJsonArrayName() {
        // Key of the message array in the fetch response, passed to JOrgMsgsData.parseJson by the
        // base adapter.
        return "official_messages";
    }

    @Override
    protected Map<String,String> getLoadMessagesParams() {
        // organisation_id is sent as a decimal string, and "get" carries the value "officialmsgs".
        Map<String,String> params = new HashMap<String, String>();
        params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
        params.put("get", "officialmsgs");
        return params;
    }

    // ===============================================================
    // Abstract Interface
    // ===============================================================

    @Override
    protected void onClickPostMsg() {
        readMessage();
    }

    @Override
    protected boolean canFetchMessages() {
        // Official messages are always fetched, even for non-members. onFinishLoadingMessages then
        // decides whether to prompt them.
        return true;
    }

    @Override
    protected void onFinishLoadingMessages() {
        // Prompts only when the load returned no messages and the user is neither an official nor
        // a member. For example, with an empty list: join_status 2 shows the pending dialog, 0
        // shows the join dialog, and 3 shows nothing.
        if (mAdapter.getCount() < 1 && !mOrgItem.is_official
                    && mOrgItem.join_status != 3) {
            if (mOrgItem.join_status == 2)
                showRequestPendingDialog();
            else
                showAskJoinDialog();
        }
    }

    @Override
    protected void onClickedMessage(JOrgMessage msg) {
        Extension.log(String.format(Locale.getDefault(), "Message Clicked: %s, join_status: %d, is_owner: %s, is_official: %s",
                msg.message, mOrgItem.join_status,
                String.valueOf(mOrgItem.is_owner),
                String.valueOf(mOrgItem.is_official)));

        // If user not yet a member, ask to join
        // if an official or a member, show replies
        if (mOrgItem.is_official || mOrgItem.join_status == 3) {
            // The extras use the keys "message_item" and "org_item", which MyOrgRepliesActivity
            // reads back as Parcelables.
            Intent i = new Intent(getActivity(), MyOrgRepliesActivity.class);
            i.putExtra("message_item", msg);
            i.putExtra("org_item", mOrgItem);
            startActivity(i);
        }
        else {
            if (mOrgItem.join_status == 2)
                showRequestPendingDialog();
            else
                showAskJoinDialog();
        }
    }

    // ===============================================================
    // Helpers
    // ===============================================================

    final void showRequestPendingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Request Pending");
        builder.setMessage("Your request to join this organisation is still pending!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    final void showAskJoinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("JOIN");
        builder.setMessage(String.format("You have to be a member to view messages!\n\n%s\n%s\n\nJoin this organization?",
                mOrgItem.organisation_name, mOrgItem.address));
        builder.setPositiveButton("Request to Join", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed first. The join request itself goes through the host
                // activity's listener.
                dialog.cancel();
                mListener.sendJoinRequest();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    // read and post message
    final void readMessage() {
        // No parent is given, so the layout is inflated without parent layout params and later
        // attached by the dialog.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.read_message, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        final EditText editMsg = (EditText)v.findViewById(R.id.edit_msg);
        // The dialog cannot be cancelled by back or an outside tap, so it closes only through a
        // button. An AlertDialog button closes the dialog by itself, which is why Cancel needs no
        // code.
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("Post", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Leading and trailing whitespace is trimmed before the text is sent.
                String msg = editMsg.getText().toString().trim();
                postMsg(msg);
            }
        });
        builder.create().show();
    }

    final String getUserId() {
        return Utils.getMemberId(getActivity());
    }

    /**
     * The msg parameter is final because the anonymous getParams reads it when Volley builds the
     * request body.
     */
    final void postMsg(final String msg) {
        // check internet connection
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
        else {
            // show busy mesage
            showBusy(true);
            // queue is only created by fetchMessages, which may not have run yet
            if (requestQ == null)
                setupRequestQueue();

            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_post_msg, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // process response
                    Extension.log("SUCCESS RESPONSE: " + response);
                    // The returned message is inserted before the busy indicator is cleared. A
                    // parse failure there shows its own toast.
                    onMessagePosted(response);
                    // clear busy message
                    showBusy(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // clear busy message
                    Extension.log("ERROR RESPONSE: " + error.getMessage());
                    showBusy(false);
                    showToast("Error while posting message!");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String,String> params = new HashMap<String, String>();
                    // The member id comes from Utils at send time, and the organisation id is sent
                    // as a decimal string.
                    params.put("user_id", getUserId());
                    params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
                    params.put("message", msg);
                    params.put("postmsg", "yes");
                    Utils.dumpParams(URL_post_msg, params);
                    return params;
                }
            };
            req.setTag(REQUEST_TAG);
            // There are no retries: one attempt with a 10 s timeout, so a post that times out is
            // not sent again automatically.
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 2.0f));

            requestQ.add(req);
        }
    }
}
