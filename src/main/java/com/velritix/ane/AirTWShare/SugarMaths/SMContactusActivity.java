package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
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

/**
 * Lets a teacher or a student write to the support team. The "action" extra names the extra that
 * holds the sender's id ("teacher_id" or "stud_id"); the id is posted under that same name with
 * the message. "key" and "msg", when given, show a help popup the first time.
 */
public class SMContactusActivity extends FragmentActivity {

    private static final String URL_send_contact_msg = "https://www.learnapp.example/app/save_contactmsg.php";
    private static final String request_tag = "tag_request_contactus";

    String mIdName;
    String mIdValue;
    String mKey;
    String mMsg;

    EditText editMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mIdName = intent.getStringExtra("action");
        // The id may come as a String or as an int, so it is read without a fixed type.
        Object id = (mIdName != null && intent.getExtras() != null) ? intent.getExtras().get(mIdName) : null;
        mIdValue = id != null ? String.valueOf(id) : "";
        mKey = intent.getStringExtra("key");
        mMsg = intent.getStringExtra("msg");

        setTitle("Contact Us");

        int pad = Utils.dpToPx(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView textInfo = new TextView(this);
        textInfo.setText("Write to us and our team will get back to you.");
        root.addView(textInfo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        editMessage = new EditText(this);
        editMessage.setHint("Type your message here...");
        editMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editMessage.setMinLines(5);
        editMessage.setGravity(Gravity.TOP | Gravity.START);
        root.addView(editMessage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button btnSend = new Button(this);
        btnSend.setText("Send");
        root.addView(btnSend, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSendMessage();
            }
        });

        setContentView(root);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mKey != null && mMsg != null && Utils.isFirstTime(this, mKey)) {
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), mKey, mMsg, null);
        }
    }

    @Override
    protected void onStop() {
        Extension.cancelPendingRequests(request_tag);
        Progressor.dismiss(this);
        super.onStop();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void onClickSendMessage() {
        String message = editMessage.getText().toString().trim();
        if (message.length() < 1) {
            showToast("Type your message to send.");
            return;
        }
        Utils.hideKeyboard(this);
        sendContactMsgToServer(message);
    }

    final void sendContactMsgToServer(final String message) {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_send_contact_msg,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onContactMessageSent();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Failed to contact server. Check internet connection and try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put(mIdName != null ? mIdName : "id", mIdValue);
                params.put("message", message);
                params.put("save_message", "yes");
                Utils.dumpParams(URL_send_contact_msg, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    final void onContactMessageSent() {
        new AlertDialog.Builder(this)
                .setTitle("Thank You!")
                .setMessage("\nYour message has been sent successfully.\n")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                })
                .create()
                .show();
    }
}
