package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.TeacherJobsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTeacherJob;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMTeacherJobsActivity extends FragmentActivity implements TeacherJobsListener {

    private static final String TITLE1 = "TEACHER JOBS";
    private static final String TITLE2 = "JOB DETAILS";

    private static final String URL_get_teacher_jobs = "http://learning.example/app/get_teacherjob_postings.php";
    private static final String request_tag = "tag_request";

    private int stud_id;

    private StringRequest strReq;

    private static final String TAG_FRAGMENT_TEACHER_JOBS = "TEACHER_JOBS";
    private static final String TAG_FRAGMENT_JOB_DETAILS = "JOB_DETAILS";

    //
    //
    //
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate layout
        setContentView(R.layout.smac_teacher_jobs);

        // Get intent-extras
        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id",0);

        //
        setTitle(TITLE1);

        // The jobs list, which dataLoaded finds by its tag
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new TeacherJobsFragment(), TAG_FRAGMENT_TEACHER_JOBS)
                    .commit();
        }

        // Listen to get Teacher-Job postings...
        requestData();
    }

    //
    //
    //
    public void onBackPressed()
    {
        if(getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStack();
            setTitle(TITLE1);
        }
        else {
            // Set result=CANCELLED
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (strReq != null && !strReq.hasHadResponseDelivered()) {
            strReq.cancel();
            Progressor.dismiss(this);
        }
        super.onDestroy();
    }

    //
    // Show message
    //
    final void showMessage(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    //
    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    // Request data from server...
    final void requestData(){
        if(!Utils.isInternetConnected(SMTeacherJobsActivity.this))
        {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
        else
        {
            // Show Busy
            showBusy(true);

            //
            // Listen to server operation
            //
            strReq = new StringRequest(Request.Method.POST, URL_get_teacher_jobs, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    // hide busy
                    showBusy(false);

                    Extension.log("SUCCESS.RESPONSE: " + response);

                    // dataLoaded
                    dataLoaded(response);

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // hide busy
                    showBusy(false);

                    Extension.log( "ERROR.RESPONSE: "+ error.getMessage());

                    showToast("Error contacting server. Check internet connection and try again.");
                }
            }) {

                // Send parameters to folder script

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("getjobpostings", "yes");
                    params.put("stud_id", String.valueOf(stud_id));

                    // Dump parameters to log
                    Utils.dumpParams(URL_get_teacher_jobs, params);

                    return params;
                }
            };

            // Add to request queue
            Extension.addToRequestQueue(this, strReq, request_tag,false);
        }
    }

    //
    // Create list of data...
    //
    final void dataLoaded(String json){

        // Create list
        List<JTeacherJob> data = new ArrayList<JTeacherJob>();
        try {

            JSONObject obj = new JSONObject(json);
            JSONArray ar = obj.getJSONArray("jobpostings");
            for(int i=0; i<ar.length(); i++)
            {
                JTeacherJob item = JTeacherJob.parseJsonObject(ar.getJSONObject(i));
                if(item!=null)
                    data.add(item);
            }

            if(data.size() > 0 ) {
                // pass data to Fragment
                TeacherJobsFragment fragment = (TeacherJobsFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_TEACHER_JOBS);
                if (fragment != null) {
                    fragment.setData(data);
                }
            }
        }
        catch(JSONException je)
        {
            je.printStackTrace();
            showMessage("JSONException", "An error occurred while parsing: "+je.getMessage());
        }
    }

    //
    // TeacherJobListerner implementation
    //
    @Override
    public int getStudentId() {
        return this.stud_id;
    }
    @Override
    public void onClickedJobItem(JTeacherJob jobItem) {

        // Create new fragment and transaction
        TeacherJobDetailsFragment newFragment = TeacherJobDetailsFragment.createInstance(jobItem);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Animate screens
        transaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack
        transaction.replace(R.id.container, newFragment, TAG_FRAGMENT_JOB_DETAILS);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();

        // Set title
        setTitle(TITLE2);
    }
}
