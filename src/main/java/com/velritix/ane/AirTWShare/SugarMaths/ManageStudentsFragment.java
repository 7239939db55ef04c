/*
 * Shows a teacher's list of students and lets the teacher verify or reject new students, renew
 * subscriptions paid for in points, and remind one or all students who have not installed the app.
 * onCreate reads the list, teacher ids and point counts from the arguments bundle, and
 * onActivityCreated binds a StudentsAdapter to the list. Each row's ViewHolder sends button taps
 * to dialog methods, which post Volley form requests tagged per action. The replies update the
 * shared student objects, the local points balance and the adapter. The host activity must
 * implement ManageStudentsListener, which supplies the not-installed count and ids and is asked to
 * reload data; onStop cancels pending requests under the four tags.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.BuildConfig;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMManageStudent;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the student list screens; subclasses only have to supply updateData, and all
 * dialogs, network calls and row rendering are shared from here.
 */
public abstract class ManageStudentsFragment extends ListFragment
{
    /**
     * Request code for the student detail screen; onActivityResult refreshes only when a result
     * comes back under this code with RESULT_OK.
     */
    private static final int REQUEST_CODE_STUDENT_DETAIL = 55445;
    /**
     * Form-POST endpoints, one per action: verification, subscription renewal, reminding one
     * student and reminding all not-installed students.
     */
    private static final String URL_verification = "https://www.learnpoints.example/app/teacher_verification.php";
    private static final String URL_renew_subsctipion = "https://www.learnpoints.example/app/renew_studentsubscription.php";
    private static final String URL_remind = "https://www.learnpoints.example/app/appinstall_reminder.php";
    private static final String URL_remind_all = "https://www.learnpoints.example/app/appinstall_reminder_all.php";

    /**
     * Sent as verify_status and compared with equalsIgnoreCase in the verification reply, which
     * picks the accept or the reject handler.
     */
    private static final String VERIFICATION_ACCEPT = "accepted";
    private static final String VERIFICATION_REJECT = "rejected";

    /**
     * Queue tags passed to Extension.addToRequestQueue, one per kind of request, so that onStop
     * can cancel each kind separately.
     */
    private static final String request_tag_verification = "tag_request_verification";
    private static final String request_tag_renew_subscription = "tag_request_renew_subs";
    private static final String request_tag_remind = "tag_request_remind";
    private static final String request_tag_remindall = "tag_request_remindall";

    /**
     * Contract the host activity must meet; onAttach throws a ClassCastException when the host
     * does not implement it.
     */
    public interface ManageStudentsListener
    {
        /**
         * Used in dialog text; onClickRemind subtracts one to count the other students, so a count
         * of 5 reads as 4 more.
         */
        int getNotInstalledCount();

        /**
         * Sent unchanged as the stud_idArr form field of the remind-all request.
         */
        String getNotInstalledStudentIds();

        /**
         * Asks the host to reload the student data, after an accepted verification, after renewing
         * an expired student, or after the detail screen returns RESULT_OK.
         */
        void postInvalidateData();
    }

    /**
     * Shared with StudentsAdapter, which reads it directly; the handlers change student objects in
     * place and may remove entries, then notify the adapter.
     */
    protected List<JSMManageStudent> mData;

    /**
     * Local copy of the teacher's points; the dialogs compare it with a cost before offering an
     * action, and deductPoints lowers it after a reply.
     */
    protected int mBalancePoints;
    /**
     * Cost of accepting a verification, shown in the verify dialog and deducted after accept and
     * renew replies.
     */
    protected int mSubscriptionPoints;
    protected String mTeacherId;
    protected String mTeacherAlphaNumericId;
    protected String mStudentAlphaNumericId;
    protected ManageStudentsListener mListener;

    protected ListView listView;
    protected StudentsAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getArguments must not be null here; a missing int key reads as 0 and a missing string as
        // null, and with both point counts at 0 the verify dialog still offers Accept because 0 <
        // 0 is false.
        Bundle args = getArguments();
        mData = args.getParcelableArrayList("data");
        mTeacherId = args.getString("teacher_id");
        mTeacherAlphaNumericId = args.getString("teacherAlphaNumericId");
        mStudentAlphaNumericId = args.getString("studentAlphaNumericId");
        mBalancePoints = args.getInt("balance_points");
        mSubscriptionPoints = args.getInt("subscription_points");

        //! handle menu
        setHasOptionsMenu(true);
    }

    /**
     * Checks that the host implements the listener; the error is logged before the exception is
     * thrown.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof ManageStudentsListener) mListener = (ManageStudentsListener) context;
        else
        {
            String msg = context.toString() + " must implement ManageStudentsListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    /**
     * Older Activity overload that also casts the host; on a failed cast it throws a new
     * ClassCastException whose message names the host.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (ManageStudentsListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement ManageStudentsListener!");
        }
    }

    /**
     * Lets the owner hand in a new student list; each subclass decides how it replaces mData and
     * refreshes the adapter.
     */
    public abstract void updateData(List<JSMManageStudent> data);

    /**
     * The remind-all item is visible only when this instance is a ManageActiveStudentsFragment and
     * hidden for every other subclass; the menu must contain menu_remind_all.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.menu_remind_all);
        if (this instanceof ManageActiveStudentsFragment) item.setVisible(true);
        else item.setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Asks for confirmation first; the count in the message is read once, when the dialog is
        // built, and Remind All dismisses the dialog before sending the request.
        if (item.getItemId() == R.id.menu_remind_all)
        {
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setMessage(String.format(Locale.getDefault(),
                            "\n%d students have not installed the App.\n\nDo you wish to remind them all?",
                            mListener.getNotInstalledCount()))
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
                    })
                    .setPositiveButton("Remind All", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            RemindAllStudents();
                        }
                    })
                    .create()
                    .show();
        }

        // Always returns the superclass result, including when the remind-all item was handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The layout is not attached to the container here, because the fragment manager adds the
        // returned view itself.
        View v = inflater.inflate(R.layout.smfr_manage_students, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // ListFragment's getListView needs the inflated layout to hold a ListView with the
        // platform list id, and it throws otherwise.
        listView = getListView();
        // The adapter needs a Context for its inflater, so it is created once the activity exists;
        // it reads mData itself and copies nothing.
        mAdapter = new StudentsAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK from the detail screen triggers a reload; cancelled results and other
        // request codes go straight to the superclass.
        if (requestCode == REQUEST_CODE_STUDENT_DETAIL && resultCode == Activity.RESULT_OK)
        {
            // tell the parent activity that the data needs to be refreshed
            if (mListener != null) mListener.postInvalidateData();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop()
    {
        // Cancels the pending requests under each of the four tags this class queues with, before
        // the fragment finishes stopping.
        Extension.cancelPendingRequests(ManageStudentsFragment.request_tag_remind);
        Extension.cancelPendingRequests(ManageStudentsFragment.request_tag_remindall);
        Extension.cancelPendingRequests(ManageStudentsFragment.request_tag_renew_subscription);
        Extension.cancelPendingRequests(ManageStudentsFragment.request_tag_verification);
        super.onStop();
    }

    final void showToast(String message) {Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();}

    /**
     * Every request path calls this with true before queueing and with false in both the success
     * and the error listener, so the progress dialog lasts only while a request is in flight.
     */
    final void showBusy(boolean show)
    {
        if (show) Progressor.show(getActivity(), "", "Please wait...");
        else Progressor.dismiss();
    }

    /**
     * Opens the points purchase page in an external viewer, passing the teacher's alphanumeric id
     * as the id query parameter.
     */
    final void onClickBuyPoints()
    {
        String url = "http://www.learnpoints.example/buypoints.php?id=" + mTeacherAlphaNumericId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Unverified students, rejected ones included, get the verify dialog; verified students go to
     * the renewal confirmation.
     */
    final void onClickRenewOrVerify(JSMManageStudent student)
    {
        if (student.isVerified() == false) showVerifyDialog(student);
        else confirmSubscription(student);
    }

    /**
     * Builds one of two dialogs: a low-balance dialog that offers buying points, or a verify
     * dialog with the student's details and the Accept and Reject choices.
     */
    final void showVerifyDialog(final JSMManageStudent student)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("VERIFY");

        String msg;
        // The comparison is strict: with a balance of 40 and a cost of 50 the low-balance dialog
        // appears, while a balance of exactly 50 allows accepting.
        if (mBalancePoints < mSubscriptionPoints)
        {
            // not enough balance points to activate
            msg = "\nYou do not have enough POINTS to activate.\n";

            builder.setMessage(msg);
            builder.setTitle("Low POINTS Balance");
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
            });

            builder.setPositiveButton("Buy POINTS!", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {onClickBuyPoints();}
            });
        }
        else
        {
            msg = String.format(Locale.getDefault(),
                    "\nStudent Name: %s\nClass: %s\nSchool: %s\n\nAccepting will activate the account for one month by deducting %d POINTS.\n",
                    student.name,
                    student.class_name,
                    student.school,
                    mSubscriptionPoints);
            builder.setMessage(msg);

            builder.setCancelable(true);
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
            });

            // Reject is the neutral button and Accept the positive one; both close the dialog
            // before sending the verification request with the matching action.
            builder.setNeutralButton("Reject", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    onClickVerification(student, VERIFICATION_REJECT);
                }
            });

            builder.setPositiveButton("Accept", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    onClickVerification(student, VERIFICATION_ACCEPT);
                }
            });
        }

        builder.create().show();
    }

    /**
     * The renewal check uses the student's own user_points as the cost; with a balance of 10 and
     * user_points of 12 the low-balance dialog appears, and with 12 the renewal is offered.
     */
    final void confirmSubscription(final JSMManageStudent student)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String msg;

        if (mBalancePoints < student.user_points)
        {
            msg = "\nYou do not have enough POINTS to renew.\n";
            builder.setMessage(msg);
            builder.setTitle("Low POINTS Balance");
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
            });

            builder.setPositiveButton("Buy POINTS!", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {onClickBuyPoints();}
            });
        }
        else
        {
            // The unit word is plural only when user_points is above 1, so a cost of 1 or 0 reads
            // as POINT.
            msg = String.format(Locale.getDefault(),
                    "You have %d points.\n\nRenewing %s's subscription will deduct %d %s.\n\nContinue?",
                    mBalancePoints,
                    student.name,
                    student.user_points,
                    student.user_points > 1 ? "POINTS" : "POINT");
            builder.setMessage(msg);
            builder.setTitle("Confirmation");
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
            });

            builder.setPositiveButton("RENEW", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    renewStudentSubscription(student);
                }
            });
        }

        builder.create().show();
    }

    /**
     * Posts a renewal for one student; Volley calls getParams when it builds the request body, so
     * the teacher id is read at that moment.
     */
    final void renewStudentSubscription(final JSMManageStudent student)
    {
        // Without a connection only a toast is shown; no request is queued and the progress dialog
        // never opens.
        if (Utils.isInternetConnected(getActivity()))
        {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_renew_subsctipion,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);

                            //! handle response
                            onPostRenewSubscription(student, response);
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Renew attempt was not successful. Check internet connection and try again.");
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("teacher_id", mTeacherId);
                    // stud_id is numeric on the model and is sent as its decimal string.
                    params.put("stud_id", String.valueOf(student.stud_id));
                    params.put("renewsub", "yes");
                    Utils.dumpParams(URL_renew_subsctipion, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), req, request_tag_renew_subscription, false);
        }
        else
        {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
    }

    /**
     * Handles a renewal reply: lowers the local balance by the subscription cost, then parses the
     * reply and shows the result dialog.
     */
    final void onPostRenewSubscription(JSMManageStudent student, String json)
    {
        if (BuildConfig.DEBUG) Extension.log("onPostRenewSubscription()-response: " + json);

        deductPoints(mSubscriptionPoints);

        try
        {
            // The reply must be a JSON object with error, message and expirydate; if any key is
            // missing or the body is not JSON, the exception is only logged and no result dialog
            // appears.
            JSONObject obj = new JSONObject(json);
            boolean error = obj.getBoolean("error");
            String message = obj.getString("message");
            String new_expiry_date = obj.getString("expirydate");

            showRenewResult(student, error, message, new_expiry_date);
        }
        catch (JSONException je)
        {
            je.printStackTrace();
            Extension.log("Json Exception occurred while parsing response (in SMManageStudentsExActivity.java): " + je.getMessage());
        }
    }

    /**
     * Changes only the local balance used by the dialog checks; nothing here reaches the server.
     */
    final void deductPoints(int points) {mBalancePoints -= points;}

    /**
     * Shows the server message, titled Error on failure and untitled on success; the list update
     * below runs right away, not when the dialog is tapped.
     */
    final void showRenewResult(final JSMManageStudent student, final boolean isError, String resultMessage, final String newExpiryDate)
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(isError ? "Error" : "")
                .setMessage(resultMessage)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();

                        // A reload is requested on Ok only for a successful renewal of a student
                        // flagged as expired.
                        if (!isError && student.expired)
                        {
                            // an expired student was renewed: ask the parent activity to refresh the data
                            mListener.postInvalidateData();
                        }
                    }
                })
                .create()
                .show();

        // On success the new expiry date is stored on the shared student object, an expired
        // student is taken out of mData, and the adapter is notified to redraw.
        if (!isError)
        {
            student.expiry_date = newExpiryDate;
            if (student.expired) mData.remove(student);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts an accept or reject decision for one student; the action string becomes verify_status
     * and also selects the handler for the reply.
     */
    final void onClickVerification(final JSMManageStudent student, final String action)
    {
        if (Utils.isInternetConnected(getActivity()))
        {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_verification,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);

                            //! handle response
                            if (action.equalsIgnoreCase(VERIFICATION_ACCEPT)) onPostVerificationAccepted(student, response);
                            else onPostVerificationRejected(student, response);
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error getting students. Check internet connection and try again.");
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("teacher_id", mTeacherId);
                    params.put("stud_id", String.valueOf(student.stud_id));
                    params.put("verify_status", action);
                    params.put("tchverification", "yes");
                    Utils.dumpParams(URL_verification, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), req, request_tag_verification, false);
        }
        else
        {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
    }

    /**
     * Handles an accepted verification: lowers the local balance by the subscription cost, then
     * applies the returned expiry date.
     */
    final void onPostVerificationAccepted(JSMManageStudent student, String json)
    {
        deductPoints(mSubscriptionPoints);

        try
        {
            JSONObject response = new JSONObject(json);
            // getString throws when the key is missing, which is caught below, and the student is
            // updated only when the date is non-empty.
            String expirydate = response.getString("expirydate");

            if (expirydate != null && expirydate.length() > 0)
            {
                // These flags make populateData draw the row with the accept style and the renew
                // label.
                student.expiry_date = expirydate;
                student.verified = true;
                student.expired = false;
                student.isRejected = false;

                //! update the data source
                mAdapter.notifyDataSetInvalidated();

                // The host reloads after the adapter is invalidated, so the change shows both in
                // this list and in the host's data.
                mListener.postInvalidateData();
            }
        }
        catch (JSONException jex)
        {
            Extension.log("JSONException occurred in 'onPostVerificationAccepted()': " + jex.getMessage());
        }
    }

    /**
     * The reply body is not read; the flags alone make populateData show the verify style with the
     * rejected title.
     */
    final void onPostVerificationRejected(JSMManageStudent student, String s)
    {
        student.isRejected = true;
        student.verified = false;
        mAdapter.notifyDataSetInvalidated();
    }

    /**
     * The dialog offers a single reminder on the negative button and a reminder to everyone on the
     * positive one; with a not-installed count of 5 the text reads 4 more students and Remind All
     * 5 Students.
     */
    final void onClickRemind(final JSMManageStudent student)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(String.format(Locale.getDefault(),
                        "\nRemind %s to install the App.\n\n(%d more students have not installed the App)\n",
                        student.name,
                        mListener.getNotInstalledCount() - 1))
                .setCancelable(true)
                .setNegativeButton("Remind This Student", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        RemindStudent(student);
                    }
                })
                .setPositiveButton(String.format(Locale.getDefault(), "Remind All %d Students", mListener.getNotInstalledCount()), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        RemindAllStudents();
                    }
                });
        builder.create().show();
    }

    /**
     * Posts a reminder for one student; the outcome is handled as in RemindAllStudents.
     */
    final void RemindStudent(final JSMManageStudent student)
    {
        if (Utils.isInternetConnected(getActivity()))
        {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_remind,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);

                            //! handle response
                            onRemindFinished(response);
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error sending remind request. Check internet connection and try again.");
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("teacher_id", mTeacherId);
                    params.put("stud_id", String.valueOf(student.stud_id));
                    params.put("remind", "yes");
                    Utils.dumpParams(URL_remind, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), req, request_tag_remind, false);
        }
        else
        {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
    }

    /**
     * The reply body is ignored, so any successful HTTP response shows the same confirmation.
     */
    final void onRemindFinished(String s)
    {
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setMessage("Reminder has been sent sucessfully!")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
                })
                .create()
                .show();
    }

    /**
     * The not-installed ids are read from the host before the connection check, once per call, and
     * captured for getParams.
     */
    final void RemindAllStudents()
    {
        final String not_installed_ids = mListener.getNotInstalledStudentIds();

        if (Utils.isInternetConnected(getActivity()))
        {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_remind_all,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);

                            //! handle response
                            onRemindFinished(response);
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error sending remind request. Check internet connection and try again.");
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("teacher_id", mTeacherId);
                    params.put("stud_idArr", not_installed_ids);
                    params.put("remindall", "yes");
                    Utils.dumpParams(URL_remind_all, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), req, request_tag_remindall, false);
        }
        else
        {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
    }

    /**
     * Caches the row's child views and is stored in the row's tag, so that recycled rows skip
     * findViewById.
     */
    class ViewHolder
    {
        public TextView textName;
        public TextView textClassName;
        public Button btnRenew;
        public RelativeLayout remindLayout;
        public Button btnRemind;

        public ViewHolder(View parent)
        {
            textName = (TextView) parent.findViewById(R.id.textName);
            textClassName = (TextView) parent.findViewById(R.id.textClassName);
            btnRenew = (Button) parent.findViewById(R.id.btnRenew);
            remindLayout = (RelativeLayout) parent.findViewById(R.id.remindLayout);
            btnRemind = (Button) parent.findViewById(R.id.btnRemind);
        }

        /**
         * Fills one row from a student: the expiry note, which buttons are visible, the button
         * style and label, and the click targets for the detail screen.
         */
        public void populateData(JSMManageStudent stud)
        {
            textName.setText(stud.name);

            String cls;

            if (stud.expired)
            {
                cls = String.format(Locale.getDefault(), "Class - %s\n(Expired on %s)", stud.class_name, stud.expiry_date);
                Spannable spannable = new SpannableString(cls);
                // Colours the text from the first opening parenthesis through the first closing
                // one red, so the expiry note stands out.
                spannable.setSpan(new ForegroundColorSpan(Color.RED), cls.indexOf("("), cls.indexOf(")") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textClassName.setText(spannable);
            }
            else
            {
                cls = String.format(Locale.getDefault(), "Class - %s\n(Valid upto %s)", stud.class_name, stud.expiry_date);
                textClassName.setText(cls);
            }

            // Installed students get the renew or verify button, and students who have not
            // installed get the remind area instead, never both.
            remindLayout.setVisibility(stud.install_status ? View.GONE : View.VISIBLE);
            btnRenew.setVisibility(stud.install_status ? View.VISIBLE : View.GONE);

            // Each button carries its current student as a tag, so the listeners read the student
            // from the view rather than from a captured position, which stays correct for recycled
            // rows.
            btnRemind.setTag(stud);
            btnRenew.setTag(stud);

            if (stud.isVerified() == false)
            {
                btnRenew.setBackgroundResource(R.drawable.button_verify);
                if (stud.isRejected) btnRenew.setText(getResources().getString(R.string.btn_title_rejected));
                else btnRenew.setText(getResources().getString(R.string.btn_title_verify));
            }
            else
            {
                btnRenew.setBackgroundResource(R.drawable.button_accept);
                btnRenew.setText(getResources().getString(R.string.label_renew));
            }

            textName.setClickable(true);
            textClassName.setClickable(true);
            textName.setTag(stud);
            textClassName.setTag(stud);
            textName.setOnClickListener(clickListener);
            textClassName.setOnClickListener(clickListener);
        }

        /**
         * One listener per holder, shared by the name and class texts; it opens the detail screen
         * for the tagged student, and the result returns through onActivityResult.
         */
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                JSMManageStudent student = (JSMManageStudent) v.getTag();

                Intent intent = new Intent(getActivity(), SMStudentDetailsActivity.class);
                intent.putExtra("student", student);

                ManageStudentsFragment.this.startActivityForResult(intent, REQUEST_CODE_STUDENT_DETAIL);
            }
        };
    }

    /**
     * Adapter over mData; it has no list of its own, so changes to mData show only after a notify
     * call.
     */
    class StudentsAdapter extends BaseAdapter
    {
        LayoutInflater inflater;

        public StudentsAdapter(Context context) {inflater = LayoutInflater.from(context);}

        @Override
        public int getCount()
        {
            // A null list gives zero rows instead of failing.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return mData.get(position);
        }

        /**
         * The position is used as the row id, so ids are not stable across list changes.
         */
        @Override
        public long getItemId(int position) {return position;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            ViewHolder holder;

            // A new row is inflated and its holder stored only when no recycled view is offered;
            // otherwise the stored holder is reused.
            if (v == null)
            {
                v = inflater.inflate(R.layout.smli_manage_student_ex1, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) v.getTag();
            }

            JSMManageStudent stud = (JSMManageStudent) getItem(position);
            holder.populateData(stud);

            // The listeners are set again on each bind and read the button's tag, which
            // populateData has just pointed at this row's student.
            holder.btnRenew.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    JSMManageStudent stud = (JSMManageStudent) v.getTag();
                    onClickRenewOrVerify(stud);
                }
            });

            holder.btnRemind.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    JSMManageStudent stud = (JSMManageStudent) v.getTag();
                    onClickRemind(stud);
                }
            });

            return v;
        }
    }
}
