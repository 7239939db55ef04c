/*
 * Shows a teacher's tuition leads in three tabs (all, accepted, direct), all filled from one POST
 * response. onCreate reads the teacher and student ids from the intent and sets up a
 * FragmentTabHost that holds only a placeholder tab. onStart calls fetchLeads, and its success
 * callback passes the body to dataLoaded, which parses the three lists and the
 * message/purchased/show_upgrade values, then calls addTabs. On the first pass addTabs builds tabs
 * whose fragments get the lists as arguments. After a fragment calls postInvalidateData, later
 * passes push the new lists into the fragment references captured in onAttachFragment instead. The
 * fragments read and update the cached accept message and flags through the LeadsListener methods.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JAcceptedLead;
import com.velritix.ane.AirTWShare.Models.JDirectLead;
import com.velritix.ane.AirTWShare.Models.JLead;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing LeadsListener is required because LeadsFragment.onAttach throws ClassCastException
 * when its host does not implement it.
 */
public class LeadsActivity extends FragmentActivity implements LeadsFragment.LeadsListener {

    /**
     * Tab spec tags for the three tabs that addTabs adds on the first pass.
     */
    private static final String TAG_ACCEPTED_LEADS = "tab_accepted_leads";

    private static final String TAG_ALL_LEADS = "tab_all_leads";

    private static final String TAG_DIRECT_LEADS = "tab_direct_leads";

    /**
     * These indices match the order in which addTabs adds tabs once the placeholder is cleared:
     * all at 0, accepted at 1, direct at 2. setActiveTab takes one of them.
     */
    public static final int TAB_INDEX_ALL_LEADS = 0;

    public static final int TAB_INDEX_ACCEPTED_LEADS = 1;

    public static final int TAB_INDEX_DIRECT_LEADS = 2;

    /**
     * Created when the activity is constructed. It delays the viewed report, the data refresh and
     * tab switches, each of which then runs on the UI thread.
     */
    Handler mHandler = new Handler();

    /**
     * Endpoint that fetchLeads posts to, with teacher_id and getleads=yes as form parameters.
     */
    private static final String URL_get_leads = "https://www.tutorapp.example/api/get_teacherleads_new.php";

    /**
     * Tag attached to the queued leads request so that onStop can cancel it while it is still
     * pending.
     */
    private static final String request_tag = "tag_request_get_leads";

    private FragmentTabHost mTabhost;

    /**
     * The teacher's id, sent with the leads requests
     */
    private String mTeacherId;

    /**
     * This param is used to open purchase url
     */
    String mTeacherAlphaNumericId;

    /**
     * Each successful dataLoaded replaces all three lists with new ones. They hold JLead,
     * JAcceptedLead and JDirectLead entries respectively, all typed as JLead.
     */
    private ArrayList<JLead> mAllLeads;

    private ArrayList<JLead> mAcceptedLeads;

    private ArrayList<JLead> mDirectLeads;

    /**
     * mShowUpgrade, mPurchased and mAcceptMessage come from the response, and
     * updatePostAcceptLeadData can overwrite them without a refetch.
     */
    private boolean mShowUpgrade;

    String mStudentAlphaNumericId;

    private String mAcceptMessage;

    private boolean mPurchased;

    /**
     * Set to false in onCreate and to true only in postInvalidateData; nothing resets it. Once it
     * is true, every later dataLoaded refreshes the existing fragments instead of rebuilding the
     * tabs.
     */
    private boolean isUpdateCycle; // to make separate calls for updating leads and setting up for the first time

    // fragments
    AllLeadsFragment allLeadsFragment;

    /**
     * acceptedLeadsFragment and directLeadsFragment are set only in onAttachFragment. Each stays
     * null until its tab's fragment attaches, and addTabs skips updateData for any that are null.
     */
    AcceptedLeadsFragment acceptedLeadsFragment;

    DirectLeadsFragment directLeadsFragment;

    /**
     * This key is used for two purposes
     * 1. To issue the call for displaying popup
     * the first time
     * 2. To check whether the popup is already
     * shown the first time or not
     */
    private static final String key = "teacher_panel_tuition_leads";

    /**
     * Text of the one-time help popup that onPostResume shows under key.
     */
    private static final String msg = "You are in 7 days free trial. You can accept unlimited tuition leads during this period. Once you accept the leads you will see the mobile number of interested parents that you can call directly.\n\nIf you like the service you can upgrade to keep getting new tuition leads!";

    /**
     * Stand-alone fragments - Help
     */
    Fragment helpFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_leads);
        setTitle("Leads");

        Intent intent = getIntent();
        mTeacherId = intent.getStringExtra("teacher_id");
        mTeacherAlphaNumericId = intent.getStringExtra("teacher_alphanumeric_id");
        mStudentAlphaNumericId = intent.getStringExtra("student_alphanumeric_id");
        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, because the tab host needs the fragment manager
        // and the content container id to create tab fragments.
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Add a temporary tab (this is the default tab)
        mTabhost.addTab(mTabhost.newTabSpec("TEMP").setIndicator(getTabIndicator(this, R.string.tab_notitle)), Fragment.class, null);

        // Premium teachers never see the upgrade button. For others it keeps its layout
        // visibility.
        if (Extension.isPremiumTeacher()) {
            Button btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
            btnUpgrade.setVisibility(View.GONE);
        }

        // set flag
        isUpdateCycle = false;
    }

    /**
     * Records an upgradetch event for the teacher, then opens the pricing page with the teacher's
     * alphanumeric id appended as the id query value.
     */
    public void onClickUpgradeBtn(View view) {
        Utils.trackTeacherPanelEvent(getApplication(), mTeacherId, "", "upgradetch");
        String url = "https://tutorapp.example/pricing-tutor.php?id=" + mTeacherAlphaNumericId;
        Utils.openUrl(this, url);
    }

    /**
     * Inflates with no parent, so the tab widget supplies the layout params when the tab is added.
     * addTabs later overrides their width.
     */
    private View getTabIndicator(Context context, int title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    /**
     * Runs on every start, so coming back to this screen refetches. While isUpdateCycle is still
     * false, the resulting addTabs clears and rebuilds every tab.
     */
    @Override
    protected void onStart() {
        fetchLeads();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cancelling by tag stops a pending leads callback from arriving after the activity is
        // stopped. The progress dialog is closed as well.
        Extension.cancelPendingRequests(request_tag);
        Progressor.dismiss(this);
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The popup opens only when Utils.isFirstTime reports key as not yet seen. The
        // is_big_message argument is passed to the dialog alongside the message text.
        if (Utils.isFirstTime(this, key)) {
            HelpPopupDialog dlg = new HelpPopupDialog();
            Bundle args = new Bundle();
            args.putBoolean("is_big_message", true);
            dlg.setArguments(args);
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }
    }

    private static final String VIDEO_LEADS = "https://tutorapp.example/helpvideos/leads_1.mp4";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.leads, menu);

        // The help item uses a custom action view, and taps on an action view do not reach
        // onOptionsItemSelected on their own. The image's click listener therefore forwards the
        // item by hand.
        MenuItem item = menu.findItem(R.id.menu_lead_help);
        if (item != null) {
            View actionView = item.getActionView();
            ImageView iv = (ImageView) actionView.findViewById(R.id.action_btn_help_video);
            iv.setClickable(true);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LeadsActivity.this.onOptionsItemSelected(item);
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help id opens the leads video and reports the item as handled. Any other id is left
        // to the superclass.
        boolean result = true;
        final int id = item.getItemId();
        if (id == R.id.menu_lead_help) {
            launchHelpActivity(true);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * @param isExplicit - true when a user intentionally selects the action, false when called implicitly
     */
    final void launchHelpActivity(boolean isExplicit) {
        // Starts the video player with the leads help video passed in the url extra.
        final Intent vidIntent = new Intent(this, SMVideoPlayerActivity.class);
        String vid_url = VIDEO_LEADS;
        vidIntent.putExtra("url", vid_url);
        startActivity(vidIntent);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        Extension.log("onAttachFragment()-Fragment: " + fragment.getClass().getSimpleName());
        super.onAttachFragment(fragment);
        // Matching uses the exact class, so a subclass of these fragments would not be captured.
        // These references are the ones addTabs refreshes on update cycles.
        if (fragment.getClass().equals(AllLeadsFragment.class)) {
            this.allLeadsFragment = (AllLeadsFragment) fragment;
        } else if (fragment.getClass().equals(AcceptedLeadsFragment.class)) {
            this.acceptedLeadsFragment = (AcceptedLeadsFragment) fragment;
        } else if (fragment.getClass().equals(DirectLeadsFragment.class)) {
            this.directLeadsFragment = (DirectLeadsFragment) fragment;
        }
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A small utility method to start showing progress indicator
     *
     * @param isVisible specifies if the progress indicator needs to be shown or hidden
     */
    final void showBusy(boolean isVisible) {
        // The dismiss call takes no activity, unlike the one in onStop.
        if (isVisible) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    /**
     * Issues HTTP call to server and fetches the leads
     */
    final void fetchLeads() {
        Extension.log("fetchStudents ()");
        // With no connection the method only shows a toast: no request is queued and no busy
        // indicator appears.
        if (Utils.isInternetConnected(LeadsActivity.this) == false) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            // show the busy indicator
            showBusy(true);

            // prepare a request object
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_leads, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Both callbacks hide the busy indicator first. Only the success path goes on
                    // to parse and build the UI.
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: " + response);
                    dataLoaded(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Error getting response. Check internet connection and try again.");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley calls this when it builds the POST body, so mTeacherId is read at
                    // send time rather than when the request is created.
                    final String TAG_TEACHERID = "teacher_id";
                    final String TAG_GET_LEADS = "getleads";
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(TAG_TEACHERID, mTeacherId);
                    params.put(TAG_GET_LEADS, "yes");
                    Utils.dumpParams(URL_get_leads, params);
                    return params;
                }
            };

            // add this request to queue
            Extension.addToRequestQueue(LeadsActivity.this, req, request_tag, false);
        }
    }

    /**
     * Called when response is received from server.
     * This method is required to parse the response and
     * populate the UI.
     *
     * @param json is the JSON response string
     */
    final void dataLoaded(String json) {
        Extension.log("dataLoaded()");
        try {
            // getString, getBoolean and getJSONArray throw JSONException when a key is missing or
            // has the wrong type. The catch then shows a toast and the tabs stay as they were.
            // Fields assigned before the failing key keep their new values.
            JSONObject root = new JSONObject(json);
            mAcceptMessage = root.getString("message");
            mPurchased = root.getBoolean("purchased");
            mShowUpgrade = root.getBoolean("show_upgrade");

            // get all leads
            mAllLeads = new ArrayList<JLead>();
            JSONArray ar = root.getJSONArray("all_leads");
            for (int i = 0; i < ar.length(); i++) {
                JLead lead = JLead.parseJsonObject(ar.getJSONObject(i));
                // Entries whose parser returns null are dropped. For example, an all_leads array
                // of 3 with one unparseable entry yields 2 leads.
                if (lead != null) mAllLeads.add(lead);
            }
            // get accepted leads
            mAcceptedLeads = new ArrayList<JLead>();
            ar = root.getJSONArray("accepted_leads");
            for (int i = 0; i < ar.length(); i++) {
                JAcceptedLead al = JAcceptedLead.parseJsonObject(ar.getJSONObject(i));
                if (al != null) mAcceptedLeads.add(al);
            }
            // get direct leads
            mDirectLeads = new ArrayList<JLead>();
            ar = root.getJSONArray("direct_leads");
            for (int i = 0; i < ar.length(); i++) {
                JDirectLead dl = JDirectLead.parseJsonObject(ar.getJSONObject(i));
                if (dl != null) mDirectLeads.add(dl);
            }

            // add fragments (tabs) with leads data
            addTabs();

            // start "leadsseen" cycle
            updateLeadsViewed();
        } catch (JSONException jex) {
            showToast("Error occurred while parsing response from server: " + jex.getMessage());
        }
    }

    final void addTabs() {
        // Selecting index 0 before clearAllTabs resets the selection. Clearing then removes the
        // placeholder, so the three tabs below take indices 0 to 2.
        if (!isUpdateCycle) {
            mTabhost.setCurrentTab((TAB_INDEX_ALL_LEADS));
            // clear default temp tab
            mTabhost.clearAllTabs();
        }
        // ALL LEADS
        Bundle all_args = new Bundle();
        // The argument bundles are built on every pass, but only the first pass uses them. Update
        // passes pass the lists directly to updateData.
        all_args.putString("teacher_id", mTeacherId);
        all_args.putString("teacherAlphaNumericId", mTeacherAlphaNumericId);
        all_args.putString("studentAlphaNumericId", mStudentAlphaNumericId);
        all_args.putParcelableArrayList("data", mAllLeads);
        if (isUpdateCycle) {
            if (allLeadsFragment != null) {
                allLeadsFragment.updateData(mAllLeads);
            }
        } else {
            mTabhost.addTab(mTabhost.newTabSpec(TAG_ALL_LEADS).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_leads_all)), AllLeadsFragment.class, all_args);
        }

        // ACCEPTED LEADS
        Bundle accepted_args = new Bundle();
        accepted_args.putString("teacher_id", mTeacherId);
        accepted_args.putString("teacherAlphaNumericId", mTeacherAlphaNumericId);
        accepted_args.putString("studentAlphaNumericId", mStudentAlphaNumericId);
        accepted_args.putParcelableArrayList("data", mAcceptedLeads);

        if (isUpdateCycle) {
            if (acceptedLeadsFragment != null) {
                acceptedLeadsFragment.updateData(mAcceptedLeads);
            }
        } else {
            mTabhost.addTab(mTabhost.newTabSpec(TAG_ACCEPTED_LEADS).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_leads_accepted)), AcceptedLeadsFragment.class, accepted_args);
        }

        // DIRECT LEADS
        Bundle direct_args = new Bundle();
        direct_args.putString("teacher_id", mTeacherId);
        direct_args.putString("teacherAlphaNumericId", mTeacherAlphaNumericId);
        direct_args.putString("studentAlphaNumericId", mStudentAlphaNumericId);
        direct_args.putParcelableArrayList("data", mDirectLeads);
        if (isUpdateCycle) {
            if (directLeadsFragment != null) {
                directLeadsFragment.updateData(mDirectLeads);
            }
        } else {
            mTabhost.addTab(mTabhost.newTabSpec(TAG_DIRECT_LEADS).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_leads_direct)), DirectLeadsFragment.class, direct_args);
        }

        mTabhost.postInvalidate();

        // set equal width to all tabs - determine screen width
        Point size = new Point();
        // Each tab gets an integer third of the screen width in pixels. For example, a width of
        // 1080 gives 360 per tab, and 1081 also gives 360 because the remainder is dropped.
        getWindowManager().getDefaultDisplay().getSize(size);
        // Point size has x & y coordinates
        double width = (double) size.x;

        final float scale = getResources().getDisplayMetrics().density;
        int new_w = size.x / 3;
        int count = mTabhost.getTabWidget().getTabCount();
        for (int i = 0; i < count; i++) {
            // This overwrites the width in each tab view's existing layout params, covering
            // however many tabs the widget reports.
            mTabhost.getTabWidget().getChildTabViewAt(i).getLayoutParams().width = new_w;
        }

        if (!isUpdateCycle) {
            // cycle through the tabs and return to the first one -- IT IS A HACK !!!!
            mTabhost.setCurrentTab(TAB_INDEX_ACCEPTED_LEADS);
            mTabhost.setCurrentTab(TAB_INDEX_DIRECT_LEADS);
            mTabhost.setCurrentTab(TAB_INDEX_ALL_LEADS);
        }
    }

    final void addHelpFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Adds the help fragment into the tab host container under the tag that removeHelpFragment
        // looks up.
        transaction.add(android.R.id.tabhost, new LeadsHelpFragment(), "leads_help_fragment");
        transaction.commit();
    }

    public final void removeHelpFragment() {
        // remove the help fragment
        FragmentManager manager = getSupportFragmentManager();
        // When no fragment carries the tag, nothing is committed.
        Fragment fragment = manager.findFragmentByTag("leads_help_fragment");
        if (fragment != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    /**
     * Runnable that reports the newest lead as viewed
     * when it is still marked as new
     */
    private Runnable updateLeadsViewedRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first entry of the all-leads list is checked, and only when it is
                    // flagged as new. For a null or empty list no report is sent. The list is read
                    // when the runnable runs, so it reflects the latest load.
                    if (mAllLeads != null && mAllLeads.size() > 0 && mAllLeads.get(0).newlead == true) {
                        String lead_id = String.valueOf(mAllLeads.get(0).lead_id);
                        Utils.updateLeadsViewed(getApplicationContext(), mTeacherId, lead_id);
                    }
                }
            });
        }
    };

    final void updateLeadsViewed() {
        // The runnable is posted again on each load, so two loads within five seconds produce two
        // pending reports.
        mHandler.postDelayed(updateLeadsViewedRunnable, 5000);
    }

    // LeadsListener Interface Methods

    @Override
    public void postInvalidateData() {
        // After 500 ms the method switches to update mode and refetches. The next dataLoaded then
        // calls updateData on the captured fragments instead of adding tabs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isUpdateCycle = true;
                        fetchLeads();
                    }
                });
            }
        }, 500);
    }

    @Override
    public void setActiveTab(final int index) {
        // After 200 ms the method selects the given index, which should be one of the TAB_INDEX
        // constants.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTabhost.setCurrentTab(index);
                    }
                });
            }
        }, 200);
    }

    @Override
    public String getAcceptLeadMessage() {
        // Returns null until the first response is parsed. After that it returns the server's
        // message or the value last set by updatePostAcceptLeadData.
        return mAcceptMessage;
    }

    @Override
    public void updatePostAcceptLeadData(String message, boolean purchased, boolean showUpgrade) {
        // Only the cached values change, with no network call. The next successful dataLoaded
        // overwrites all three from the response.
        mAcceptMessage = message;
        mPurchased = purchased;
        mShowUpgrade = showUpgrade;
    }

    @Override
    public boolean isPurchased() {
        return mPurchased;
    }

    @Override
    public boolean isShowUpgrade() {
        return mShowUpgrade;
    }
}
