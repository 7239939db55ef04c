/*
 * Shows a teacher's points balance plus purchase and usage history in two tabs. fetchPointsHistory
 * posts the teacher id with Volley, and dataLoaded parses the JSON reply into the balance and two
 * lists, pushes the purchase list into the purchased tab and redraws the balance. The tab
 * fragments also pull the lists through PointsHistoryListener when they resume, where a null list
 * means no reply has been parsed yet. mFetchPending ties the request to the lifecycle: onStop
 * cancels the tagged request, and onStart issues it again if it had not finished.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JTeacherPointsPurchased;
import com.velritix.ane.AirTWShare.Models.JTeacherPointsUsed;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.PointsHistoryListener;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMPointsHistoryActivity extends FragmentActivity
        implements PointsHistoryListener {
    /**
     * Sent as the teacher_id POST parameter in getParams.
     */
    String mTeacherId;
    /**
     * Appended to the buy-points page URL in onClickBuyPoints.
     */
    String mAlphanumericTeacherId;
    /**
     * Stays null until dataLoaded runs; a null list tells the fragments that no reply has been
     * parsed.
     */
    List<JTeacherPointsPurchased> mPointsPurchased;
    List<JTeacherPointsUsed> mPointsUsed;
    /**
     * -1 until a reply is parsed; updatePointsBalance shows it only after parsing.
     */
    int mBalancePoints;
    /**
     * True from queueing a request until its response or error arrives. It also stays true when
     * onStop cancels the request, which makes onStart fetch again.
     */
    boolean mFetchPending;

    private FragmentTabHost mTabhost;
    private static final String TAG_PURCHASED = "tab_purchased";
    private static final String TAG_USED = "tab_used";
    /**
     * Preference key for the first-visit check, also used as the help dialog's tag.
     */
    private static final String key = "teacher_panel_more_points_details";
    private static final String msg = "\nHere you can see how you have used points to renew students.\n";

    public static final String URL_getpointshistory = "https://www.tutor-portal.example/app/gettutorpointsdetails.php";
    /**
     * Attached to every history request so that onStop can cancel it.
     */
    public static final String request_tag = "tag_request_getpointshistory";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_points_history);

        mTeacherId = getIntent().getStringExtra("teacher_id");
        mAlphanumericTeacherId = getIntent().getStringExtra("alphanumeric_teacher_id");

        // prepare tab spec
        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab, because tabs need the fragment manager and container it
        // records.
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Both fragments get null arguments; their data comes from this activity through
        // PointsHistoryListener or setData.
        mTabhost.addTab(mTabhost.newTabSpec(TAG_PURCHASED).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_points_purchased)),
                SMPointsPurchasedFragment.class, null);
        mTabhost.addTab(mTabhost.newTabSpec(TAG_USED).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_points_used)),
                SMPointsUsedFragment.class, null);

        Button btnBuyPoints = (Button) findViewById(R.id.btnBuyPoints);
        btnBuyPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClickBuyPoints();
            }
        });

        // Reset on each creation so the fragments see the not-loaded state until a reply is
        // parsed.
        mPointsPurchased = null;
        mPointsUsed = null;
        mBalancePoints = -1;
    }


    /**
     * Builds a tab's label view from a layout and fills its text view with the string resource
     * given as title.
     */
    private View getTabIndicator(Context context, int title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_points_history, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Only true when onStop cancelled an unfinished request. Clearing it first lets
        // fetchPointsHistory set it again for the new request.
        if (mFetchPending) {
            mFetchPending = false;
            fetchPointsHistory();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once per activity creation, not on every return to the foreground. Later fetches
        // come through refreshData, or onStart when a pending request was cancelled in onStop.
        fetchPointsHistory();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // show the help popup on the first visit
        if (Utils.isFirstTime(this, key)) {
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }
    }

    @Override
    protected void onStop() {
        // A cancelled Volley request delivers no callback, so mFetchPending stays true for
        // onStart.
        Extension.cancelPendingRequests(request_tag);
        // The progress dialog is open only while a request is pending, so it is closed only in
        // that case.
        if (mFetchPending)
            Progressor.dismiss(this);
        super.onStop();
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



    /**
     * Opens the purchase page in whatever app handles the view intent. The history is not
     * refetched on return unless a request was pending.
     */
    final void onClickBuyPoints() {
        String url = "https://www.tutor-portal.example/buypoints.php?id=" + mAlphanumericTeacherId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    final void updatePointsBalance() {
        TextView balance = (TextView) findViewById(R.id.tvPointsBalance);
        // For example, a balance of 120 displays as "120 Points".
        balance.setText(String.valueOf(mBalancePoints) + " Points");
    }

    /**
     * Replaces both lists before parsing. After a JSONException they are therefore non-null but
     * may be partly filled, and the fragments no longer see the not-loaded state. Array entries
     * for which parseJsonObject returns null are skipped. Only the purchased tab is updated
     * directly; the used tab reads mPointsUsed on its next onResume.
     */
    final void dataLoaded(String json) {
        mPointsPurchased = new ArrayList<>();
        mPointsUsed = new ArrayList<>();

        try {
            JSONObject root = new JSONObject(json);
            // A missing or non-integer points_balance throws here, which skips both arrays and the
            // UI update.
            mBalancePoints = root.getInt("points_balance");

            JSONArray ar = root.getJSONArray("points_purchased");
            int i;
            for (i=0; i<ar.length(); i++) {
                JTeacherPointsPurchased cp = JTeacherPointsPurchased.parseJsonObject(ar.getJSONObject(i));
                if (cp != null)
                    mPointsPurchased.add(cp);
            }

            ar = root.getJSONArray("points_usage");
            for (i=0; i<ar.length(); i++) {
                JTeacherPointsUsed cu = JTeacherPointsUsed.parseJsonObject(ar.getJSONObject(i));
                if (cu != null)
                    mPointsUsed.add(cu);
            }

            // purchased tab
            SMPointsPurchasedFragment ppf = (SMPointsPurchasedFragment)getSupportFragmentManager().findFragmentByTag(TAG_PURCHASED);
            // findFragmentByTag returns null when the purchased tab's fragment is not currently
            // added; that fragment then picks the list up in its own onResume.
            if (ppf != null)
                ppf.setData(mPointsPurchased);

            // update points balance
            updatePointsBalance();

        } catch (JSONException jex) {
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing Json response (in SMPointsHistoryActivity.java): " + jex.getMessage());
        }
    }

    final void fetchPointsHistory() {
        // When offline, only a toast is shown: no request is made and mFetchPending is left as it
        // was.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }
        showBusy(true);
        // Set before queueing so that onStop, if it runs first, knows a request is in flight.
        mFetchPending = true;

        StringRequest req = new StringRequest(Request.Method.POST, URL_getpointshistory,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both callbacks clear the flag and close the progress dialog before doing
                        // anything else.
                        mFetchPending = false;
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        dataLoaded(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mFetchPending = false;
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Failed to get response from server. Check internet connection and try again.");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("teacher_id", mTeacherId);
                params.put("getpnts", "yes");

                Utils.dumpParams(URL_getpointshistory, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }


    @Override
    public List<JTeacherPointsPurchased> getPointsPurchased() {
        return mPointsPurchased;
    }

    @Override
    public List<JTeacherPointsUsed> getPointsUsed() {
        return mPointsUsed;
    }

    @Override
    public void refreshData() {
        fetchPointsHistory();
    }
}
