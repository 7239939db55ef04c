/*
 * Shows a list of exam types fetched from the server and, when one is tapped, opens
 * SMExamScheduleActivity for that type, passing on the student id and class this screen received
 * in its own intent. onCreate reads the extras and binds an empty adapter. onStart fetches only
 * while the list is still empty. The POST response goes through onReceivedExamTypes, which parses
 * the response and refills the adapter. onStop cancels the pending request by its tag, and when
 * the schedule screen returns, this screen finishes.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMExamTypesActivity extends ListActivity implements AdapterView.OnItemClickListener {

    private static final String URL_examtypes = "http://www.school-portal.example/app/get_examtypes.php";

    /**
     * The same tag is used to queue the request and to cancel it in onStop, so both places must
     * keep using this constant.
     */
    private static final String request_tag_examtypes = "tag_request_examtypes";

    /**
     * Matched in onActivityResult to recognise the return from the schedule screen.
     */
    private static final int REQUEST_CODE_EXAM_SCHEDULE = 12444;

    /**
     * Rows are indexed by position into this list in onItemClick, so it must hold the same items
     * in the same order as the adapter.
     */
    List<String> mData = null;
    ArrayAdapter<String> mAdapter = null;
    /**
     * Falls back to 0 when the launching intent carries no "stud_id" extra.
     */
    int stud_id;
    String stud_class;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_exam_types);
        setTitle("Exam Types");

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);
        stud_class = intent.getStringExtra("stud_class");

        mData = new ArrayList<String>();
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mData);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetches only while nothing is loaded, so coming back to this screen does not refetch; an
        // empty array from the server leaves the list empty, so the next onStart tries again.
        if (mData == null || mData.size() < 1)
            fetchExamTypes();
    }

    @Override
    protected void onStop() {
        // Cancelling the tagged request before stopping keeps its response listener from running
        // against a stopped screen.
        Extension.cancelPendingRequests(request_tag_examtypes);
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mData != null) {
            // Position maps straight to mData because the adapter was filled from mData in the
            // same order.
            String selected_type = mData.get(position);

            // show list of exams in this exam-type
            Intent intent = new Intent(this, SMExamScheduleActivity.class);
            intent.putExtra("examtype", selected_type);
            intent.putExtra("stud_id", stud_id);
            intent.putExtra("stud_class", stud_class);
            // Started for a result so that onActivityResult can close this screen once the
            // schedule screen returns.
            startActivityForResult(intent, REQUEST_CODE_EXAM_SCHEDULE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code, including a cancel, finishes this screen, so backing out of the
        // schedule skips past the type list to the screen before it.
        if (requestCode==REQUEST_CODE_EXAM_SCHEDULE) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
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
                })
                .create().show();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) { showBusy(flag, null, null); }
    /**
     * A null title becomes an empty string and a null message becomes "Please wait...".
     */
    final void showBusy(boolean flag, @Nullable String title, @Nullable String msg) {
        if (flag)
            Progressor.show(this, title==null ? "" : title, msg==null ? "Please wait..." : msg);
        else
            Progressor.dismiss();
    }

    final void fetchExamTypes() {
        // When offline, it only shows a toast: no spinner and no request, and the list stays
        // empty, so the next onStart retries.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        // Both the success listener and the error listener dismiss this spinner.
        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_examtypes,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onReceivedExamTypes(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Error submitting data. Check internet connection and try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The body carries only this selector; the student id and class are not sent for
                // the type list.
                params.put("get", "exams");
                Utils.dumpParams(URL_examtypes, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag_examtypes, false);
    }

    /*
    * JSON response should be structured like this:
    * { "examtypes" : [ "Final Test", "Monthly Test", "Quarterly Test" ] }
    * Store these into mData and then refresh adapter.
    * */
    final void onReceivedExamTypes(String json) {
        // Items are collected into a local list first, so a JSONException partway through leaves
        // mData and the adapter unchanged.
        List<String> data = new ArrayList<String>();
        try {
            JSONObject root = new JSONObject(json);
            // getJSONArray throws when "examtypes" is missing or is not an array, which ends in
            // the error dialog below.
            JSONArray ar = root.getJSONArray("examtypes");
            for (int i = 0; i < ar.length(); i++) {
                data.add(ar.getString(i));
            }

            // update adapter
            mData = data;
            // Clearing and re-adding keeps the adapter's own list in step with the new mData, e.g.
            // three strings from the server give three rows in the same order.
            mAdapter.clear();
            mAdapter.addAll(mData);
            mAdapter.notifyDataSetChanged();
        }
        catch (JSONException jex) {
            jex.printStackTrace();
            // The parser's message is shown in the dialog and logged as well.
            String msg = "JSONException occurred while parsing response from server (in SMExamTypesActivity.java): " + jex.getMessage();
            showMessage("Error", msg);
            Extension.log(msg);
        }
    }

}
