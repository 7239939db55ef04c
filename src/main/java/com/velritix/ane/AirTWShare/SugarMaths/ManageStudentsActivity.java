/*
 * Loads a teacher's classes and students from the server with a Volley POST, parses them into
 * JSMManageClass objects sorted by class name, and shows one tab per class. Each tab hosts a
 * ManageStudentsExFragment built from a Bundle holding the class and the teacher's ids and points.
 * A fetch runs on every onStart and again when a fragment calls postInvalidateData. That second
 * path sets isUpdateCycle, updatingFragment and updatingClassId so the next addTabs hands the
 * refreshed class back to that fragment. dataLoaded also tallies students whose install_status is
 * false, which fragments read through the listener getters, and the tab strip keeps the selected
 * fixed-width tab centred.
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
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMManageClass;
import com.velritix.ane.AirTWShare.Models.JSMManageStudent;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ManageStudentsListener for its fragments: they ask it to refetch, and they read the
 * not-installed count and id list from it.
 */
public class ManageStudentsActivity extends FragmentActivity implements ManageStudentsExFragment.ManageStudentsListener {

    final static private String TAG_ALL = "tab_all_students";
    final static private String TAG_ACTIVE = "tab_active_students";
    final static private String TAG_UNVERIFIED = "tab_unverified_students";
    final static private String TAG_EXPIRED = "tab_expired_students";
    final static private String TAG_DISABLED = "tab_disabled_students";

    final static private String msg =
            "\nYou can edit or delete student information here\n";
    /**
     * Serves both as the first-time flag passed to Utils.isFirstTime and as the tag the help
     * dialog is shown under.
     */
    final static private String key = "teacher_panel_manage_students";

    private String mTeacherId;
    private FragmentTabHost mTabhost;
    private HorizontalScrollView mHorizontalScrollView;
    /**
     * Classes from the latest parsed response, in sortData order; dataLoaded replaces it on every
     * successful parse and addTabs reads it.
     */
    ArrayList<JSMManageClass> mData;

    private static final String request_tag_get_students = "tag_request_get_students";
    private static final String URL_get_students =
            "https://www.school-app.example/api/manage_teacherstudents.php";
    /**
     * Bound to the looper of the thread that constructs the activity; postInvalidateData uses it
     * for its delayed refetch.
     */
    Handler mHandler = new Handler();
    /**
     * Set only just before a refetch requested by postInvalidateData, and cleared by addTabs
     * together with updatingFragment once the tabs are rebuilt.
     */
    private boolean isUpdateCycle;
    private int updatingClassId;
    private ManageStudentsExFragment updatingFragment;
    int mBalancePoints;
    int mSubscriptionPoints;
    String mTeacherAlphaNumericId;
    String mStudentAlphaNumericId;
    /**
     * Reset at the start of every dataLoaded, so the count and id list describe only the latest
     * response instead of accumulating across fetches.
     */
    private int mNotInstalledCount = 0;
    String mNotInstalledStudentIds = "";
    /**
     * Tells addNotInstalledStudentId whether a comma must precede the next id.
     */
    private boolean not_installed_id_added = false;

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_manage_students_ex1);
        setTitle("Manage Students");

        Intent intent    = getIntent();
        mTeacherId       = intent.getStringExtra("teacher_id");
        mTeacherAlphaNumericId = intent.getStringExtra("teacher_alphanumeric_id");
        mStudentAlphaNumericId = intent.getStringExtra("student_alphanumeric_id");
        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // Placeholder tab with an empty title. addTabs clears it once the class list loads.
        mTabhost.addTab(mTabhost.newTabSpec("TEMP").setIndicator(getTabIndicator(this, "")),
                Fragment.class, null);
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        isUpdateCycle = false;
    }



    @Override
    protected void onStart() {
        // Runs on every start, not just the first, so returning to the activity reloads the class
        // list and rebuilds all tabs.
        fetchStudents();
        super.onStart();
    }

    @Override
    protected void onPostResume () {
        super.onPostResume();
        // show help dialog
        if (Utils.isFirstTime(ManageStudentsActivity.this, key)) {
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }

    }
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_students, menu);
        return super.onCreateOptionsMenu(menu);
    }


    final void showToast (String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each showBusy(true) in fetchStudents is matched by showBusy(false) in whichever Volley
     * callback runs, success or error.
     */
    final void showBusy (boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }

    final void fetchStudents () {
        Extension.log("fetchStudents ()");
        // Without a connection, no request is sent and no busy indicator is shown. Any
        // isUpdateCycle flag set by postInvalidateData stays set until a later load reaches
        // addTabs.
        if (!(Utils.isInternetConnected(this))) {
            this.showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        this.showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST,
                URL_get_students,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse (String response) {
                        ManageStudentsActivity.this.showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        // Parsing and tab rebuilding happen only here; on the error path the
                        // existing tabs and counts are left untouched.
                        ManageStudentsActivity.this.dataLoaded(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse (VolleyError error) {
                        ManageStudentsActivity.this.showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        ManageStudentsActivity.this.showToast("Error getting students. Check internet connection and try again.");
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("teacher_id",mTeacherId);
                Utils.dumpParams(URL_get_students, params);
                return params;
            }
        };
        Extension.addToRequestQueue(this, req, request_tag_get_students, false);
    }

    /**
     * Builds a comma-separated id list: for ids 7 then 12, the first call yields "7" and sets the
     * flag, and the second appends ",12" to give "7,12".
     */
    final void addNotInstalledStudentId (int studentId) {
        if (not_installed_id_added) {
            mNotInstalledStudentIds = mNotInstalledStudentIds + ",";
        }
        mNotInstalledStudentIds = mNotInstalledStudentIds + String.valueOf(studentId);
        not_installed_id_added = true;
    }

    final void dataLoaded (String json) {

        // Cleared before parsing so that students counted in an earlier response are not counted
        // twice.
        mNotInstalledCount = 0;
        mNotInstalledStudentIds = "";
        not_installed_id_added  = false;

        try {
            JSONObject root = new JSONObject(json);
            // getInt and getJSONArray throw JSONException when a key is missing or has the wrong
            // type. In that case tabs are not rebuilt and only a toast is shown.
            mBalancePoints = root.getInt("points_balance");
            mSubscriptionPoints = root.getInt("points_renewed");
            mData = new ArrayList<JSMManageClass>();
            JSONArray ar = root.getJSONArray("classes");
            for (int i=0; i<ar.length(); i++) {
                JSONObject class_obj = ar.getJSONObject(i);
                // Classes for which parseJsonObject returns null are skipped, and their students
                // are not counted.
                JSMManageClass cls = JSMManageClass.parseJsonObject(class_obj);
                if (cls != null) {
                    mData.add(cls);
                    for (JSMManageStudent stud: cls.students) {
                        // Each student with install_status false adds one to the count and appends
                        // its stud_id to the comma-separated list.
                        if (!stud.install_status) {
                            mNotInstalledCount++;
                            addNotInstalledStudentId(stud.stud_id);
                        }
                    }

                }
            }
            // The tabs are always rebuilt, so an empty class list removes the existing tabs.
            if (mData.size() > 0) {
                sortData();
            }
            addTabs();
        }
        catch (JSONException e) {
            e.printStackTrace();
            Extension.log("JSONException occurred while parsing response (in SMManageStudentsActivity.java): " +
                    e.getMessage());
            showToast("Error getting students. Please try again.");
        }
    }

    /**
     * Puts classes whose cls is not all digits before numeric ones, and numeric ones in ascending
     * value; for example "10", "KG", "5" becomes "KG", "5", "10". Non-numeric names compare as
     * equal, and Collections.sort is stable, so they keep their response order.
     */
    final void sortData () {
        Collections.sort(mData, new Comparator<JSMManageClass>() {
            @Override
            public int compare(JSMManageClass lhs, JSMManageClass rhs) {
                int result;
                if (!(TextUtils.isDigitsOnly(lhs.cls))) {
                    result = TextUtils.isDigitsOnly(rhs.cls) ? -1 : 0;
                }
                else if (!(TextUtils.isDigitsOnly(rhs.cls))) {
                    result = 1;
                }
                else {
                    int cl1 = Integer.parseInt(lhs.cls);
                    int cl2 = Integer.parseInt(rhs.cls);

                    if (cl1 < cl2) {
                        result = -1;
                    }
                    else if (cl1 > cl2) {
                        result = 1;
                    }
                    else {
                        result = 0;
                    }
                }
                return result;
            }
        });
    }

    /**
     * Rebuilds every tab from mData. On a refresh cycle it also hands the matching class to the
     * fragment that asked, then fixes tab widths and installs the centring scroll listener.
     */
    final void addTabs () {
        Extension.log("addTabs()");
        JSMManageClass updatingClass = null;
        mTabhost.setCurrentTab(0);
        mTabhost.clearAllTabs();
        for (int i=0; i<mData.size(); i++) {
            JSMManageClass cls = mData.get(i);
            // During a refresh cycle, remember the class matching the requesting fragment's id. If
            // none matches, updatingClass stays null and the fragment is left as it is.
            if (isUpdateCycle) {
                if (updatingFragment != null) {
                    if (cls.class_id == updatingClassId) {
                        updatingClass = cls;
                    }
                }
            }
            // Every tab receives its own Bundle, so the class, ids and point balances travel with
            // the fragment the tab host creates.
            Bundle args = new Bundle();
            args.putParcelable("data", cls);
            args.putString("teacher_id", mTeacherId);
            args.putString("teacherAlphaNumericId", mTeacherAlphaNumericId);
            args.putString("studentAlphaNumericId", mStudentAlphaNumericId);
            args.putInt("balance_points",mBalancePoints);
            args.putInt("subscription_points",mSubscriptionPoints);
            // The tab tag and the indicator text both come from the class's toString.
            mTabhost.addTab(mTabhost.newTabSpec(cls.toString()).setIndicator(getTabIndicator(mTabhost.getContext(), cls.toString())),
                            ManageStudentsExFragment.class,
                            args);
        }
        // The waiting fragment gets the freshly parsed class object. The update state is then
        // cleared whether or not a match was found, so a later ordinary fetch leaves that fragment
        // alone.
        if (isUpdateCycle) {
            if (updatingFragment != null && updatingClass != null) {
                updatingFragment.updateData(updatingClass);
            }
        }
        isUpdateCycle = false;
        updatingFragment = null;

        mTabhost.postInvalidate();
        // Set tabs to fixed width
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 150 density-independent pixels to pixels and rounds; at density 2.0 this is
        // (int)(300.5) = 300.
        final double tabWidth = (int)(150 * scale + 0.5f);
        for (int i = 0; i < mTabhost.getTabWidget().getTabCount(); i++)
        {
            mTabhost.getTabWidget().getChildTabViewAt(i).getLayoutParams().width = (int)tabWidth;
        }

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        final double screenWidth = size.x;
        mTabhost.setOnTabChangedListener( new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Counts the whole tabs that fit beside the current one, rounded down to an even
                // number so they split equally left and right. With screenWidth 1080 and tabWidth
                // 300, floor(3.6) - 1 = 2, which stays 2.
                int shownCompleteTabsCount = (int) (Math.floor(screenWidth / tabWidth) - 1);
                shownCompleteTabsCount = 2 * (shownCompleteTabsCount / 2);
                // Half of the width left over after the current tab and those side tabs: (1080 -
                // 300 - 600) / 2 = 90.
                int emptyAreaWidth = (int)((screenWidth - tabWidth - tabWidth * shownCompleteTabsCount) / 2);
                // scroll so that the current tab stays centered
                int displayFocusAt = (int) (mTabhost.getCurrentTab() * tabWidth - tabWidth * (shownCompleteTabsCount / 2) - emptyAreaWidth);
                // For tab 4 with the numbers above, the scroll is 4*300 - 300 - 90 = 810. That
                // puts the tab's left edge at 1200 - 810 = 390 and its centre at 540, the middle
                // of the screen. HorizontalScrollView.scrollTo clamps the negative values produced
                // for the first tabs.
                mHorizontalScrollView.scrollTo(displayFocusAt, 0);
            }
        });

    }

    /**
     * Inflates a separate tab_layout view for each tab and sets its TextView to the given title;
     * addTabs later overrides the view's width.
     */
    private View getTabIndicator(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    @Override
    public void postInvalidateData(ManageStudentsExFragment fragment, int classId) {
        Extension.log("invlidateData ()");
        updatingFragment = fragment;
        updatingClassId  = classId;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ManageStudentsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Must be set before fetchStudents so that the addTabs reached from its
                        // response treats the load as a refresh.
                        isUpdateCycle = true;
                        ManageStudentsActivity.this.fetchStudents();

                    }
                });
            }
        }, 500);

    }

    @Override
    public int getNotInstalledCount () {
        return mNotInstalledCount;
    }

    @Override
    public String getNotInstalledStudentIds () {
        return mNotInstalledStudentIds;
    }

}
