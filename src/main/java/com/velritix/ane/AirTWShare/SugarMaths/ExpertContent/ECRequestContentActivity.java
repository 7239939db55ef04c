/*
 * Lets a student send a free-text content request for one topic. The student id and the topic come
 * from the intent, and the keyboard is raised after every resume. Submit rejects blank text, hides
 * the keyboard and posts the student id, topic id and trimmed text to the server. A successful
 * reply brings up a thank-you dialog whose Ok button returns RESULT_OK and closes the activity.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECTopic;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class ECRequestContentActivity extends FragmentActivity {

    private static final String     URL_submit = "http://www.learning-portal.example/api/save_expert_request_content.php";

    private static final String     request_tag_submit = "tag_request_submit";

    EditText                        editMessage;
    
    private int                     stud_id;
    private JECTopic                topic;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_request_content);

        Intent intent = getIntent();
        this.stud_id = intent.getIntExtra("stud_id", 0);
        this.topic = intent.getParcelableExtra("topic");
        // The intent must carry a topic, since its name becomes the title and its id is sent with
        // the request.
        setTitle(topic.topic);
        editMessage = (EditText)this.findViewById(R.id.editMessage);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // toggleSoftInput hides the keyboard if it is already shown and shows it if it is not.
        showKeypad();
    }

    final void showToast(String msg){
        Toast.makeText(ECRequestContentActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showKeypad(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    final void hideKeypad(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the message field's window token.
        imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
    }

    //
    // progress dimmer
    //
    final void showBusy(boolean show) { showBusy(show, null, null); }
    /**
     * A null title becomes an empty string and a null message becomes "Please wait...".
     */
    final void showBusy(boolean show, @Nullable String title, @Nullable String busy_msg){
        if(show) {
            if (title == null) title = "";
            if (busy_msg == null) busy_msg = "Please wait...";
            Progressor.show(ECRequestContentActivity.this, title, busy_msg);
        }else
            Progressor.dismiss();
    }

    public void onClickSubmit(View view) {
        if(validateData()){
            hideKeypad();
            sendRequirement();
        }
    }

    final boolean validateData(){
        boolean valid = true;

        // Trimming makes whitespace-only input invalid. For example, "   " trims to length 0 and
        // shows the toast.
        String msg = editMessage.getText().toString().trim();
        if(msg==null || msg.length()<1) {
            valid = false;
            showToast("Please enter your requirements.");
        }

        return valid;
    }

    final void sendRequirement(){
        // When offline, the method returns before showBusy, so no progress dialog is opened.
        if(!Utils.isInternetConnected(ECRequestContentActivity.this)){
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        
        //
        //create data
        //
        showBusy(true);
        StringRequest request = new StringRequest(Request.Method.POST, URL_submit,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: "+response);
                        onPostDataSubmission(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: "+error.getMessage());
                        showToast("Failed to get response from server. Check internet connection and try again.");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //
                //create a map of the parameters
                //
                Map<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("topic_id", String.valueOf(topic.topic_id));
                // The text is read and trimmed again when Volley builds the body, so the trimmed
                // field content is sent.
                params.put("content", editMessage.getText().toString().trim());
                params.put("requestcontent", "yes");
                Utils.dumpParams(URL_submit, params);
                return params;
            }
        };
        Extension.addToRequestQueue(ECRequestContentActivity.this, request, request_tag_submit, false);
    }

    /**
     * Any successful HTTP reply leads here. The body is only logged by the caller and is not
     * inspected.
     */
    final void onPostDataSubmission(String response){
        new AlertDialog.Builder(ECRequestContentActivity.this)
                .setCancelable(true)
                .setMessage("\nThank you!\nWe will add appropriate content shortly!\n")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The result is set before finish so the launching screen receives
                        // RESULT_OK. Dismissing the dialog with back leaves this screen open
                        // without a result.
                        ECRequestContentActivity.this.setResult(RESULT_OK);
                        ECRequestContentActivity.this.finish();
                    }
                }).create().show();
    }
}
