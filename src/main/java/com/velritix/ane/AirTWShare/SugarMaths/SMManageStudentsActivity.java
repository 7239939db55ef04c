/*
 * Shows a teacher's students as one flat list, where each row has a button that switches the
 * student's tuition status between active and inactive on the server. The teacher id comes from
 * the launching intent or from saved state, and it is posted with both requests. onStart calls
 * fetchStudents, and its success response goes to dataLoaded, which builds the adapter. A row
 * button opens onStatusChanged's confirmation, which calls changeStudentStatus; that request's
 * success path flips the row in place through onStatusChangeCompleted. isChanged records a
 * successful change so that onBackPressed can report RESULT_OK to the caller.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.BuildConfig;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMManageClass;
import com.velritix.ane.AirTWShare.Models.JSMManageStudent;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.ManageStudentsAdapter;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMManageStudentsActivity extends ListActivity {

    /**
     * Volley tags that group the requests of each kind, so onStop can cancel all pending requests
     * of a kind by tag.
     */
    private static final String request_tag_get_students = "tag_request_get_students";
    private static final String request_tag_change_status = "tag_request_change_status";
    /**
     * Both endpoints receive form-encoded POST parameters, which are built in each request's
     * getParams.
     */
    private static final String URL_get_students = "https://www.host.example/service/manage_teacherstudents.php";
    private static final String URL_change_status = "https://www.host.example/service/change_tuitionstatus.php";

    ListView mListView;
    ManageStudentsAdapter mAdapter;
    /**
     * Flat list of students from every class, rebuilt on each successful load. It is typed as
     * SectionListItem because the adapter takes that type.
     */
    List<SectionListItem> mData;

    /**
     * Posted as teacher_id with every request. It is null when the intent had no such extra and no
     * state was saved.
     */
    String mTeacherId;



    // return OK if any students' status was changed
    private boolean isChanged = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_manage_students);
        setTitle("Manage Students");

        // On recreation, the id is read back from the bundle that onSaveInstanceState wrote,
        // instead of from the intent.
        if (savedInstanceState != null) {
            mTeacherId = savedInstanceState.getString("teacher_id");
        }
        else {
            mTeacherId = getIntent().getStringExtra("teacher_id");
        }


        mListView = getListView();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("teacher_id", mTeacherId);
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super, because super finishes the activity. It is
        // RESULT_OK only after at least one status change has succeeded in this instance.
        setResult(isChanged ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching here rather than in onCreate reloads the list each time the activity becomes
        // visible again, which pairs with onStop cancelling the requests.
        fetchStudents();
    }

    @Override
    protected void onStop() {
        // Volley does not deliver responses for cancelled requests, so callbacks from pending
        // loads or status changes do not run after the activity has stopped.
        Extension.cancelPendingRequests(request_tag_get_students);
        Extension.cancelPendingRequests(request_tag_change_status);
        super.onStop();
    }


    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Each showBusy(true) before a request is matched by showBusy(false) in both that request's
     * success callback and its error callback.
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }
    /**
     * Asks the teacher to confirm before flipping the status. The direction comes from the
     * student's stored status, not from the button's label.
     */
    final void onStatusChanged(final Tag tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        // The comparison ignores case, so "Active" or "ACTIVE" count as active. Any other value,
        // including an empty string, is treated as inactive and leads to the activation prompt.
        final boolean isActive = tag.student.tuition_status.equalsIgnoreCase("active");
        if (isActive) {
            builder.setMessage("This will delete all the work done by  "+tag.student.name+" (Class - "+tag.student.class_name+").\n\nDeactivate?");
        }
        else {
            builder.setMessage("You will be billed for this student.\n"+tag.student.name+" (Class - "+tag.student.class_name+")\n\nActivate?");
        }
        // The dialog is not cancelable, so it closes only through Yes or Cancel.
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Requests the opposite of the current status: for example, a stored "Active"
                // sends "inactive", and a stored "inactive" sends "active".
                String s = isActive ? "inactive" : "active";
                changeStudentStatus(tag, s);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }
    /**
     * Parses the list response, which is a root object with a "classes" array. Each entry is
     * handed to JSMManageClass.parseJsonObject.
     */
    final void dataLoaded(String json) {
        try {
            JSONObject root = new JSONObject(json);
            List<JSMManageClass> data = new ArrayList<JSMManageClass>();

            JSONArray ar = root.getJSONArray("classes");
            for (int i=0; i<ar.length(); i++) {
                JSONObject class_obj = ar.getJSONObject(i);
                JSMManageClass cls = JSMManageClass.parseJsonObject(class_obj);
                // Entries that the parser returns as null are skipped, so one bad class does not
                // fail the whole load.
                if (cls != null) {
                    data.add(cls);
                }
            }
            // When no class parses, mData and the adapter are left as they were, so the list keeps
            // whatever it showed before.
            if (data.size()>0) {
                mData = new ArrayList<SectionListItem>();
                for (JSMManageClass cls : data) {
                    // Students from all classes go into one list in class order. Class grouping
                    // survives only as each student's class_name.
                    for (JSMManageStudent student : cls.students) {
                        mData.add(student);
                    }
                } // end for
                // getView lets super supply the row view and then binds it each time the row is
                // drawn, so the row reflects the student's current fields.
                mAdapter = new ManageStudentsAdapter(this, R.layout.smli_manage_student, mData) {
                    @Override
                    public View getView(int position, View v, ViewGroup parent) {
                        JSMManageStudent stud = (JSMManageStudent) getItem(position);
                        View view = super.getView(position, v, parent);
                        TextView tvStudentName = (TextView) view.findViewById(R.id.textName);
                        tvStudentName.setText(stud.name);
                        TextView tvClassName = (TextView) view.findViewById(R.id.textClassName);
                        // For example, class_name "5A" with verified true shows "Class - 5A
                        // (Verified)".
                        tvClassName.setText("Class - " + stud.class_name + (stud.verified ? " (Verified)" : " (Unverified)"));

                        Button btnStatus = (Button) view.findViewById(R.id.btnRenew);
                        // A new Tag is attached on every bind, because recycled row views move
                        // between positions and the click must act on the student that the row now
                        // shows.
                        btnStatus.setTag(new Tag(position, stud));
                        // Uses the same case-insensitive test as onStatusChanged, so the label and
                        // the confirmation dialog agree.
                        boolean isActive = stud.tuition_status.equalsIgnoreCase("active");
                        if (isActive) {
                            btnStatus.setBackgroundResource(R.drawable.button_accept);
                            btnStatus.setText("Active");
                        }
                        else {
                            btnStatus.setBackgroundResource(R.drawable.button_reject);
                            btnStatus.setText("Inactive");
                        }

                        btnStatus.setBackgroundResource( isActive ? R.drawable.button_accept : R.drawable.button_reject);
                        btnStatus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tag tag = (Tag) v.getTag();
                                onStatusChanged(tag);
                            }
                        });


                        return view;
                    }
                };
                setListAdapter(mAdapter);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            Extension.log("JSONException occurred while parsing response (in SMManageStudentsActivity.java): "+e.getMessage());
            showToast("Error getting students. Please try again.");
        }
    }


    // network request for data
    final void fetchStudents() {
        // The connectivity check comes before showBusy, so when offline no request is made and no
        // progress dialog is opened.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_students,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: "+response);
                        dataLoaded(response);
                    }
                },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error getting students. Check internet connection and try again.");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // post params are here
                    params.put("teacher_id", mTeacherId);

                    Utils.dumpParams(URL_get_students, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(this, req, request_tag_get_students, false);
        }
    }

    /**
     * Updates the row locally instead of refetching. The new value is the opposite of the tag's
     * student status, so "active" becomes "inactive" and anything else becomes "active". The
     * response body is not inspected, so any successful reply counts as a change.
     */
    final void onStatusChangeCompleted(final Tag tag) {
        boolean isActive = tag.student.tuition_status.equalsIgnoreCase("active");
        ((JSMManageStudent)mAdapter.getItem(tag.position)).tuition_status = isActive ? "inactive" : "active";
        // Invalidating makes the list rebind its rows, so getView redraws the button's label and
        // background from the updated status.
        mAdapter.notifyDataSetInvalidated();
        // Marks the change so that back navigation returns RESULT_OK.
        isChanged = true;
    }
    final void onStatusChangeError(final Tag tag) {

    }
    /**
     * Posts the student id, the requested status, the teacher id and a "changestatus" flag. The
     * tag is carried into both callbacks so a success can find the row again.
     */
    final void changeStudentStatus(final Tag tag, final String newStatus) {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_change_status,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            if (BuildConfig.DEBUG) Extension.log("SUCCESS.RESPONSE: "+response);
                            onStatusChangeCompleted(tag);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            if (BuildConfig.DEBUG) Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error communicating with server. Check internet connection and try again.");
                            onStatusChangeError(tag);
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // post params are here
                    params.put("stud_id", String.valueOf(tag.student.stud_id));
                    params.put("tuition_status", newStatus);
                    params.put("teacher_id", mTeacherId);
                    params.put("changestatus", "yes");

                    Utils.dumpParams(URL_change_status, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(this, req, request_tag_change_status, false);
        }
    }

    /**
     * Carries a row's position and student from getView to the button click, then through the
     * dialog and the request callbacks to onStatusChangeCompleted.
     */
    private class Tag {
        public int position;
        public JSMManageStudent student;

        public Tag(int position, JSMManageStudent student) {
            this.position = position;
            this.student = student;
        }
    }
}
