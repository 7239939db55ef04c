/*
 * Shows a teacher's classes as scrolling tabs, with one AssignTasksFragment per class, filled from
 * a server response. onResume calls fetchClasses each time the activity comes forward. The POST
 * response goes to dataLoaded, which parses the classes, sorts them into mData, and then either
 * builds the tabs with addTabs on the first load or hands fresh class objects to the existing
 * fragments with updateTabs. Whether mData is null is the shared state that separates a first load
 * from a refresh. Each tab's tag comes from its class's toString, and that tag links the tab to
 * its fragment. All requests carry one tag so that onStop can cancel them.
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
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMClass;
import com.velritix.ane.AirTWShare.Models.JSMStudent;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignTasksActivity extends FragmentActivity  {


    /*
    note:++
    this activity displays one tab per class; each tab lists the students of that class
    with an Assign task button near every student and a button to assign to the whole class.
    Clicking either button opens a dialog with the subject list.
    note:--
     */


    private static final String request_tag = "tag_request_students";
    /**
     * POST endpoint used by fetchClasses, and also passed to Utils.dumpParams together with the
     * request fields.
     */
    private static final String URL_get_students="https://www.backend.example/service/getteacherstudents_new.php";
    private String mTeacherId;
    String mTeacherAlphaNumericId;
    String mStudentAlphaNumericId;
    private FragmentTabHost mTabhost;
    private HorizontalScrollView mHorizontalScrollView;
    /**
     * Set to the current tab index in onResume once data exists; no other method in this class
     * reads it.
     */
    private int curtab = -1;

    /**
     * Passed to Utils.isFirstTime and used as the help dialog's tag, so the first-run popup in
     * onPostResume is tied to this key.
     */
    private static final String key = "teacher_panel_give_assignment";
    private static final String msg = "\nYou can give digital assignments to your students here!\n";

    /**
     * Parsed and sorted classes; stays null until the first non-empty response, and that null is
     * what makes dataLoaded choose addTabs over updateTabs.
     */
    private List<JSMClass> mData;
    Handler mHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_assign_tasks);
        setTitle("Give Assignment");
        final Intent intent = getIntent();
        mTeacherId = intent.getStringExtra("teacher_id");
        mTeacherAlphaNumericId = intent.getStringExtra("teacher_alphanumeric_id");
        mStudentAlphaNumericId = intent.getStringExtra("student_alphanumeric_id");


        /** Creating TabHost Widget to display multiple tab **/
        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab; the TEMP placeholder added next has an empty title and
        // a plain Fragment, and onResume clears it while mData is still null.
        mTabhost.setup(this, getSupportFragmentManager(),
                android.R.id.tabcontent);
        /** Adding a TAB here named TEMP **/
        mTabhost.addTab(mTabhost.newTabSpec("TEMP").setIndicator(getTabIndicator(this,"")),
                Fragment.class, null);

        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        // Created on the main thread in onCreate; refreshData posts its delayed reload through it.
        mHandler = new Handler();
        mData = null;


    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * If we have data we just remember the current tab, otherwise
         * all tabs are removed so they can be built again from fresh data.
         */
        if (mData != null) {
            // Tabs are already built for the loaded classes, so they stay, and the fetch below
            // refreshes their fragments in place.
            curtab = mTabhost.getCurrentTab();

        } else {
            // Selecting tab 0 and then clearing every tab, the TEMP placeholder included, leaves
            // an empty host for addTabs to fill with class tabs.
            mTabhost.setCurrentTab(0);
            mTabhost.clearAllTabs();
        }

        /**Start a new request here to get data**/
        fetchClasses();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The help popup appears only when Utils.isFirstTime returns true for this key.
        if (Utils.isFirstTime(this, key)) {
            final HelpPopupDialog dlg = new HelpPopupDialog();

            dlg.show(getSupportFragmentManager(), key, msg, null);
        }
    }

    @Override
    protected void onStop() {
        /** cancelling request if any is running **/
        Extension.cancelPendingRequests(request_tag);

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_student, menu);

        // custom action view: forward clicks on its button to the menu item
        MenuItem item = menu.findItem(R.id.menu_item_help_video);
        // The help item shows a custom action view, whose taps do not reach onOptionsItemSelected
        // on their own, so the image's click is forwarded there with the same item.
        if (item != null) {
            View actionView = item.getActionView();
            ImageView iv = (ImageView) actionView.findViewById(R.id.action_btn_help_video);
            iv.setClickable(true);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(item);
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_item_help_video) {
            launchHelpActivity(true);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    final void launchHelpActivity(boolean explicit) {
        // Plays the help video in SMVideoPlayerActivity, passing its address in the url extra; the
        // boolean argument does not change what is launched.
        Intent vidIntent = new Intent(this, SMVideoPlayerActivity.class);

        String vid_url = "https://backend.example/helpvideos/asign_task.mp4";

        vidIntent.putExtra("url", vid_url);

        startActivity(vidIntent);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final void fetchClasses() {
        // With no connection only a toast is shown and nothing is queued, so any existing tabs
        // keep their current data.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            // The busy dialog is dismissed in both the response listener and the error listener,
            // so every queued request closes it once.
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_get_students, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showBusy(false);
                    dataLoaded(response);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    showToast("Error getting students. Check internet connection and try again.");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("teacher_id", mTeacherId);
                    Utils.dumpParams(URL_get_students, params);
                    return params;
                }
            };

            // Tagged with request_tag so onStop can cancel it through
            // Extension.cancelPendingRequests.
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }

    final void dataLoaded(String json) {
        // Captured before parsing: a null mData means no class tabs exist yet.
        final boolean firsttime = mData == null;
        try {
            JSONObject root = new JSONObject(json);

            List<JSMClass> data = new ArrayList<JSMClass>();

            // A missing classes array throws JSONException, which is only logged below, so mData
            // and the tabs stay as they were.
            JSONArray ar = root.getJSONArray("classes");

            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JSMClass cls = JSMClass.parseJsonObject(obj);

                // Entries that JSMClass.parseJsonObject returns as null are skipped.
                if (cls != null) {
                    data.add(cls);
                }
            }

            // An empty class list changes nothing: on a first load no class tabs are added, and on
            // a refresh the old data and tabs stay.
            if (data.size() > 0) {
                mData = data;
                sortData();

                if (firsttime) {
                    addTabs();
                } else {
                    updateTabs();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("SMStudentsFrag", "JSONException occurred while parsing data in SMStudentsFragment.java: " + e.getMessage());
        }

    }

    final void sortData() {
        // Sorts mData in place. Classes whose cls is not all digits come first, compared as
        // strings; numeric ones follow, ordered by integer value. For example, "KG", "10" and "2"
        // sort as "KG", "2", "10", whereas a plain string sort would put "10" before "2".
        Collections.sort(mData, new Comparator<JSMClass>() {
            @Override
            public int compare(JSMClass lhs, JSMClass rhs) {
                int cl1, cl2, result;
                // A non-numeric lhs sorts before a numeric rhs; between two non-numeric values,
                // string order decides.
                if (!TextUtils.isDigitsOnly(lhs.cls)) {
                    result = TextUtils.isDigitsOnly(rhs.cls) ? -1 : lhs.cls.compareTo(rhs.cls);
                } else if (!TextUtils.isDigitsOnly(rhs.cls)) {
                    result = 1;
                } else {

                    cl1 = Integer.parseInt(lhs.cls);
                    cl2 = Integer.parseInt(rhs.cls);

                    if (cl1 < cl2) {
                        result = -1;
                    } else if (cl1 > cl2) {
                        result = 1;
                    } else {
                        result = 0;
                    }

                }
                return result;
            }
        });
    }

    final void addTabs() {
        /** Dynamic Tabs, one per class **/
        for(int i=0;i<mData.size();i++){

            final JSMClass clsobject = mData.get(i);

            Bundle args = new Bundle();
            args.putParcelable("classobject", mData.get(i));
            args.putString("teacher_id",mTeacherId);
            args.putString("teacherAlphaNumericId",mTeacherAlphaNumericId);
            args.putString("studentAlphaNumericId",mStudentAlphaNumericId);

            // updateTabs later passes this same toString tag to findFragmentByTag.
            mTabhost.addTab(mTabhost.newTabSpec(clsobject.toString()).setIndicator(getTabIndicator(this, clsobject.toString())),
                    AssignTasksFragment.class,args);
        }

        /** Setting tab Width as per screen **/
        float scale = getResources().getDisplayMetrics().density;
        // Converts 150 dp to pixels and rounds: at density 2.0, 150 * 2.0 + 0.5 = 300.5, truncated
        // to 300. Every tab is given this width so the scroll math below can treat tab i as
        // starting at i * tabWidth.
        final double tabWidth = ((int)(150 * scale + 0.5f));
        for(int i=0;i<mTabhost.getTabWidget().getTabCount();i++)
        {
            mTabhost.getTabWidget().getChildTabViewAt(i).getLayoutParams().width = (int)tabWidth;
        }


        //set screen width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Full screen width in pixels, used as the visible width of the tab strip.
        final double screenWidth = size.x;

        /** Defining Tab Change Listener event. This is invoked when tab is changed **/
        TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

            // Worked example with screenWidth 1080 and tabWidth 300: floor(3.6) - 1 gives 2 side
            // tabs, one on each side; remainingSpace = (1080 - 300 - 600) / 2 = 90; for current
            // tab 3, the start is 900 and leftTabsWidth is 300, so the scroll is 900 - 300 - 90 =
            // 510. The tab then spans 390 to 690 of the 1080 visible pixels, centred.
            // HorizontalScrollView clamps negative results for the first tabs to 0.
            @Override
            public void onTabChanged(String tabId) {
                // number of fully visible tabs beside the current one, rounded down to an even count
                int shownCompleteTabsCount = (int)(Math.floor(screenWidth / tabWidth) - 1.0) / 2 * 2;
                // half of the space left over once those tabs and the current one are shown
                int remainingSpace = (int)((screenWidth - tabWidth - tabWidth * shownCompleteTabsCount) / 2.0);
                // start position of the current tab
                int currentStartPosition = (int)(mTabhost.getCurrentTab() * tabWidth);
                // width of the tabs shown on the left of the current one
                int leftTabsWidth = (int)(shownCompleteTabsCount / 2 * tabWidth);
                // scroll so that the current tab is centered
                int scrollAmount = currentStartPosition - leftTabsWidth - remainingSpace;
                mHorizontalScrollView.scrollTo(scrollAmount, 0);
            }
        };

        /** Setting tab listener to TabHost **/
        mTabhost.setOnTabChangedListener(tabChangeListener);

        // Selecting every tab once makes the host attach each class's fragment under its tag, so
        // updateTabs can find all of them later; the listener fires on each switch, and tab 0 is
        // selected again at the end.
        for (int k=0;k < mData.size();k++)
        {
            mTabhost.setCurrentTab(k);
        }
        mTabhost.setCurrentTab(0);

    }

    final void updateTabs() {
        /** Passing the fresh data to the tabs already shown **/
        for (int i = 0; i < mData.size(); i++) {

            String s = mData.get(i).toString();

            Fragment frag = getSupportFragmentManager().findFragmentByTag(mData.get(i).toString());
            if (frag != null && frag instanceof AssignTasksFragment) {
                AssignTasksFragment studfrag = (AssignTasksFragment) frag;
                studfrag.updateData(mData.get(i));
            }
        }
    }


    /**
     * Inflates tab_layout without a parent and sets its text; the empty title is the one used for
     * the TEMP placeholder.
     */
    private View getTabIndicator(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    public void refreshData(){
        // reloads the data from the server.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchClasses();
                    }
                });
            }
        }, 500);
    }

    private class Tag {
        public JSMStudent stud;
        int position;

        public Tag(JSMStudent student, int position) {
            stud = student;
            this.position = position;
        }
    }
}
