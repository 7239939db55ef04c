/*
 * Loads the lesson plan for the student and chapter passed in the Intent, then shows it as five
 * fixed section tabs that fragments fill in through the LessonPlanListener methods. A POST fetch
 * runs on create, and only a response that parses into mLessonPlan leads to addTabs, so the
 * fragments, and the listener calls they make on mLessonPlan, exist only after a successful load.
 * Section names "aim", "action", "analyse", "application" and "assessment" select the plan's
 * matching point list. Submit first checks that every section has at least one point, then posts
 * the plan's id.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.LessonPlan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JLPPoint;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JLessonPlan;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Manages various sections/fragments of Lesson Plan.
 */
public class LessonPlanActivity extends FragmentActivity implements LessonPlanListener {

    // Behavior vars
    private static final String request_tag = "request_get_lessonplan";
    private static final String URL_get_lessonplan = "https://www.lessons.example/api/get_lessonplan.php";
    private static final String URL_submit_lessonplan = "https://www.lessons.example/api/submit_lessonplan.php";

    // Options - fixed
    private static final String TAG_AIM = "tab_aim";
    /**
     * Tabs are added in the order aim, action, analyse, application, assessment, and
     * onClickedSubmit relies on that order to turn a section index into a tab position.
     */
    private static final String TAG_ACTION = "tab_action";
    private static final String TAG_ANALYSE = "tab_analyse";
    private static final String TAG_APPLICATION = "tab_application";
    private static final String TAG_ASSESSMENT = "tab_assessment";

    // UI stuff
    private HorizontalScrollView mHorizontalScrollView;
    /**
     * Sits inside mHorizontalScrollView, which the tab-change listener scrolls to keep the chosen
     * tab near the screen centre.
     */
    private FragmentTabHost mTabhost;

    // Data
    private int stud_id;
    private int chapter_id;
    /**
     * Stays null if the fetch fails or its JSON does not parse, and in that case no tabs are
     * added.
     */
    private JLessonPlan mLessonPlan;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_lesson_plan);
        Intent i = getIntent();
        // Falls back to 0 when the extra is absent, and the value is posted as is in the fetch
        // request.
        stud_id = i.getIntExtra("stud_id", 0);
        chapter_id = i.getIntExtra("chapter_id", 0);
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // The host must be set up before any addTab call, but the tabs themselves are added only
        // once the lesson plan has loaded.
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        getLessonPlan();
    }

    /**
     * Takes a string resource id for the title, while addTabs uses the String overload below.
     */
    private View getTabIndicator(Context context, int title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_lessons, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    private View getTabIndicator(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_lessons, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    private final void addTabs() {
        // Clearing first means that running the load again replaces the five tabs rather than
        // adding a second set.
        mTabhost.clearAllTabs();
        mTabhost.addTab(mTabhost.newTabSpec(TAG_AIM).setIndicator(getTabIndicator(mTabhost.getContext(), "AIM")), AimFragment.class, null);
        mTabhost.addTab(mTabhost.newTabSpec(TAG_ACTION).setIndicator(getTabIndicator(mTabhost.getContext(), "ACTION")), ActionFragment.class, null);
        mTabhost.addTab(mTabhost.newTabSpec(TAG_ANALYSE).setIndicator(getTabIndicator(mTabhost.getContext(), "ANALYSE")), AnalyseFragment.class, null);
        mTabhost.addTab(mTabhost.newTabSpec(TAG_APPLICATION).setIndicator(getTabIndicator(mTabhost.getContext(), "APPLICATION")), ApplicationFragment.class, null);
        mTabhost.addTab(mTabhost.newTabSpec(TAG_ASSESSMENT).setIndicator(getTabIndicator(mTabhost.getContext(), "ASSESSMENT")), AssessmentFragment.class, null);

        // Adjust width
        float density = getResources().getDisplayMetrics().density;
        // This is 150 dp converted to pixels and rounded, so density 2.0 gives 300 px, and the
        // scroll arithmetic depends on every tab having this width.
        final double tabWidth = (int) (150 * density + 0.5f);   // in pixels
        for (int i = 0; i < mTabhost.getTabWidget().getTabCount(); i++) {
            View tabview = mTabhost.getTabWidget().getChildTabViewAt(i);
            ViewGroup.LayoutParams layoutParams = tabview.getLayoutParams();
            // This changes the existing layout params of each tab view so that all tabs share the
            // same fixed width.
            layoutParams.width = (int) tabWidth;
        }

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        final double screenWidth = size.x;
        // Keep the selected tab scrolled towards the middle of the screen
        mTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // With a 1080 px screen and 300 px tabs, floor(3.6) - 1 gives 2 tabs that fit
                // beside the selected one.
                int maxTextTabsCount = (int) (Math.floor(screenWidth / tabWidth) - 1);
                // Rounding down to an even count leaves the same number of tabs on each side of
                // the selected tab.
                maxTextTabsCount = maxTextTabsCount / 2 * 2;
                int actualLeftPosition = (int) ((screenWidth - tabWidth - tabWidth * maxTextTabsCount) / 2);
                int leftViewPortPos = (int) (mTabhost.getCurrentTab() * tabWidth);
                int midRightPos = (int) (maxTextTabsCount / 2 * tabWidth);
                // Continuing the example, selecting tab 3 gives 900 - 300 - 90 = 510, which puts
                // that tab at 390 to 690 on screen, centred at 540. Tab 0 gives a negative value,
                // which HorizontalScrollView clamps to 0.
                int scrollTo = leftViewPortPos - midRightPos - actualLeftPosition;
                mHorizontalScrollView.scrollTo(scrollTo, 0);
            }
        });
    }


    // Shows or hides the busy indicator
    final void showBusy(boolean enable) {
        // Each showBusy(true) before a request is matched by showBusy(false) in both its success
        // and error callbacks.
        if (enable)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    //
    // NETWORK
    //

    final void getLessonPlan() {
        // With no connection, only a toast appears and no request is sent, so the tab host stays
        // empty.
        if (!Utils.isInternetConnected(this))
            Utils.showShortToast(this, "NO INTERNET!\nPlease check your internet connection and try again.");
        else {
            showBusy(true);
            // Request a string response
            final String url = URL_get_lessonplan;
            // Volley delivers both callbacks on the main thread. On error the indicator is hidden
            // and the error is logged, but no tabs are built.
            StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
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
                }
            }) {
                // Volley calls this when it builds the request body, sending the entries as form
                // fields.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Submit params
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("chapter_id", String.valueOf(chapter_id));
                    params.put("getlessonplan", "yes");
                    Utils.dumpParams(url, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }

    private void dataLoaded(String response) {
        // Add tabs now
        final String[] tagsList = new String[]{TAG_AIM, TAG_ACTION, TAG_ANALYSE, TAG_APPLICATION, TAG_ASSESSMENT};
        try {
            // If parsing throws, mLessonPlan keeps its old value, addTabs is skipped, and the
            // exception message is shown in a dialog.
            mLessonPlan = JLessonPlan.parseJson(response);
            Extension.log("Adding tabs...");
            addTabs();
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            Extension.log(msg);
            Utils.showMessage(this, "Error", msg);
        }
    }

    //
    // LessonPlanListener
    //

    @Override
    public int getStudentId() {
        return stud_id;
    }

    @Override
    public int getChapterId() {
        return chapter_id;
    }

    @Override
    public List<JLPPoint> getData(String section) {
        Extension.log("getData(): section=" + section);
        // Matching is exact and case-sensitive, and any other name returns null. The section names
        // here differ from the TAG_ tab tags.
        List<JLPPoint> list = section.contentEquals("aim") ? mLessonPlan.aim :
                (section.contentEquals("action") ? mLessonPlan.action :
                        (section.contentEquals("analyse") ? mLessonPlan.analyse :
                                (section.contentEquals("application") ? mLessonPlan.application :
                                        (section.contentEquals("assessment") ? mLessonPlan.assessment :
                                                null))));
        return list;
    }

    @Override
    public void onPointAdded(String section, JLPPoint point) {
        Extension.log("onPointAdded(): section: " + section);
        // A section name that matches none of the five is ignored, and the point is dropped.
        if (section.contentEquals("aim")) {
            mLessonPlan.aim.add(point);
        } else if (section.contentEquals("action")) {
            mLessonPlan.action.add(point);
        } else if (section.contentEquals("analyse")) {
            mLessonPlan.analyse.add(point);
        } else if (section.contentEquals("application")) {
            mLessonPlan.application.add(point);
        } else if (section.contentEquals("assessment")) {
            mLessonPlan.assessment.add(point);
        }
    }

    @Override
    public void onPointUpdated(String section, int position, String text) {
        if (section.contentEquals("aim")) {
            // The position must be a valid index in that section's list, otherwise List.get
            // throws. The point's text is replaced in place.
            mLessonPlan.aim.get(position).point = text;
        } else if (section.contentEquals("action")) {
            mLessonPlan.action.get(position).point = text;
        } else if (section.contentEquals("analyse")) {
            mLessonPlan.analyse.get(position).point = text;
        } else if (section.contentEquals("application")) {
            mLessonPlan.application.get(position).point = text;
        } else if (section.contentEquals("assessment")) {
            mLessonPlan.assessment.get(position).point = text;
        }
    }

    @Override
    public void onClickedSubmit() {
        // Validate: must have at least 1 point in each category
        // in case of failure, select that category
        boolean all_sections_have_points = true;
        // This is the index of the first empty section in tab order. For example, if aim and
        // action have points but analyse is empty, it is 2, and the ANALYSE tab gets selected.
        int failed_tab = 0;
        Object[] lists = new Object[]{
                mLessonPlan.aim, mLessonPlan.action, mLessonPlan.analyse, mLessonPlan.application, mLessonPlan.assessment
        };
        for (int i = 0; i < lists.length; i++) {
            // The Object[] loses the generic type, so each entry is cast back to a point list.
            List<JLPPoint> l = (List<JLPPoint>) lists[i];
            if (l.size() < 1) {
                all_sections_have_points = false;
                failed_tab = i;
                break;
            }
        }
        // Do submit
        if (!all_sections_have_points) {
            Utils.showMessage(this, "Info", "You must add at least one point in each section to submit the Lesson Plan.");
            // Switching tabs here also fires onTabChanged, which scrolls the strip to that tab.
            mTabhost.setCurrentTab(failed_tab);
        } else {
            submitLessonPlan();
        }
    }

    final void submitLessonPlan() {
        if (!Utils.isInternetConnected(this))
            Utils.showShortToast(this, "NO INTERNET!\nPlease check your internet connection and try again.");
        else {
            showBusy(true);
            // Request a string response
            final String url = URL_submit_lessonplan;
            StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: " + response);
                    onLessonPlanSubmitted(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Submit params
                    Map<String, String> params = new HashMap<String, String>();
                    // Only the plan id and a flag are posted, and the point lists are not part of
                    // this request.
                    params.put("lessonplan_id", String.valueOf(mLessonPlan.lessonplan_id));
                    params.put("submitlp", "yes");
                    Utils.dumpParams(url, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }

    /**
     * The response body is not inspected, so any successful HTTP reply shows this dialog. Only its
     * Ok button closes it, and the activity stays open.
     */
    final void onLessonPlanSubmitted(String response) {
        // Show success message
        new AlertDialog.Builder(this).setMessage("\nThank you for submitting. We will review it and update you if any changes are needed.\n").setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
