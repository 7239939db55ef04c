/*
 * Collects up to six classmate names from fixed text fields and posts them to the server as one
 * comma-joined string. onClickInvite gathers and joins the names, and sendContactsToServer queues
 * the POST. onApiFinished then asks whether to add more: Add More clears the fields for another
 * round, while No parses the reply as an integer and returns it to the caller as the count extra
 * with RESULT_OK. A back press or an unparsable reply sets RESULT_CANCELED, and onStop cancels
 * requests queued under the tag.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMInviteManual1Activity extends FragmentActivity {

    private static final String URL_invite = "https://www.learning-app.example/app/save_classmates1.php";
    /**
     * SMInviteManualActivity uses the same tag string, so cancelling by this tag reaches requests
     * queued under it by either screen.
     */
    private static final String request_tag = "tag_invite_manual";

    /**
     * Holds -1 when the launching intent has no stud_id extra, and is sent to the server
     * unchanged.
     */
    int stud_id;

    /**
     * The order matters: names are joined in this order, and the field at index 0 gets focus after
     * a reset.
     */
    private int[] editids = new int[] {
            R.id.editName1,
            R.id.editName2,
            R.id.editName3,
            R.id.editName4,
            R.id.editName5,
            R.id.editName6
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_invite_manual1);

        stud_id = getIntent().getIntExtra("stud_id", -1);

        setTitle("CLASSMATES");

        Button btnInvite = (Button) findViewById(R.id.btnInvite);
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInvite();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Cancelling on stop keeps a late reply from opening the Add More dialog on a screen that is
     * no longer visible. The progress dialog is dismissed here with the activity passed in.
     */
    @Override
    protected void onStop() {
        Extension.cancelPendingRequests(request_tag);
        Progressor.dismiss(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed(), which finishes the activity and delivers
        // the result to the caller.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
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

    final void showMessage(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Returns the trimmed text, or an empty string when the id is not in the layout, so callers
     * never get null.
     */
    String getName(int id) {
        String name = "";
        EditText editText = (EditText) findViewById(id);
        if (editText != null) {
            name = editText.getText().toString().trim();
        }
        return name;
    }

    /**
     * Empties every field that exists and focuses the first one, ready for another round after Add
     * More.
     */
    final void initEditFields() {
        EditText firstEditText = null;
        for (int i = 0; i < editids.length; i++) {
            EditText editText = (EditText) findViewById(editids[i]);
            if (editText != null) {
                editText.setText("");
                if (i == 0)
                    firstEditText = editText;
            }
        }
        if (firstEditText != null)
            firstEditText.requestFocus();

    }

    final void onClickInvite() {

        // Blank and spaces-only fields are skipped, so the fields Ann, empty and " Bob " give the
        // list [Ann, Bob].
        List<String> namelist = new ArrayList<>();
        for (int i = 0; i < editids.length; i++) {
            String name = getName(editids[i]);
            if (name != null && name.length() > 0)
                namelist.add(name);
        }

        // The names are joined with a comma only between entries, so [Ann, Bob] becomes Ann,Bob.
        // With every field blank the string is empty.
        String names = "";
        boolean addcomma = false;
        for (String name : namelist) {
            if (addcomma) {
                names += ",";
            }
            names += name;
            addcomma = true;
        }

        sendContactsToServer(names);
    }

    final void sendContactsToServer(final String namesArray) {

        // When offline, the method toasts and returns before the busy indicator is shown.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST,
                URL_invite,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onApiFinished(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Error connecting to server. Check internet connection and try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(stud_id));
                // The whole comma-joined string is sent under this key as a single value.
                params.put("contactnameArr", namesArray);
                params.put("saveclassmates", "yes");
                Utils.dumpParams(URL_invite, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    final void onApiFinished(final String response) {

        // The dialog cannot be cancelled, so the user must pick either Add More or No.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Add More")
                .setMessage("\n\nDo you wish to add more classmates?\n\n")
                .setPositiveButton("Add More", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        initEditFields();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            // The reply body must be a plain integer; 3 gives count 3. Anything
                            // else, including surrounding whitespace, throws, so the screen stays
                            // open with RESULT_CANCELED set and a toast shown.
                            int count = Integer.parseInt(response);
                            Intent data = new Intent();
                            data.putExtra("count", count);
                            setResult(RESULT_OK, data);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            String msg = "Exception while parsing server response. Expected (int): " + e.getMessage();
                            showToast(msg);
                            Extension.log(msg);
                            setResult(RESULT_CANCELED);
                        }
                    }
                })
                .create().show();
    }

}
