/*
 * Reads a numeric code from the user in one of two modes chosen by the intent. In set mode, the
 * trimmed text is returned with RESULT_OK without any checks, even when it is empty. In unlocking
 * mode, the entry must be non-empty, all digits and equal to the unlock_code extra; only then does
 * the result also carry code_matched=true. Back always returns RESULT_CANCELED.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.R;

public class SMUnlockCodeActivity extends Activity {

    TextView textHeading;
    Button btnSet;
    EditText editCode;
    boolean unlocking_mode;
    String unlock_code;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_unlock_code);

        Intent intent = getIntent();
        // The expected code is read only in unlocking mode; in set mode unlock_code stays null.
        unlocking_mode = intent.getBooleanExtra("unlocking_mode", false);
        if(unlocking_mode){
            unlock_code = intent.getStringExtra("unlock_code");
        }

        setTitle("UNLOCK CODE");

        textHeading = (TextView)findViewById(R.id.textHeading);
        btnSet = (Button)findViewById(R.id.btnSet);
        editCode = (EditText)findViewById(R.id.editCode);

        Button btnSet = (Button)findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSet();
            }
        });

        // Only unlocking mode changes the heading and button text; set mode keeps the layout's own
        // labels.
        if(unlocking_mode){
            textHeading.setText("Enter Unlock Code");
            btnSet.setText("Unlock");
        }

        // Focuses the field and asks for the soft keyboard, so typing can start at once.
        editCode.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editCode, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onPostResume(){
        super.onPostResume();
        // The keyboard is requested again on every resume, but only when the field accepts focus.
        if(editCode.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editCode, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onBackPressed(){
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    final void showToast(@NonNull String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showMessage(@NonNull String title, @NonNull String msg){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    final void onClickSet(){
        // The text is trimmed, and the result carries the code and the mode in both modes.
        String code = editCode.getText().toString().trim();

        Intent data = new Intent();
        data.putExtra("code", code);
        data.putExtra("unlocking_mode", unlocking_mode);

        if(unlocking_mode){
            // Checks run in order: empty, non-digit, then mismatch; each failure shows a dialog
            // and keeps the screen open. With a stored code "1234", "12a4" fails the digit check,
            // "1235" fails the match, and " 1234 " passes once trimmed.
            if(code.length() < 1){
                showMessage("Error", "Please enter a valid unlock code!");
                return;
            }

            if(!TextUtils.isDigitsOnly(code)){
                showMessage("Error", "Please enter a valid unlock code!");
                return;
            }

            if(!code.contentEquals(unlock_code)){
                showMessage("Error", "Incorrect unlock code!");
                return;
            }

            // Set only after all three unlocking checks have passed.
            data.putExtra("code_matched", true);
        }

        setResult(RESULT_OK, data);
        finish();
    }
}
