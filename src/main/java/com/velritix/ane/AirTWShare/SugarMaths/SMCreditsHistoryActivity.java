/*
 * Loads a teacher's credit history from the server and shows it as a balance label plus two tabs,
 * one for earned credits and one for used credits. onCreate builds the tab host with a single
 * placeholder tab. Every onStart posts the teacher id, and the success listener hands the JSON to
 * dataLoaded, which fills mCreditBalance, mCreditsEarned and mCreditsUsed. Only after all three
 * parse does addTabs replace the placeholder with two fragments, each given the balance and its
 * list through a Bundle, and updateCreditsBalance write the label. onStop cancels whatever is
 * still queued under the same request tag.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.velritix.ane.AirTWShare.Models.JCreditsEarned;
import com.velritix.ane.AirTWShare.Models.JCreditsUsed;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMCreditsHistoryActivity extends FragmentActivity {

    /**
     * Tag shared by the queued request in fetchCreditsHistory and the cancel call in onStop; both
     * must use this same value for the cancel to match the request.
     */
    public static final String request_tag = "tag_request_getcreditshistory";
    public static final String URL_getcreditshistory = "https://www.tutorapp.example/tutorapp/gettutorcreditsdetails.php";

    /**
     * Tab spec tags used by addTabs to tell the earned and used tabs apart.
     */
    private static final String TAG_EARNED = "tab_earned";
    private static final String TAG_USED = "tab_used";


    private FragmentTabHost mTabhost;

    String mTeacherId;
    String mAlphanumericTeacherId;
    /**
     * Both lists stay null until the first response. dataLoaded replaces them with new lists on
     * every response, so a refetch never appends to older entries.
     */
    ArrayList<JCreditsEarned> mCreditsEarned;
    ArrayList<JCreditsUsed> mCreditsUsed;
    /**
     * -1 means no balance has been parsed yet; the label only shows a balance after dataLoaded
     * succeeds.
     */
    int mCreditBalance;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_credits_history);
        setTitle("Manage Credits");

        // mTeacherId is the value posted to the server. If the extra is missing it is null and
        // goes into the request parameters unchanged.
        mTeacherId = getIntent().getStringExtra("teacher_id");
        mAlphanumericTeacherId = getIntent().getStringExtra("alphanumeric_teacher_id");

        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // Placeholder tab holding an empty Fragment under a no-title indicator, so the host has
        // content before data arrives; addTabs clears it once the history loads.
        mTabhost.addTab(mTabhost.newTabSpec("DUMMY").setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_notitle)), Fragment.class, null);

        //Initialize all data to null
        mCreditsEarned = null;
        mCreditsUsed = null;
        mCreditBalance = -1;
    }

    //-------------------------------------------------------------------------
    private View getTabIndicator(Context context, int title) {
        // Each call inflates a new indicator view. addTabs calls this once per tab, so no
        // indicator view is shared between tabs.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_points_history, null);

        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);

        return view;
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so coming back to the activity reloads the
        // history and rebuilds the tabs.
        fetchCreditsHistory();
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onStop() {
        // Uses the same request_tag that fetchCreditsHistory queues its request under.
        Extension.cancelPendingRequests(request_tag);
        super.onStop();
    }

    //-------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.credits_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //-------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        // Only the help item is consumed here; every other item falls through to the default
        // handling.
        if (id == R.id.menu_credits_help) {
            showHelpDialog(this);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    //---------------------------------------------------------------------
    final void showHelpDialog(Context context) {
        // Builds the dialog from a custom layout. The OK button dismisses it, and because it is
        // cancelable, back also closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dlg_credits_help, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        final AlertDialog dlg = builder.create();

        // Set onclick handler for OK button
        final Button btnOK = (Button) dialogView.findViewById(R.id.btnOk);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    //---------------------------------------------------------------------
    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    //---------------------------------------------------------------------
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    //---------------------------------------------------------------------
    final void updateCreditsBalance() {
        TextView balance = (TextView) findViewById(R.id.tvCreditsBalance);
        // A balance of 25 is shown as "25 CREDITS". The text view is looked up in the layout set
        // in onCreate.
        balance.setText(String.valueOf(mCreditBalance) + " CREDITS");
    }

    //-------------------------------------------------------------------------
    final void fetchCreditsHistory() {
        // With no connection the method returns before the busy indicator is shown, so there is
        // nothing to dismiss.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        // Both listeners dismiss the busy indicator first, so it closes whether the request
        // succeeds or fails; only the success path goes on to parse the body.
        final StringRequest req = new StringRequest(Request.Method.POST, URL_getcreditshistory, new Response.Listener<String>() {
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
                showToast("Server Error. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("teacher_id", mTeacherId);
                params.put("getcredits", "yes");
                Utils.dumpParams(URL_getcreditshistory, params);
                return params;
            }
        };

        // Adding request to request queue
        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    //-------------------------------------------------------------------------
    final void dataLoaded(String json) {
        //Create and initialize arraylists for data
        this.mCreditsEarned = new ArrayList<>();
        // Fresh lists are made before parsing, so a failed parse leaves them empty or partly
        // filled but never mixed with a previous response.
        this.mCreditsUsed = new ArrayList<>();

        try {
            JSONObject root;
            JSONArray ar;
            int i;

            root = new JSONObject(json);
            // A missing or non-integer key throws JSONException. The catch then skips both addTabs
            // and updateCreditsBalance, leaving the placeholder tab and the old balance.
            this.mCreditBalance = root.getInt("credits_balance");

            // A missing credits_earned or credits_usage array also throws. It does so after
            // mCreditBalance has already been assigned, so the field can hold the new value while
            // the label still shows the old one.
            ar = root.getJSONArray("credits_earned");

            for (i=0; i<ar.length(); ++i) {
                // Entries the model parser returns as null are dropped instead of failing the
                // whole response. For example, five objects with one parsed as null give four
                // rows.
                JCreditsEarned ce = JCreditsEarned.parseJsonObject( ar.getJSONObject(i) );
                if (ce != null)
                    this.mCreditsEarned.add(ce);
            }

            ar = root.getJSONArray("credits_usage");
            for (i=0; i<ar.length(); ++i) {
                JCreditsUsed cu = JCreditsUsed.parseJsonObject( ar.getJSONObject(i) );
                if (cu != null)
                    this.mCreditsUsed.add(cu);
            }

            // Tabs are built before the balance label is written, and both happen only after every
            // part of the response has parsed.
            addTabs();
            updateCreditsBalance();
        }
        catch (JSONException jex) {
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing Json response (in SMPointsHistoryActivity.java): " + jex.getMessage());
            showToast("Server Error. Could not load credits history, please try again.");
        }

    }

    //-------------------------------------------------------------------------
    final void addTabs() {

        //Tab 1 : Credits Earned
        this.mTabhost.setCurrentTab(0);
        // Removes the placeholder, or the tabs from an earlier load, so repeated loads do not
        // stack duplicate tabs.
        this.mTabhost.clearAllTabs();

        Bundle earned_args = new Bundle();
        // The keys credit_balance and data must match what the fragments read in onCreate;
        // SMCreditsUsedFragment reads exactly these two.
        earned_args.putInt("credit_balance", this.mCreditBalance);
        earned_args.putParcelableArrayList("data", this.mCreditsEarned);

        this.mTabhost.addTab(this.mTabhost.newTabSpec(TAG_EARNED).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_credits_earned)),
                             SMCreditsEarnedFragment.class, earned_args);

        //Tab 2 : Credits Used
        Bundle used_args = new Bundle();
        used_args.putInt("credit_balance", this.mCreditBalance);
        used_args.putParcelableArrayList("data", this.mCreditsUsed);

        this.mTabhost.addTab(this.mTabhost.newTabSpec(TAG_USED).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_credits_used)),
                             SMCreditsUsedFragment.class, used_args);

        // Posts a redraw of the host after its tabs were replaced.
        this.mTabhost.postInvalidate();
    }


}  //SMCreditsHistoryActivity
