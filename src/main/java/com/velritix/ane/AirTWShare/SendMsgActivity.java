/*
 * Lets the user write one text message to a member and posts it to the chat server with Volley.
 * The member comes from the launching intent, or from the saved bundle after recreation.
 * onClickSubmit hides the keyboard, rejects blank input and warns when offline before calling
 * sendMsg. sendMsg creates the request queue on first use and shows a progress indicator. On
 * success the activity finishes with RESULT_OK; on error it shows a toast and stays open.
 */
package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Models.JMember;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SendMsgActivity extends Activity {
    /**
     * The same key is used for the incoming intent extra and for the saved-state bundle, so both
     * restore paths read the member the same way.
     */
    public static final String KEY_PARAMETER_MEMBER = "key_member";

    /******************* VOLLEY *****************************/

    RequestQueue requestQ;
    /**
     * This tag marks every send request, so onStop can cancel exactly these requests.
     */
    private static final String request_tag = "request_tag_send_msg";
    private static final String URL_send_msg = "https://chat.example/heads/send_message.php";

    /**
     * Read inside getParams when Volley builds the request body, so it must be set by the time a
     * send runs.
     */
    JMember _member;
    EditText editMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);

        editMsg = (EditText)findViewById(R.id.edit_msg);
        // A saved bundle takes priority over the intent, so a recreated activity uses the member
        // written in onSaveInstanceState.
        if(savedInstanceState != null){
            _member = savedInstanceState.getParcelable(KEY_PARAMETER_MEMBER);
        }else{
            _member = (JMember) getIntent().getParcelableExtra(KEY_PARAMETER_MEMBER);
        }
        // The keyboard is only forced open when the message field actually took focus.
        if(editMsg.requestFocus()){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_PARAMETER_MEMBER, _member);
    }

    @Override
    protected void onStop() {
        // Volley does not deliver callbacks for cancelled requests, so a send still in flight when
        // the activity stops will neither finish the activity nor show a toast.
        if (requestQ != null) requestQ.cancelAll(request_tag);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The result is set before the default back handling finishes the activity, so the caller
        // receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Only shows a warning dialog and blocks nothing, which is why callers check connectivity
     * again themselves.
     */
    final void checkInternet(){
        if(!Utils.isInternetConnected(this)){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog customDialog = builder.create();
            customDialog.show();

        }

    }
    final String getUserId_2(){
        return Utils.getMemberId(this);
    }

    /**
     * true shows the shared Progressor indicator and false dismisses it. Every send pairs one show
     * with one dismiss in its callbacks.
     */
    final void showBusy(boolean flag){
        if(flag){
            Progressor.show(this,"","Please wait...");
        }else {
            Progressor.dismiss();
        }
    }

    /**
     * Built on the application context rather than the activity. It is created only once, on the
     * first send.
     */
    final void setupRequestQueue(){
        requestQ = Volley.newRequestQueue(getApplicationContext());
    }

    /**
     * Hides the keyboard from whichever view currently has focus before the text is validated.
     */
    public void onClickSubmit(View v){
        View view = this.getWindow().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        final String msg = editMsg.getText().toString().trim();
        // Because the text is trimmed first, input such as "   " becomes "" and is rejected with a
        // toast.
        if(msg == null || msg.length() < 1){
            Toast.makeText(this,"Please type a message to send.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Shows the offline dialog when needed; the second check then decides whether to send, so
        // an offline tap only shows the warning.
        checkInternet();
        if(Utils.isInternetConnected(this)){
            sendMsg(msg);
        }
    }

    /**
     * RESULT_OK tells the launching screen that the server accepted the message.
     */
    final void onMsgSent(){
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Posts form fields for sender, receiver, optional conversation, message text and type. The
     * callbacks dismiss the busy indicator and then either finish the activity or show a toast.
     */
    final void sendMsg(final String msg){
        showBusy(true);
        if(requestQ == null) setupRequestQueue();
        StringRequest req = new StringRequest(Request.Method.POST, URL_send_msg,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Extension.log("RESPONSE-SUCCESS: " + response);
                        showBusy(false);
                        onMsgSent();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("RESPONSE ERROR: " + error.getMessage());
                Toast.makeText(SendMsgActivity.this, "Error sending message!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
        })
        {

            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sender_id", getUserId_2());
                params.put("receiver_id", String.valueOf(_member.receiver_id));
                // A negative id such as -1 means there is no conversation yet, so the field is
                // left out and the server gets only sender and receiver.
                if(_member.conversation_id > -1)
                    params.put("conversation_id", String.valueOf(_member.conversation_id));
                params.put("message", msg);
                params.put("message_type", "text");
                params.put("sendmsg", "yes");



                return params;
            }
        };

        req.setTag(request_tag);
        // 10-second timeout with zero retries, so a timed-out send is never resent; with no
        // retries the 2.0 backoff multiplier has no effect.
        req.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                2.0F));
        requestQ.add(req);
    }
}
