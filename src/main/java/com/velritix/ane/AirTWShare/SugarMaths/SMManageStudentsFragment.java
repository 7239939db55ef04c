/*
 * Shows a teacher's students in a list and lets the teacher accept or reject pending students, or
 * renew verified students' subscriptions, paying in points. onAttach takes the hosting activity as
 * a TeacherPanelListener, and onActivityCreated reads the teacher ids from it, then either reuses
 * the adapter or calls fetchStudents. fetchStudents POSTs the teacher id and passes the response
 * to dataLoaded, which stores the point balance and cost and builds a row adapter whose button
 * leads to onClickRenewOrVerify. From there, verification goes showVerifyDialog,
 * onClickVerification, onPostVerificationAccepted or onPostVerificationRejected, and renewal goes
 * confirmSubscription, renewStudentSubscription, onPostRenewSubscription, showRenewResult.
 * mBalancePoints is lowered locally after each success, so later dialogs check the reduced balance
 * without refetching.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.TeacherPanelListener;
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

/**
 * The hosting activity must implement TeacherPanelListener, or attaching throws
 * ClassCastException; the listener supplies the teacher ids and receives the students-cache dirty
 * flag.
 */
public class SMManageStudentsFragment extends ListFragment {

    /**
     * All three endpoints take form-encoded POST parameters built in each request's getParams
     * override.
     */
    private static final String URL_get_students            = "https://www.quizhost.example/api/manage_teacherstudents.php";
    private static final String URL_renew_subsctipion       = "https://www.quizhost.example/api/renew_studentsubscription.php";
    private static final String URL_verification            = "https://www.quizhost.example/api/teacher_verification.php";

    /**
     * Sent as verify_status; the response listener also compares the action against
     * VERIFICATION_ACCEPT to choose the accepted or rejected handler.
     */
    private static final String VERIFICATION_ACCEPT         = "accepted";
    private static final String VERIFICATION_REJECT         = "rejected";

    /**
     * Each request is queued under one of these tags so onDestroy can cancel whatever is still
     * pending.
     */
    private static final String request_tag_get_students            = "tag_request_get_students";
    private static final String request_tag_renew_subscription      = "tag_request_renew_subs";
    private static final String request_tag_verification = "tag_request_verification";

    /**
     * Kept across view re-creation; onActivityCreated reattaches it instead of refetching when it
     * already has rows.
     */
    ManageStudentsAdapter mAdapter;
    TeacherPanelListener mListener;
    String mTeacherId;
    String mTeacherAlphaNumericId;
    String mStudentAlphaNumericId;
    /**
     * Loaded from points_balance and reduced by deductPoints after each successful accept or
     * renewal; both cost checks compare against it.
     */
    int mBalancePoints;
    /**
     * Loaded from points_renewed; the price of accepting a student, used in the verify dialog and
     * deducted on a successful accept.
     */
    int mSubscriptionPoints;
    /**
     * Flat list of every student across all parsed classes, in server order, backing the adapter.
     */
    List<SectionListItem> mData;

    /**
     * Bound to each row's button so the click handler knows the student and the row position;
     * showRenewResult uses the position to find the adapter item again.
     */
    private class Tag {
        public int position;
        public JSMManageStudent student;
        public Tag(int position, JSMManageStudent student) {
            this.position = position;
            this.student = student;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Overload used by older platforms; on newer ones the Context overload also runs and sets the
     * same listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (TeacherPanelListener) activity;
        }
        catch(ClassCastException e) {
            String msg = activity.toString() + " must implement TeacherPanelListener!";
            Extension.log(msg);
            e.printStackTrace();
            // Rethrown with a message naming the activity, so a misconfigured host fails at attach
            // time rather than at the first listener call.
            throw new ClassCastException(msg);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check happens before the cast, so a wrong host raises this message rather than a
        // bare cast failure.
        if (!(context instanceof TeacherPanelListener)) {
            String msg = context.toString() + " must implement TeacherPanelListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
        mListener = (TeacherPanelListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.smfr_manage_students, container, false);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The ids are read here, after attach, because the listener is only set in onAttach; if it
        // is null they stay unset.
        if (mListener!=null) {
            mTeacherId              = mListener.getTeacherId();
            mTeacherAlphaNumericId  = mListener.getTeacherAlphaNumericId();
            mStudentAlphaNumericId  = mListener.getStudentAlphaNumericId();
        }

        // A fresh fetch runs only with no adapter or an empty one. dataLoaded builds an adapter
        // only when at least one class parses, so an empty class list leaves mAdapter null and
        // every new view fetches again.
        if (mAdapter==null || mAdapter.getCount() < 1)
            fetchStudents();
        else
            setListAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // The students are fetched only in onActivityCreated, so a request pending when the screen
        // merely stops goes on, and its listener dismisses the busy dialog.
        Extension.cancelPendingRequests(request_tag_get_students);
        Extension.cancelPendingRequests(request_tag_renew_subscription);
        Extension.cancelPendingRequests(request_tag_verification);
        // Dismissed here because cancelled requests never reach their listeners, which would
        // otherwise close the busy dialog.
        Progressor.dismiss(getActivity());
        super.onDestroy();
    }

    //region HELPERS and CLICK-HANDLERS

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every network call shows this before queueing and hides it in both the success and error
     * listeners.
     */
    final void showBusy(boolean show) {
        if (show)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    /**
     * Any missing key among points_balance, points_renewed and classes throws JSONException, which
     * lands in the catch and shows a toast without touching the current list.
     */
    final void dataLoaded(String json) {

        try {
            JSONObject root = new JSONObject(json);
            mBalancePoints = root.getInt("points_balance");
            mSubscriptionPoints = root.getInt("points_renewed");

            List<JSMManageClass> data = new ArrayList<>();

            JSONArray ar = root.getJSONArray("classes");
            for (int i = 0; i < ar.length(); i++) {
                JSONObject class_obj = ar.getJSONObject(i);
                // Classes the model parser returns as null are skipped, not treated as errors.
                JSMManageClass cls = JSMManageClass.parseJsonObject(class_obj);
                if (cls != null)
                    data.add(cls);
            }

            // With at least one class, the list is rebuilt even if every class has zero students;
            // the adapter then has no rows, and the next onActivityCreated refetches.
            if (data.size() > 0) {

                mData = new ArrayList<>();
                for (JSMManageClass cls : data) {
                    for (JSMManageStudent student : cls.students)
                        mData.add(student);
                }

                // Anonymous subclass binds the name, class line and action button on top of the
                // base adapter's row view.
                mAdapter = new ManageStudentsAdapter(getActivity(), R.layout.smli_manage_student_ex, mData) {
                    @Override
                    public View getView(int position, View v, ViewGroup parent) {

                        final JSMManageStudent stud = (JSMManageStudent) getItem(position);
                        final View view = super.getView(position, v, parent);

                        TextView tvStudentName = (TextView)view.findViewById(R.id.textName);
                        tvStudentName.setText(stud.name);

                        TextView tvClassName = (TextView)view.findViewById(R.id.textClassName);
                        tvClassName.setText("Class - " + stud.class_name + "\n(Valid upto " + stud.expiry_date + ")");

                        final Button btnRenew = (Button)view.findViewById(R.id.btnRenew);
                        // The tag is reset on every bind because list rows are recycled and may
                        // have held another student's tag.
                        btnRenew.setTag(new Tag(position, stud));

                        // Unverified students get the verify style, titled rejected or verify;
                        // rejected rows still open the verify dialog when clicked. Verified
                        // students get the renew button.
                        if (!stud.isVerified()) {

                            btnRenew.setBackgroundResource(R.drawable.button_verify);
                            if (stud.isRejected)
                                btnRenew.setText(SMManageStudentsFragment.this.getResources().getString(R.string.btn_title_rejected));
                            else
                                btnRenew.setText(SMManageStudentsFragment.this.getResources().getString(R.string.btn_title_verify));
                        }
                        else {
                            btnRenew.setBackgroundResource(R.drawable.button_accept);
                            btnRenew.setText(SMManageStudentsFragment.this.getResources().getString(R.string.label_renew));
                        }

                        btnRenew.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tag is read from the clicked view at click time, so the
                                // listener works with whichever student the recycled row currently
                                // shows.
                                Tag tag = (Tag)v.getTag();
                                onClickRenewOrVerify(tag);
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
            Extension.log("JSONException occurred while parsing response (in SMManageStudentsActivity.java): " + e.getMessage());
            showToast("Error getting students. Please try again.");
        }
    }

    final void fetchStudents() {

        // Checked before showBusy so no busy dialog is left open when offline.
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_get_students, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showBusy(false);
                Extension.log("SUCCESS.RESPONSE: " + response);
                dataLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Error getting students. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                // teacher_id is the only parameter; the server returns all of that teacher's
                // classes and students.
                params.put("teacher_id", mTeacherId);
                Utils.dumpParams(URL_get_students, params);
                return params;
            }
        };

        Extension.addToRequestQueue(getActivity(), req, SMManageStudentsFragment.request_tag_get_students, false);

    }

    final void onClickBuyPoints() {
        // Opens the points purchase page in the browser, keyed by the teacher's alphanumeric id;
        // both low-balance dialogs offer it.
        String url = "http://www.quizhost.example/buypoints.php?id=" + mTeacherAlphaNumericId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    final void onClickRenewOrVerify(Tag tag) {

        // Unverified, including rejected, students go to the accept/reject dialog; verified ones
        // go to renewal.
        if (!tag.student.isVerified())
            showVerifyDialog(tag);

        else
            confirmSubscription(tag);
    }

    final void showVerifyDialog(final Tag tag) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        {
            builder.setTitle("VERIFY");
            // Accepting costs mSubscriptionPoints: with balance 40 and cost 50 the low-balance
            // dialog appears, and it offers no Reject button, so rejecting also needs enough
            // points.
            if (mBalancePoints < mSubscriptionPoints) {
                String msg = "\nYou do not have enough POINTS to activate.\n";
                builder.setMessage(msg);
                builder.setTitle("Low POINTS Balance");
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton("Buy POINTS!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClickBuyPoints();
                    }
                });
            }
            else {
                // The message shows the student's details and the flat acceptance price from
                // points_renewed.
                builder.setMessage(String.format(Locale.getDefault(), "\nStudent Name: %s\nClass: %s\nSchool: %s\n\nAccepting will activate the account for one month by deducting %d POINTS.\n",
                        tag.student.name, tag.student.class_name, tag.student.school, mSubscriptionPoints));
                builder.setCancelable(true);
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // Neutral button sends the rejected action; it does not check the balance.
                builder.setNeutralButton("Reject", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        onClickVerification(tag, VERIFICATION_REJECT);
                    }
                });
                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        onClickVerification(tag, VERIFICATION_ACCEPT);
                    }
                });
            }
        }

        AlertDialog dlgVerify = builder.create();
        dlgVerify.show();
    }

    final void confirmSubscription(final Tag tag) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Renewal is priced per student by user_points, not by mSubscriptionPoints: balance 100
        // and user_points 30 gives a confirmation saying 30 points will be deducted, while balance
        // 20 gives the low-balance dialog.
        if (mBalancePoints < tag.student.user_points) {
            {
                String msg = "\nYou do not have enough POINTS to renew.\n";
                builder.setMessage(msg);
                builder.setTitle("Low POINTS Balance");
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton("Buy POINTS!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClickBuyPoints();
                    }
                });
            }
        }
        else {
            {

                String msg = String.format(Locale.getDefault(), "You have %d points.\n\nRenewing %s's subscription will deduct %d points.\n\nContinue?",
                        mBalancePoints, tag.student.name, tag.student.user_points);

                builder.setMessage(msg);
                builder.setTitle("Confirmation");
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton("RENEW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        renewStudentSubscription(tag);
                    }
                });
            }
        }

        AlertDialog dlgConfirm = builder.create();
        dlgConfirm.show();
    }

    final void renewStudentSubscription(final Tag tag) {

        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        // The busy dialog stays up until the renewal listener or onDestroy dismisses it.
        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_renew_subsctipion, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showBusy(false);
                Extension.log("SUCCESS.RESPONSE: " + response);
                onPostRenewSubscription(tag, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Renew attempt was not successful. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("teacher_id",    mTeacherId);
                // The numeric stud_id identifies the student; renewsub=yes marks the request as a
                // renewal.
                params.put("stud_id",       String.valueOf(tag.student.stud_id));
                params.put("renewsub",      "yes");
                Utils.dumpParams(URL_renew_subsctipion, params);
                return params;
            }
        };

        Extension.addToRequestQueue(getActivity(), req, request_tag_renew_subscription, false);
    }

    /**
     * Reads the error flag, message and expirydate together, so a response missing any of them,
     * even an error response, skips the result dialog and only shows the toast.
     */
    final void onPostRenewSubscription(Tag tag, String json) {
        if (BuildConfig.DEBUG)
            Extension.log("onPostRenewSubscription()-response: " + json);

        try {
            JSONObject obj = new JSONObject(json);
            boolean error = obj.getBoolean("error");
            String message = obj.getString("message");
            String new_expiry_date = obj.getString("expirydate");
            // Points are deducted only when the server reports no error: balance 100 with
            // user_points 30 becomes 70 locally.
            if (!error)
                deductPoints(tag.student.user_points);

            showRenewResult(tag, error, message, new_expiry_date);
        }
        catch (JSONException je) {
            je.printStackTrace();
            Extension.log("Json Exception occurred while parsing response (in SMManageStudentsExActivity.java): " + je.getMessage());
            showToast("Could not read the renewal response. Please refresh and check the student's status.");
        }
    }

    /**
     * Adjusts the cached balance only; there is no floor, and the next fetchStudents replaces it
     * with the server's value.
     */
    final void deductPoints(int points) {
        mBalancePoints -= points;
    }

    /**
     * The title is empty on success and Error otherwise; the server's own message is the dialog
     * body either way.
     */
    final void showRenewResult(final Tag tag, boolean isError, String msg, String newExpiryDate) {

        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle((isError) ? "Error" : "")
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        dlg.show();

        if (!isError) {
            // The row is found by the position stored at bind time, which matches only while the
            // list has not been rebuilt since that bind.
            JSMManageStudent student = (JSMManageStudent)mAdapter.getItem(tag.position);
            student.expiry_date = newExpiryDate;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The action string both goes to the server as verify_status and decides which response
     * handler runs.
     */
    final void onClickVerification(final Tag tag, final String action) {

        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_verification, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showBusy(false);
                Extension.log("SUCCESS.RESPONSE: " + response);
                // Compared case-insensitively; anything other than accepted goes to the reject
                // handler.
                if (action.equalsIgnoreCase(VERIFICATION_ACCEPT))
                    onPostVerificationAccepted(tag, response);
                else
                    onPostVerificationRejected(tag, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                // The error toast reuses the fetch wording for both accept and reject failures.
                showToast("Error getting students. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("teacher_id",        mTeacherId);
                params.put("stud_id",           String.valueOf(tag.student.stud_id));
                params.put("verify_status",     action);
                params.put("tchverification",   "yes");
                Utils.dumpParams(URL_verification, params);
                return params;
            }
        };

        Extension.addToRequestQueue(getActivity(), req, request_tag_verification, false);
    }

    final void onPostVerificationAccepted(Tag tag, String json) {
        // Set before parsing, so the listener's student cache is flagged even when the response
        // cannot be read.
        mListener.setStudentsCacheDirty(true);
        try {
            JSONObject root = new JSONObject(json);
            String expirydate = root.getString("expirydate");
            // Success is judged only by a non-empty expirydate; an empty one leaves the student
            // and the balance unchanged, with no message shown.
            if (expirydate!=null && expirydate.length()>0) {
                // The flat acceptance price is deducted: balance 80 with cost 50 leaves 30 for
                // later checks.
                deductPoints(mSubscriptionPoints);
                tag.student.expiry_date = expirydate;
                tag.student.verified = true;
                tag.student.isRejected = false;
                // Invalidating the data set redraws every row, so this row's button switches to
                // the renew style.
                mAdapter.notifyDataSetInvalidated();
            }
        }
        catch (JSONException jex) {
            Extension.log("JSONException occurred in 'onPostVerificationAccepted()': " + jex.getMessage());
            showToast("Could not read the verification response. Please refresh and check the student's status.");
        }
    }

    final void onPostVerificationRejected(Tag tag, String json) {
        try {
            JSONObject root = new JSONObject(json);
            // An error flag of true shows the server message, or a default one, and leaves the
            // student as it was.
            if (root.optBoolean("error", false)) {
                showToast(root.optString("message", "Reject attempt was not successful. Please try again."));
                return;
            }
        }
        catch (JSONException jex) {
            // An unreadable response is only logged; the code then falls through and marks the
            // student rejected as if the server had agreed.
            Extension.log("JSONException occurred in 'onPostVerificationRejected()': " + jex.getMessage());
        }
        // verified stays false so the row keeps the verify style but shows the rejected title.
        tag.student.isRejected = true;
        tag.student.verified = false;
        mAdapter.notifyDataSetInvalidated();
    }

    //endregion
}
