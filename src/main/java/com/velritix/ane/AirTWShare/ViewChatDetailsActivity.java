/*
 * Hosts one conversation. It keeps the JChatHead taken from the intent or saved state, and its
 * ViewChatDetailsFragment (found by R.id.chats_list) shows the messages. The fragment passes new
 * text to sendMsg, which posts it. On success onMsgSent calls back into the fragment to clear the
 * input and reload. getReceiverId picks whichever side of the chat head is not the current user.
 * Pending sends are cancelled in onDestroy.
 */
package com.velritix.ane.AirTWShare;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Models.JChatHead;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class ViewChatDetailsActivity extends FragmentActivity {

    /*************************** VOLLEY ****************************************/
    RequestQueue requestQ;
    /**
     * Same tag and endpoint values as SendMsgActivity, but this activity has its own queue.
     */
    private static final String request_tag = "request_tag_send_msg";
    private static final String URL_send_msg = "https://chat.example/heads/send_message.php";
    /**
     * The fragment reads it through getConversationId, and getParams reads it when a send is
     * built.
     */
    JChatHead mChatHead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_chat_details);

        // The bundle wins over the intent, so recreation uses the head stored by
        // onSaveInstanceState.
        if(savedInstanceState != null){
            mChatHead = savedInstanceState.getParcelable("chat_head");
        }else{
            mChatHead = getIntent().getParcelableExtra("chat_head");
        }

        backEnabled = true;
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(mChatHead != null){
            outState.putParcelable("chat_head", mChatHead);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // While backEnabled is false, back presses are ignored entirely.
        if(backEnabled){
            super.onBackPressed();
            this.setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Sends are cancelled only when the activity is destroyed, not when it stops, so a send
        // can still finish while the activity is in the background.
        if (requestQ != null) requestQ.cancelAll(request_tag);
        super.onDestroy();

    }
    /**
     * Used both as the fetch parameter in the fragment and as the send parameter here.
     */
    public String getConversationId(){
        return String.valueOf(mChatHead.conversation_id);
    }

    /**
     * Returns whichever party is not the current user. With member id "7", receiver 7 and sender
     * 12, it returns "12"; with receiver 12 it also returns "12". A member id that is not numeric
     * makes Integer.valueOf throw NumberFormatException.
     */
    public String getReceiverId(){
        final int user_id = Integer.valueOf(getUserId_2());
        return String.valueOf(user_id == mChatHead.receiver_id ?
                mChatHead.sender_id : mChatHead.receiver_id);
    }

    /**
     * findFragmentById returns null when no fragment is attached under that id; the cast lets null
     * through.
     */
    final ViewChatDetailsFragment getFragment(){
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.chats_list);
        return (ViewChatDetailsFragment)fragment;
    }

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
    final void showBusy(boolean flag){
        if(flag){
            Progressor.show(this,"","Please wait...");
        }else {
            Progressor.dismiss();
        }
    }

    final void setupRequestQueue(){
        requestQ = Volley.newRequestQueue(getApplicationContext());
    }

    final String getUserId_2(){
        return Utils.getMemberId(this);
    }

    /**
     * The try/catch stops a missing fragment, or one whose view is gone, from crashing the success
     * callback; the error is only printed.
     */
    final void onMsgSent(){
        try{
            getFragment().onMsgSent();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as SendMsgActivity, but the receiver is derived from the chat head
     * relative to the current user.
     */
    public void sendMsg(final String msg){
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
                Toast.makeText(ViewChatDetailsActivity.this, "Error sending message!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
        })
        {

            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sender_id", getUserId_2());
                params.put("receiver_id", getReceiverId());
                // A negative conversation id leaves the field out of the form.
                if(mChatHead.conversation_id > -1)
                    params.put("conversation_id", getConversationId());
                params.put("message", msg);
                params.put("message_type", "text");
                params.put("sendmsg", "yes");



                return params;
            }
        };

        req.setTag(request_tag);
        // 10-second timeout and no retries, so a send is attempted exactly once.
        req.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                2.0F));
        requestQ.add(req);
    }

    /**
     * Nothing in this class sets this to false, so back navigation stays on.
     */
    boolean backEnabled = true;
    
}
