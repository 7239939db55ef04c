/*
 * Lists the students of one class and lets a teacher verify, renew or remind each one, with three
 * radio buttons choosing which subset is shown. onCreate reads the class data, teacher ids, point
 * balance and subscription cost from the arguments bundle, and onActivityCreated builds the
 * adapter over the filtered list. Row buttons open dialogs that, once confirmed, post tagged
 * Volley requests; onStop cancels those tags. The response handlers update the student objects,
 * the local point balance and the adapter. The host activity must implement
 * ManageStudentsListener: it is asked to reload the class and supplies the not-installed students
 * for reminders.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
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
import com.velritix.ane.AirTWShare.Models.JSMManageClass;
import com.velritix.ane.AirTWShare.Models.JSMManageStudent;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageStudentsExFragment extends ListFragment
{
    //region Private Static Constants

    private static final int REQUEST_CODE_STUDENT_DETAIL  = 55445;

    private static final String TAG_ALL                = "tab_all_students";
    private static final String TAG_ACTIVE             = "tab_active_students";
    private static final String TAG_UNVERIFIED         = "tab_unverified_students";
    private static final String TAG_EXPIRED            = "tab_expired_students";
    private static final String TAG_DISABLED           = "tab_disabled_students";

    /**
     * Endpoints for the four POST actions. Each has a matching request tag below, so onStop can
     * cancel whatever is still pending.
     */
    private static final String URL_remind_all             = "https://www.learning-portal.example/portal/appinstall_reminder_all.php";
    private static final String URL_remind             = "https://www.learning-portal.example/portal/appinstall_reminder.php";
    private static final String URL_renew_subsctipion  = "https://www.learning-portal.example/portal/renew_studentsubscription.php";
    private static final String URL_verification       = "https://www.learning-portal.example/portal/teacher_verification.php";

    /**
     * Tags passed to Extension.addToRequestQueue with each request and to
     * Extension.cancelPendingRequests in onStop, one tag per endpoint.
     */
    private static final String request_tag_remindall   = "tag_request_remindall";
    private static final String request_tag_remind          = "tag_request_remind";
    private static final String request_tag_renew_subscription = "tag_request_renew_subs";
    private static final String request_tag_verification        = "tag_request_verification";
    /**
     * Sent as verify_status. onClickVerification also compares the action against
     * VERIFICATION_ACCEPT, ignoring case, to choose which response handler runs.
     */
    private static final String VERIFICATION_ACCEPT = "accepted";
    private static final String VERIFICATION_REJECT = "rejected";

    //endregion

    //region Public Static Constants

    public static final int FILTER_ACTIVE = 0;
    public static final int FILTER_EXPIRED = 1;
    public static final int FILTER_DISABLED = 2;

    //endregion

    //region Protected Member Variables

    protected ListView listView;

    /**
     * The adapter reads filtered_data, not mData, so filterData must run before it is notified
     * whenever the students or the filter change.
     */
    protected StudentsAdapter mAdapter;
    /**
     * Whole class including every student; replaced wholesale by updateData and read by
     * filterData.
     */
    protected JSMManageClass mData;
    protected List<JSMManageStudent> filtered_data;
    protected ManageStudentsListener mListener;

    protected String mTeacherId;
    protected String mTeacherAlphaNumericId;
    protected String mStudentAlphaNumericId;
    /**
     * In this class the balance is set only from the arguments and lowered by deductPoints after a
     * successful renewal or acceptance; both confirmation dialogs compare against it.
     */
    protected int mBalancePoints;
    protected int mSubscriptionPoints;

    protected int filter = FILTER_ACTIVE;

    //endregion

    //region Lifecycle Methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        Extension.log("ManageStudentsExFragment.onCreate ()");

        super.onCreate(savedInstanceState);

        // getArguments must be non-null here, so the fragment has to be created with an arguments
        // bundle; missing int keys read as 0 from the Bundle.
        Bundle args = getArguments();
        mData = (JSMManageClass)args.getParcelable("data");
        mTeacherId = args.getString("teacher_id");
        mTeacherAlphaNumericId = args.getString("teacherAlphaNumericId");
        mStudentAlphaNumericId = args.getString("studentAlphaNumericId");
        mBalancePoints = args.getInt("balance_points");
        mSubscriptionPoints = args.getInt("subscription_points");
    }

    /**
     * Builds a new filtered_data list on each call from mData.students. Only one branch can match
     * for a given filter value, so each student is added at most once. Example: A expired, B
     * disabled, C neither gives [C] for ACTIVE, [A] for EXPIRED and [B] for DISABLED. A student
     * both expired and disabled appears under both EXPIRED and DISABLED.
     */
    protected void filterData()
    {
        Extension.log("fileterData()");

        filtered_data = new ArrayList<>();
        for(int i=0; i < mData.students.size(); i++)
        {
            JSMManageStudent stud = mData.students.get(i);
            if (filter == FILTER_ACTIVE && !stud.expired && !stud.disabled) // unverified ones too, with their VERIFY button
                filtered_data.add(stud);
            if (filter == FILTER_EXPIRED && stud.expired)
                filtered_data.add(stud);
            if (filter == FILTER_DISABLED && stud.disabled)
                filtered_data.add(stud);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        Extension.log("onAttach(Context context)");

        super.onAttach(context);

        // Both onAttach overrides make the same check and assignment. Attaching to a host that is
        // not a ManageStudentsListener fails immediately, so the later calls through mListener can
        // assume it is set.
        if (context instanceof ManageStudentsListener)
            mListener = (ManageStudentsListener)context;
        else
        {
            String msg = context.toString() + " must implement ManageStudentsListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        Extension.log("onAttach (Activity activity)");

        super.onAttach(activity);

        try
        {
            mListener = (ManageStudentsListener)activity;
        }
        catch (ClassCastException cce)
        {
            throw new ClassCastException(activity.toString() + " must implement ManageStudentsListener!");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Extension.log("onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view itself.
        // getListView in onActivityCreated needs this layout to contain a ListView with the id
        // android:id/list.
        View v = inflater.inflate( R.layout.smfr_manage_students_ex1, container, false);
        RadioButton rbActive = (RadioButton)v.findViewById(R.id.rbActive);
        rbActive.setOnClickListener(radioButtonClickListener);

        RadioButton rbExpired = (RadioButton)v.findViewById(R.id.rbExpired);
        rbExpired.setOnClickListener(radioButtonClickListener);

        RadioButton rbDisabled = (RadioButton)v.findViewById(R.id.rbDisabled);
        rbDisabled.setOnClickListener(radioButtonClickListener);

        return v;
    }

    /**
     * Only a button that ends up checked changes the filter. Tapping the already selected button
     * re-applies the same filter, and unknown ids are ignored.
     */
    public void onRadioButtonClicked(View view)
    {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        int id = view.getId();
        if (id == R.id.rbActive)
        {
            if (checked)
                setFilter (FILTER_ACTIVE);
        }
        else if (id == R.id.rbExpired)
        {
            if (checked)
                setFilter (FILTER_EXPIRED);
        }
        else if (id == R.id.rbDisabled)
        {
            if (checked)
                setFilter (FILTER_DISABLED);
        }
    }

    /**
     * Shared by the three radio buttons. As a field initializer it already exists when
     * onCreateView attaches it.
     */
    View.OnClickListener radioButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onRadioButtonClicked(v);
        }
    };

    /**
     * Inflates the tab layout without a parent, so the root's layout params are not applied, and
     * puts the title into its TextView.
     */
    private View getTabIndicator(Context context, String title)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_manage_students, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    /**
     * Same as the String overload, but the title is a string resource id that
     * TextView.setText(int) resolves.
     */
    private View getTabIndicator(Context context, int title)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_manage_students, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        Extension.log("onActivityCreated ()");

        super.onActivityCreated(savedInstanceState);

        // getListView only works once the view exists, which is why this setup runs here and not
        // in onCreate.
        listView = getListView();

        // The adapter is created before filterData and the list is filtered before setListAdapter,
        // so the first getCount already sees the filtered students.
        mAdapter = new StudentsAdapter(getActivity());
        filterData();
        setListAdapter(mAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Extension.log("onActivityResult ()");

        // A successful return from the detail screen asks the host to reload this class by id.
        // Every other result goes to the default handling.
        if (requestCode == REQUEST_CODE_STUDENT_DETAIL && resultCode == android.app.Activity.RESULT_OK && mListener != null)
            mListener.postInvalidateData(this, mData.class_id);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop()
    {
        Extension.log("onStop ()");

        // Cancelling all four tags keeps response callbacks, which show dialogs and toasts through
        // getActivity(), from running after the fragment stops.
        Extension.cancelPendingRequests (request_tag_remind);
        Extension.cancelPendingRequests (request_tag_remindall);
        Extension.cancelPendingRequests (request_tag_renew_subscription);
        Extension.cancelPendingRequests (request_tag_verification);
        super.onStop();
    }

    final void showToast(String msg)
    {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every request path calls showBusy(true) before queueing, and showBusy(false) in both its
     * success and its error listener.
     */
    final void showBusy(boolean flag)
    {
        if (flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    //endregion

    //region Protected Helper Methods

    public void setFilter(int filterIndex)
    {
        // Needs mAdapter, so it may only be called after onActivityCreated has run; it rebuilds
        // the list for the new filter and then refreshes the rows.
        Extension.log("setFilter ("+filterIndex+")");

        this.filter = filterIndex;
        filterData();
        mAdapter.notifyDataSetChanged();
    }

    final void onClickBuyPoints()
    {
        // Opens the points purchase page for this teacher's alphanumeric id in whichever app
        // handles ACTION_VIEW. startActivity throws ActivityNotFoundException if no app can handle
        // the intent.
        String url = "http://www.learning-portal.example/buypoints.php?id=" + mTeacherAlphaNumericId;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    final void onClickRenewOrVerify(final JSMManageStudent student)
    {
        Extension.log("onClickRenewOrVerify ()");

        // Students for which isVerified() is false, whose rows read VERIFY or Rejected, go to the
        // accept/reject dialog; verified students go to the renewal confirmation.
        if (!student.isVerified())
            showVerifyDialog(student);
        else
            confirmSubscription(student);
    }

    final void showVerifyDialog(final JSMManageStudent student)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("VERIFY");

        // Verification costs mSubscriptionPoints, and an equal balance is enough. Example: with a
        // cost of 10, a balance of 10 shows Accept/Reject and a balance of 9 shows the low-balance
        // dialog.
        if (mBalancePoints < mSubscriptionPoints)
        {
            // Not enough points to activate
            final String msg = "\nYou do not have enough POINTS to activate.\n";
            builder.setMessage(msg);
            // Replaces the VERIFY title set above for the low-balance case.
            builder.setTitle("Low POINTS Balance");
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
            });
            builder.setPositiveButton("Buy POINTS!", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    onClickBuyPoints();
                }
            });
        }
        else
        {
            String msg = String.format(Locale.getDefault(),
               "\nStudent Name: %s\nClass: %s\nSchool: %s\n\nAccepting will activate the account for one month by deducting %d POINTS.\n",
               student.name, student.class_name, student.school, mSubscriptionPoints);

            builder.setMessage(msg);
            builder.setCancelable(true);
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            // Reject and Accept each close the dialog first and then post the decision. Close only
            // dismisses it, and nothing is sent.
            builder.setNeutralButton("Reject", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    onClickVerification(student, VERIFICATION_REJECT);
                }
            });
            builder.setPositiveButton("Accept", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    onClickVerification(student, VERIFICATION_ACCEPT);
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    final void confirmSubscription(final JSMManageStudent student)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Renewal compares the balance with this student's own user_points, not
        // mSubscriptionPoints. Example: a balance of 5 against user_points of 8 shows the
        // low-balance dialog.
        if (mBalancePoints < student.user_points)
        {
            // Check if we have enough points to renew
            final String msg = "\nYou do not have enough POINTS to renew.\n";
            builder.setMessage(msg);
            builder.setTitle("Low POINTS Balance");
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton("Buy POINTS!", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    onClickBuyPoints();
                }
            });
        }
        else
        {
            // Confirm subscription renewal
            final String msg = String.format(Locale.getDefault(),
               "You have %d points.\n\nRenewing %s's subscription will deduct %d %s.\n\nContinue?",
               mBalancePoints, student.name, student.user_points, (student.user_points > 1 ? "POINTS":"POINT"));
            // The unit reads POINTS only when user_points is above 1, so 1, and also 0, read
            // POINT.
            builder.setMessage(msg);
            builder.setTitle("Confirmation");
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton("RENEW", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    renewStudentSubscription(student);
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    final void renewStudentSubscription(final JSMManageStudent student)
    {
        // When offline only a toast is shown: no busy indicator, no request.
        if(!Utils.isInternetConnected(getActivity()))
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        else
        {
            showBusy(true);

            StringRequest request = new StringRequest(Request.Method.POST, URL_renew_subsctipion,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    showBusy(false);

                    Extension.log("SUCCESS.RESPONSE: " + response);

                    // All state changes wait for onPostRenewSubscription. A network error only
                    // shows a toast, leaving the balance and the student untouched.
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
                // Volley calls getParams when it builds the POST body, so the values are read at
                // send time; stud_id is sent as its decimal string.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("teacher_id", mTeacherId);
                    params.put("stud_id", String.valueOf(student.stud_id));
                    params.put("renewsub", "yes");

                    Utils.dumpParams(URL_renew_subsctipion, params);

                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), request, request_tag_renew_subscription, false);
        }
    }

    /**
     * Needs error, message and expirydate in the response. Any missing key throws JSONException,
     * which shows a toast and deducts nothing. Example: a balance of 20, a user_points of 8 and
     * error false leave a balance of 12 before the result dialog appears.
     */
    final void onPostRenewSubscription(JSMManageStudent student, final String json)
    {
        if (BuildConfig.DEBUG)
            Extension.log("onPostRenewSubscription()-response: " + json);

        try
        {
            JSONObject obj = new JSONObject(json);
            boolean error = obj.getBoolean("error");
            String message = obj.getString("message");
            String new_expiry_date = obj.getString("expirydate");
            // Deduct the renewal cost the confirmation showed, once the server has renewed
            if (!error)
                deductPoints(student.user_points);
            showRenewResult(student, error, message, new_expiry_date);
        }
        catch (JSONException je)
        {
            je.printStackTrace();
            Extension.log("Json Exception occurred while parsing response (in SMManageStudentsExActivity.java): " + je.getMessage());
            showToast("Could not read the renewal response. Please refresh and check the student's status.");
        }
    }

    /**
     * Changes only this fragment's field, which the verify and renew dialogs check on their next
     * use.
     */
    final void deductPoints(int points)
    {
        mBalancePoints -= points;
    }

    /**
     * Shows the server's message, titled Error on failure and with an empty title on success. The
     * student update below runs as soon as the dialog is shown, without waiting for Ok.
     */
    final void showRenewResult(final JSMManageStudent student, final boolean isError, final String msg,final String newExpiryDate)
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(isError?"Error":"")
                .setMessage(msg)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();

                        // On Ok, only a successful renewal of a student still flagged expired asks
                        // the host to reload the class.
                        if (!isError && student.expired)
                            mListener.postInvalidateData(ManageStudentsExFragment.this, mData.class_id);
                    }
                })
                .create().show();

        if (!isError)
        {
            student.expiry_date = newExpiryDate;
            // A successful renewal of a student flagged expired removes that student from the
            // class list; either way the adapter is notified.
            if (student.expired)
                mData.students.remove(student);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the teacher's accept or reject decision for the student to the server
     */
    final void onClickVerification(final JSMManageStudent student, final String action)
    {
        if(!Utils.isInternetConnected(getActivity()))
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        else
        {
            showBusy(true);

            StringRequest request = new StringRequest(Request.Method.POST, URL_verification,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    showBusy(false);

                    Extension.log("SUCCESS.RESPONSE: " + response);

                    // Any action other than VERIFICATION_ACCEPT, compared ignoring case, is
                    // handled as a rejection.
                    if (action.equalsIgnoreCase(VERIFICATION_ACCEPT))
                        onPostVerificationAccepted(student, response);
                    else
                        onPostVerificationRejected(student, response);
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
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("teacher_id", mTeacherId);
                    params.put("stud_id", String.valueOf(student.stud_id));
                    params.put("verify_status", action);
                    // verify_status carries the decision string; the other fields name the teacher
                    // and the student.
                    params.put("tchverification", "yes");

                    Utils.dumpParams(URL_verification, params);

                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), request, request_tag_verification, false);
        }
    }

    /**
     * Success is judged by a non-empty expirydate, not by an error flag. Then the subscription
     * cost is deducted (example: 30 minus 10 leaves 20), the student is marked verified, unexpired
     * and not rejected, and the host reloads the class. An empty expirydate changes nothing and
     * shows nothing.
     */
    final void onPostVerificationAccepted(final JSMManageStudent student, final String json)
    {
        // Extract the expiryDate
        String expirydate;
        try
        {
            JSONObject obj = new JSONObject(json);
            expirydate = obj.getString("expirydate");
            if (expirydate != null && expirydate.length() > 0)
            {
                deductPoints(mSubscriptionPoints);
                student.expiry_date = expirydate;
                student.verified = true;
                student.expired = false;
                student.isRejected = false;
                mAdapter.notifyDataSetInvalidated();
                // Notify the Activity
                mListener.postInvalidateData(this, mData.class_id);
            }
        }
        catch (JSONException jex)
        {
            Extension.log("JSONException occurred in 'onPostVerificationAccepted()': " + jex.getMessage());
            // A missing expirydate key lands here, so no points are deducted and the student keeps
            // their state.
            showToast("Could not read the verification response. Please refresh and check the student's status.");
        }
    }

    /**
     * Only an error flag of true in the response stops the update, showing the server message or a
     * default text. A body that cannot be parsed is logged and the student is still marked
     * rejected and unverified, so the row switches to the Rejected title.
     */
    final void onPostVerificationRejected(final JSMManageStudent student, final String json)
    {
        try
        {
            JSONObject obj = new JSONObject(json);
            if (obj.optBoolean("error", false))
            {
                showToast(obj.optString("message", "Reject attempt was not successful. Please try again."));
                return;
            }
        }
        catch (JSONException jex)
        {
            Extension.log("JSONException occurred in 'onPostVerificationRejected()': " + jex.getMessage());
        }
        student.isRejected = true;
        student.verified = false;
        mAdapter.notifyDataSetInvalidated();
    }

    final void onClickRemind(final JSMManageStudent student)
    {
        // The host's count is shown minus one as the number of other students. Example: a count of
        // 5 gives "4 more students" and a "Remind All 5 Students" button.
        int remindUnInstalledCount = mListener.getNotInstalledCount();

        new AlertDialog.Builder(getActivity())
                .setMessage(String.format(Locale.getDefault(),"\nRemind %s to install the App.\n\n(%d more students have not installed the App)\n", student.name, (remindUnInstalledCount-1)))
                .setCancelable(true)
                .setNegativeButton("Remind This Student", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        RemindStudent(student);
                    }
                })
                .setPositiveButton(String.format(Locale.getDefault(), "Remind All %d Students",remindUnInstalledCount), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        RemindAllStudents();
                    }
                })
                .create().show();
    }

    final void RemindStudent(final JSMManageStudent student)
    {
        if(!Utils.isInternetConnected(getActivity()))
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        else
        {
            showBusy(true);

            // Posts a reminder for one student id; the shared onRemindFinished handles the
            // response.
            StringRequest request = new StringRequest(Request.Method.POST, URL_remind,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    showBusy(false);

                    Extension.log("SUCCESS.RESPONSE: " + response);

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
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("teacher_id", mTeacherId);
                    params.put("stud_id", String.valueOf(student.stud_id));
                    params.put("remind", "yes");

                    Utils.dumpParams(URL_remind, params);

                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), request, request_tag_remind, false);
        }
    }

    /**
     * The response body is not inspected; any response that reaches a success listener shows this
     * same confirmation.
     */
    final void onRemindFinished(final String json)
    {
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setMessage("Reminder has been sent sucessfully!")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    final void RemindAllStudents()
    {
        // The host supplies the ids as one string, sent as stud_idArr, and they are fetched before
        // the connectivity check.
        String not_installed_ids = mListener.getNotInstalledStudentIds();

        if(!Utils.isInternetConnected(getActivity()))
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        else
        {
            showBusy(true);

            StringRequest request = new StringRequest(Request.Method.POST, URL_remind_all,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    showBusy(false);

                    Extension.log("SUCCESS.RESPONSE: " + response);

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
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("teacher_id", mTeacherId);
                    params.put("stud_idArr", not_installed_ids);
                    params.put("remindall", "yes");

                    Utils.dumpParams(URL_remind_all, params);

                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), request, request_tag_remindall, false);
        }
    }

    /**
     * Called with fresh class data. It keeps the current filter, rebuilds the visible list, and
     * needs mAdapter, so it must come after onActivityCreated.
     */
    public void updateData(JSMManageClass newData)
    {
        Extension.log("updateData (newData)");

        mData = newData;
        filterData();
        mAdapter.notifyDataSetInvalidated();
    }

    //endregion

    //region StudentsAdapter class

    class StudentsAdapter extends BaseAdapter
    {
        LayoutInflater inflater;

        public StudentsAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return filtered_data != null ? filtered_data.size(): 0;
        }

        @Override
        public Object getItem(int position) {
            return filtered_data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Row views are recycled with their ViewHolder stored in the tag. populateData
            // therefore resets text, visibility and background on every bind.
            if (v == null)
            {
                // PARAMS
                // View resource
                // ViewGroup root
                // boolean attachToRoot
                v = inflater.inflate(R.layout.smli_manage_student_ex1, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else
                holder = (ViewHolder)v.getTag();

            JSMManageStudent stud = (JSMManageStudent)getItem(position);
            holder.populateData(stud);

            // The listeners read the student from the button's tag, which populateData sets on
            // each bind, so a recycled row acts on the student it now shows.
            holder.btnRenew.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    JSMManageStudent stud = (JSMManageStudent)v.getTag();
                    onClickRenewOrVerify(stud);
                }
            });

            holder.btnRemind.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    JSMManageStudent stud = (JSMManageStudent)v.getTag();
                    onClickRemind(stud);
                }
            });

            return v;
        }
    }

    //endregion

    //region ViewHolder class

    class ViewHolder
    {
        /**
         * One listener per holder, shared by the name and class texts. Disabled students ignore
         * the tap; others open the detail screen with REQUEST_CODE_STUDENT_DETAIL, started from
         * the host activity.
         */
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                JSMManageStudent student = (JSMManageStudent)v.getTag();
                if (!student.disabled)
                {
                    Intent intent = new Intent(getActivity(), SMStudentDetailsActivity.class);
                    intent.putExtra("student", student);
                    getActivity().startActivityForResult(intent, REQUEST_CODE_STUDENT_DETAIL);
                }
            }
        };

        public TextView textName;
        public TextView textClassName;
        public Button btnRenew;
        public RelativeLayout remindLayout;
        public Button btnRemind;

        public ViewHolder(View parent)
        {
            textName = (TextView)parent.findViewById(R.id.textName);
            textClassName = (TextView)parent.findViewById(R.id.textClassName);
            btnRenew = (Button)parent.findViewById(R.id.btnRenew);
            remindLayout = (RelativeLayout)parent.findViewById(R.id.remindLayout);
            btnRemind = (Button)parent.findViewById(R.id.btnRemind);
        }

        public void populateData(JSMManageStudent stud)
        {
            textName.setText(stud.name);

            // The red span runs from the first "(" through the next ")". Example: class 7A gives
            // "Class - 7A\n(Expired on …)" with the bracketed part in red; a class name holding
            // parentheses would move the span onto it.
            if (stud.expired)
            {
                // Highlight the expiry part in red
                String cls = String.format(Locale.getDefault(),"Class - %s\n(Expired on %s)", stud.class_name, stud.expiry_date);
                Spannable spannable = new SpannableString(cls);
                spannable.setSpan(new ForegroundColorSpan(0XFFFF0000), cls.indexOf("("), cls.indexOf(")")+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textClassName.setText(spannable);
            }
            else
            {
                String cls = String.format(Locale.getDefault(),"Class - %s\n(Valid upto %s)", stud.class_name, stud.expiry_date);
                textClassName.setText(cls);
            }

            // Students with the app installed get the renew/verify button and no reminder;
            // students without it get only the reminder, so they cannot be verified or renewed
            // from this row.
            remindLayout.setVisibility(stud.install_status ? View.GONE : View.VISIBLE);
            btnRenew.setVisibility(stud.install_status ? View.VISIBLE : View.GONE);

            btnRemind.setTag(stud);
            btnRenew.setTag(stud);

            if (!stud.isVerified())
            {
                // Set button title to 'VERIFY' or 'Rejected'
                btnRenew.setBackgroundResource(R.drawable.button_verify);
                if (stud.isRejected)
                    btnRenew.setText(getResources().getString(R.string.btn_title_rejected));
                else
                    btnRenew.setText(getResources().getString(R.string.btn_title_verify));
            }
            else
            {
                // Set button title to 'RENEW'
                btnRenew.setBackgroundResource(R.drawable.button_accept);
                btnRenew.setText(getResources().getString(R.string.label_renew));
            }

            // The text views carry the student in their tag for clickListener to read.
            textName.setClickable(true);
            textClassName.setClickable(true);
            textName.setTag(stud);
            textClassName.setTag(stud);
            textName.setOnClickListener(clickListener);
            textClassName.setOnClickListener(clickListener);
        }
    }

    //endregion

    //region ManageStudentsListener callback interface

    public interface ManageStudentsListener
    {
        /**
         * The fragment passes itself and the class id when the host should reload the class. The
         * other two methods supply the stud_idArr value and the count shown in the reminder
         * dialog.
         */
        void postInvalidateData(ManageStudentsExFragment sender, int classid);
        String getNotInstalledStudentIds();
        int getNotInstalledCount();
    }
    //endregion
}
