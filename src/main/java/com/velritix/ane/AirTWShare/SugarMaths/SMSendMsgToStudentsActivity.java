/*
 * Takes a message typed by the teacher and hands it on for delivery. The send button calls
 * getStudentIds, which rejects an empty message and otherwise starts SelectStudentsActivity with
 * the teacher id and message, expecting a result. When that screen returns under
 * REQUEST_SELECT_STUDENTS, this activity finishes, so the flow ends back at whatever launched it.
 * A first-visit help popup is keyed by key.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

public class SMSendMsgToStudentsActivity extends FragmentActivity {

    /**
     * Taken from the "teacher_id" extra and only forwarded to the student-selection screen.
     */
    String mTeacherId;

    ///// HELP POPUP/////
    private static final String key = "teacher_panel_send_messages_to_students";
    private static final String msg = "\nYou can send messages to students for free here. Like holidays, upcoming tests or fee reminders etc.\n";
    ///// HELP POPUP/////

    private static final String request_tag = "tag_request_send_msg";
    private static final String URL_send_msg    = "https://www.learnapp.example/api/send_message.php";

    /**
     * Matched in onActivityResult to recognise the return from SelectStudentsActivity.
     */
    private static final int REQUEST_SELECT_STUDENTS = 2283;

    EditText editMessage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTeacherId = getIntent().getStringExtra("teacher_id");
        setTitle("Send Message To Students");
        setContentView(R.layout.smac_send_msg_to_students);

        editMessage = (EditText)findViewById(R.id.editMessage);

        Button btnNext = (Button)findViewById(R.id.btnSend);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStudentIds();
            }
        });
    }

    //////////////////// LIFECYCLE ///////////////////////
    @Override
    protected void onStop() {
        // Drops any Volley request queued under this screen's tag when the activity leaves view.
        Extension.cancelPendingRequests(request_tag);
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (Utils.isFirstTime(this, key)) {

            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }
    }
    //////////////////// LIFECYCLE ///////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so this screen closes whether the selection screen
        // reported success or was backed out of.
        if(REQUEST_SELECT_STUDENTS == requestCode)
            finish();

        super.onActivityResult(requestCode, resultCode, data);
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

    final void getStudentIds(){
        String message = editMessage.getText().toString();
        // Only an empty string is rejected; a message made only of spaces or newlines passes and
        // is sent on as typed.
        if( message == null || message.length() < 1 ){
            showToast("Enter a message to send!");
            editMessage.requestFocus();
            return;
        }

        // goto student list
        Intent intent = new Intent(this, SelectStudentsActivity.class);
        intent.putExtra("teacher_id", mTeacherId);
        intent.putExtra("message", message);
        startActivityForResult(intent, REQUEST_SELECT_STUDENTS);
    }


}
