/*
 * Shows a teacher's students as one flat list with each student's expiry date, and lets the
 * teacher renew a student's subscription by spending points. onStart calls fetchStudents, which
 * posts the teacher id. dataLoaded reads the points balance and the renewal cost from the same
 * response and builds the adapter. A row's renew button leads to confirmSubscription, which
 * compares balance with cost; renewStudentSubscription then posts the renewal, and
 * onPostRenewSubscription parses the reply for showRenewResult, which writes the new expiry date
 * into the row on success.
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMManageStudentsExActivity extends ListActivity {

    /**
     * Volley tags used by onStop to cancel pending list loads and renewals as two groups.
     */
    private static final String request_tag_get_students = "tag_request_get_students";
    private static final String request_tag_renew_subscription = "tag_request_renew_subs";
    private static final String URL_get_students = "https://www.host.example/service/manage_teacherstudents.php";
    private static final String URL_renew_subsctipion = "https://www.host.example/service/renew_studentsubscription.php";

    ListView mListView;
    ManageStudentsAdapter mAdapter;
    List<SectionListItem> mData;
    String mTeacherId;
    /**
     * Points balance and per-renewal cost from the most recent successful load.
     * confirmSubscription compares them and shows both numbers to the teacher.
     */
    int mBalancePoints;
    int mSubscriptionPoints;


    // return OK if any students' status was changed
    private boolean isChanged = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_manage_students_ex);
        setTitle("Manage Students");

        // On recreation, the teacher id comes back from the bundle written in onSaveInstanceState
        // rather than from the intent.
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
        // The result must be set before super, because super finishes the activity.
        setResult(isChanged ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list and the points values are refetched each time the activity becomes visible, so
        // after returning to it they reflect the server's current state.
        fetchStudents();
    }

    @Override
    protected void onStop() {
        // Volley does not deliver responses for cancelled requests, so no callback runs against
        // the stopped activity.
        Extension.cancelPendingRequests(request_tag_get_students);
        Extension.cancelPendingRequests(request_tag_renew_subscription);
        super.onStop();
    }


    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Each showBusy(true) is matched by showBusy(false) in both the success callback and the error
     * callback of the request it precedes.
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
     * Reads "points_balance" and "points_renewed" before the classes. getInt throws if either is
     * missing or not numeric, so the whole load then fails and no list is built even when
     * "classes" is present.
     */
    final void dataLoaded(String json) {
        try {
            JSONObject root = new JSONObject(json);
            mBalancePoints = root.getInt("points_balance");
            mSubscriptionPoints = root.getInt("points_renewed");

            List<JSMManageClass> data = new ArrayList<JSMManageClass>();

            JSONArray ar = root.getJSONArray("classes");
            for (int i=0; i<ar.length(); i++) {
                JSONObject class_obj = ar.getJSONObject(i);
                JSMManageClass cls = JSMManageClass.parseJsonObject(class_obj);
                // Classes that the parser returns as null are skipped instead of failing the load.
                if (cls != null) {
                    data.add(cls);
                }
            }
            // With no parsed class, the adapter and the list stay as they were, although the
            // points fields have already been updated above.
            if (data.size()>0) {
                mData = new ArrayList<SectionListItem>();
                for (JSMManageClass cls : data) {
                    // Students from every class are flattened into one list in class order.
                    for (JSMManageStudent student : cls.students) {
                        mData.add(student);
                    }
                } // end for
                mAdapter = new ManageStudentsAdapter(this, R.layout.smli_manage_student_ex, mData) {
                    @Override
                    public View getView(int position, View v, ViewGroup parent) {
                        JSMManageStudent stud = (JSMManageStudent) getItem(position);
                        View view = super.getView(position, v, parent);
                        TextView tvStudentName = (TextView) view.findViewById(R.id.textName);
                        tvStudentName.setText(stud.name);
                        TextView tvClassName = (TextView) view.findViewById(R.id.textClassName);
                        // expiry_date is shown as received. It is the field that showRenewResult
                        // overwrites after a renewal.
                        tvClassName.setText("Class - " + stud.class_name + " (" + stud.expiry_date +")");

                        Button btnRenew = (Button) view.findViewById(R.id.btnRenew);
                        // A new Tag is set on every bind, because recycled views change position
                        // and the click must renew the student that the row currently shows.
                        btnRenew.setTag(new Tag(position, stud));
                        btnRenew.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tag tag = (Tag) v.getTag();
                                confirmSubscription(tag);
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
        // The offline check runs before showBusy, so when offline no request is sent and no
        // progress dialog opens.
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
     * Chooses one of two dialogs using the points from the last load. A balance below the cost
     * offers only Ok; otherwise the teacher sees both numbers and may renew. For example, balance
     * 40 and cost 50 gives the low-balance dialog, while balance 50 and cost 50 passes, because
     * the test is strictly less than.
     */
    final void confirmSubscription(final Tag tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg;
        if (mBalancePoints < mSubscriptionPoints) {
            msg = "Your points balance is too low to renew this subscription.\n\nPlease contact Sugar Maths support to buy more points.";
            builder.setMessage(msg);
            builder.setTitle("Low Points Balance");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        else {
            // The arguments follow the format's order: balance, student name, cost. The %d values
            // are formatted in the default locale.
            msg = String.format(Locale.getDefault(), "You have %d points.\n\nRenewing %s's subscription will deduct %d points.\n\nContinue?",
                    mBalancePoints, tag.student.name, mSubscriptionPoints);
            builder.setMessage(msg);
            builder.setTitle("Confirmation");
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton("RENEW", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // The dialog is closed before the request starts, so only the progress dialog
                    // is showing while the request runs.
                    renewStudentSubscription(tag);
                }
            });
        }

        builder.create().show();
    }


    /**
     * Posts the teacher id, the student id and a "renewsub" flag. The server's JSON reply is
     * passed to onPostRenewSubscription together with the tag.
     */
    final void renewStudentSubscription(final Tag tag) {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_renew_subsctipion,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            onPostRenewSubscription(tag, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            // On a network or HTTP failure, neither the list nor the points
                            // change.
                            showToast("Renew attempt was not successful. Check internet connection and try again.");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // post params are here
                    params.put("teacher_id", mTeacherId);
                    params.put("stud_id", String.valueOf(tag.student.stud_id));
                    params.put("renewsub", "yes");

                    Utils.dumpParams(URL_renew_subsctipion, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(this, req, request_tag_renew_subscription, false);
        }
    }

    /**
     * Expects "error", "message" and "expirydate" in the reply. If any of them is missing or the
     * body is not JSON, the catch shows a toast and neither a dialog nor a row update happens.
     */
    final void onPostRenewSubscription(Tag tag, String json) {
        if (BuildConfig.DEBUG) Extension.log("onPostRenewSubscription()-response: " + json);
        try {
            JSONObject obj = new JSONObject(json);
            boolean error = obj.getBoolean("error");
            String message = obj.getString("message");
            String new_expiry_date = obj.getString("expirydate");
            showRenewResult(tag, error, message, new_expiry_date);

        } catch (JSONException je) {
            je.printStackTrace();
            Extension.log("Json Exception occurred while parsing response (in SMManageStudentsExActivity.java): " + je.getMessage());
            showToast("Could not read the renewal response. Please refresh and check the student's status.");
        }
    }

    /**
     * Always shows the server's message. The title is "Error" when isError is set and empty
     * otherwise.
     */
    final void showRenewResult(final Tag tag, boolean isError, String msg, String newExpiryDate) {
        new AlertDialog.Builder(this)
                .setTitle(isError ? "Error" : "")
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();

        // Only a success writes the new expiry date into the item at the tag's position.
        // notifyDataSetChanged then rebinds the rows so the new date appears.
        if (!isError) {
            ((JSMManageStudent)mAdapter.getItem(tag.position)).expiry_date = newExpiryDate;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Carries a row's position and student from getView through the confirmation dialog and the
     * renewal request to showRenewResult.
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
