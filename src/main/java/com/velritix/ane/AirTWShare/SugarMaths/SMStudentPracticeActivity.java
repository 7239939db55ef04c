/*
 * Shows a teacher's students grouped by class as a row of scrollable tabs. Each time the activity
 * starts, it posts the teacher id to the backend, parses the "classes" array of the JSON reply
 * into JSMClass objects, sorts them and rebuilds the tabs. Each tab hosts a
 * StudentPracticeFragment that receives its class together with the ids from the launching intent.
 * Stopping the activity cancels a pending fetch. After each tab change, the horizontal scroll view
 * is moved so the selected tab sits at the centre of the screen.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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

public class SMStudentPracticeActivity extends FragmentActivity {

    /**
     * Preference key for the Utils.isFirstTime check that decides whether the help popup below is
     * shown.
     */
    private static final String     key             = "teacher_panel_students_accounts";
    private static final String     msg             = "\nYou can access all your student accounts here. You can also make students practice using your mobile from here.\n";
    private static final String     request_tag     = "tag_request_students";
    private static final String     URL_get_students= "https://www.tutorapp.example/api/getteacherstudents_new.php";

    /**
     * Ids read from the launching intent; mTeacherId is the only request parameter, and all three
     * are handed unchanged to every tab fragment.
     */
    private String mTeacherId;
    String mTeacherAlphaNumericId;
    String mStudentAlphaNumericId;
    private FragmentTabHost mTabhost;
    /**
     * Parsed classes in tab order, replaced by a new list on each response.
     */
    private List<JSMClass> mData;
    private HorizontalScrollView mHorizontalScrollView;
    /**
     * Set when a fetch is queued and cleared only in onStop, which then cancels it and dismisses
     * the progress display.
     */
    private StringRequest mRequest;

    private class Tag {
        public JSMStudent   stud;
        int                 position;
        public Tag(JSMStudent student, int pos){
            stud = student;
            position = pos;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_student_practice);
        setTitle("Student Account");

        Intent intent = getIntent();
        mTeacherId = intent.getStringExtra("teacher_id");
        mTeacherAlphaNumericId = intent.getStringExtra("teacher_alphanumeric_id");
        mStudentAlphaNumericId = intent.getStringExtra("student_alphanumeric_id");
        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // A placeholder tab with an empty title and a bare Fragment fills the host until addTabs
        // clears all tabs and adds the real ones.
        mTabhost.addTab(mTabhost.newTabSpec("TEMP").setIndicator(getTabIndicator(this, "")), Fragment.class, null);
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
    }
    @Override
    protected void onStart() {
        // Runs on every start, so returning to this screen reloads the classes and rebuilds the
        // tabs.
        fetchClasses();
        super.onStart();
    }
    @Override
    protected void onStop() {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
            Progressor.dismiss(this);
        }
        super.onStop();
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Show Help
        if(Utils.isFirstTime(this, key)){
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }
    }

    @Override
    public void onBackPressed(){
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    final void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    final void showBusy(boolean flag) {
        if(flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }
    final void fetchClasses(){

        // Offline, only a toast is shown; no request is queued, and the current tabs stay as they
        // are.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        final StringRequest req = new StringRequest(Request.Method.POST, URL_get_students, new Response.Listener<String>() {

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

                Map<String, String> params = new HashMap<String, String>();
                params.put("teacher_id", mTeacherId);

                Utils.dumpParams(URL_get_students, params);
                return params;
            }

        };
        mRequest = req;
        Extension.addToRequestQueue(this, req, request_tag, false);
    }
    /**
     * Expects a JSON object with a "classes" array; entries for which parseJsonObject returns null
     * are skipped. An empty array leaves the existing tabs untouched, and a parse error is only
     * logged.
     */
    final void dataLoaded(String json){
        Extension.log("dataLoaded(): " + json);

        try {
            JSONObject root = new JSONObject(json);

            mData = new ArrayList<>();
            JSONArray ar = root.getJSONArray("classes");
            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JSMClass cls = JSMClass.parseJsonObject(obj);
                if (cls != null)
                    mData.add(cls);
            }
            if (mData.size() > 0) {
                sortData();
                addTabs();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("SMStudentsFrag", "JSONException occurred while parsing data in SMStudentsFragment.java: " + e.getMessage());
        }
    }

    /**
     * Puts classes whose cls is not all digits first, then numeric ones in ascending order; for
     * example "10", "LKG", "2" becomes "LKG", "2", "10". Collections.sort is stable, so
     * non-numeric classes keep their order from the reply.
     */
    final void sortData(){
        // sortData on class name
        Collections.sort(mData, new Comparator<JSMClass>() {
            @Override
            public int compare(JSMClass o1, JSMClass o2) {
                // if neither string is digits-only, they compare as equal
                if (!TextUtils.isDigitsOnly(o1.cls) && !TextUtils.isDigitsOnly(o2.cls))
                    return 0;
                // if first string is not a digit, it goes before the second
                if (!TextUtils.isDigitsOnly(o1.cls))
                    return -1;
                // if second string is not a digit, the first goes after the second
                if (!TextUtils.isDigitsOnly(o2.cls))
                    return 1;
                // both strings are digits-only, so let's compare numarical value
                int cl1 = Integer.parseInt(o1.cls);
                int cl2 = Integer.parseInt(o2.cls);
                if (cl1 < cl2)
                    return -1;
                if (cl1 > cl2)
                    return 1;
                // now values are implicitly equal
                return 0;
            }
        });
    }

    final void addTabs(){
        Extension.log("addTabs()");

        // remove all tabs
        mTabhost.clearAllTabs();

        // add new tabs
        for (int i = 0; i < mData.size(); i++) {

            final JSMClass clsobject = mData.get(i);
            Extension.log("adding tab: " + clsobject.toString());

            Bundle args = new Bundle();
            // Each fragment gets its own class object and the three ids through its arguments
            // bundle.
            args.putParcelable("classobject", mData.get(i));
            args.putString("teacher_id", mTeacherId);
            args.putString("teacherAlphaNumericId", mTeacherAlphaNumericId);
            args.putString("studentAlphaNumericId", mStudentAlphaNumericId);
            mTabhost.addTab(mTabhost.newTabSpec(clsobject.toString()).setIndicator(getTabIndicator(this, clsobject.toString())), StudentPracticeFragment.class, args);
        }

        // update all tabs
        mTabhost.postInvalidate();

        // Fix tab-widget width
        // ================================================================
        // 1. change tab-width from code

        final int tabWidth;
        float scale = getResources().getDisplayMetrics().density;
        // Converts 150 dp to pixels with rounding; at a density of 2.0 this gives 300 px.
        tabWidth = (int) (150 * scale + 0.5f);

        // Widths are set after all tabs exist, and every tab gets the same width, which the scroll
        // arithmetic below relies on.
        for (int i = 0; i < mTabhost.getTabWidget().getTabCount(); i++) {//Set tab-width
            mTabhost.getTabWidget().getChildTabViewAt(i).getLayoutParams().width = tabWidth;
        }

        // 2. get screen-width
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        final double screenWidth = size.x;

        // 3. handle tab-change events
        mTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // calculate no of tabs that can be shown fully
                int shownCompleteTabsCount = (int) ((Math.floor(screenWidth / tabWidth) - 1) / 2) * 2;

                // space remaining from filled space in incomplete tabs
                int remainingSpace = (int) ((screenWidth - tabWidth - (tabWidth * shownCompleteTabsCount)) / 2);

                int tabPos = mTabhost.getCurrentTab() * tabWidth;
                int leftTabsWidth = (shownCompleteTabsCount / 2) * tabWidth;
                // Continuing the example, tab 4 starts at 1200, so the offset is 1200 - 300 - 90 =
                // 810, which places the tab at 390 to 690 on screen, centred at 540. Early tabs
                // give negative offsets, which HorizontalScrollView clamps to its scroll range.
                int offset = tabPos - leftTabsWidth - remainingSpace;

                // scroll view to x,y = offset,0
                mHorizontalScrollView.scrollTo(offset, 0);
            }
        });
        // ================================================================
    }

    /**
     * Inflates a standalone tab label with no parent and sets its text; both the placeholder tab
     * and the class tabs use it.
     */
    private View getTabIndicator(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

}
