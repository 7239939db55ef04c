/*
 * Shows a teacher's classes as horizontally scrolling tabs, each hosting an SMTasksFragmentEx with
 * that class's assignment status. On every resume it posts the teacher id to the server with
 * Volley. dataLoaded parses the classes array and sorts it. On the first load it builds one tab
 * per class; later loads push the fresh class data into the existing fragments, found by tag. The
 * activity also serves as the TeacherPanelListener for its fragments: it returns the ids read from
 * the starting intent and reports both caches as never dirty.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.TeacherPanelListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSClass;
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

public class TasksStatusActivity extends FragmentActivity implements TeacherPanelListener
{

    /**
     * Key passed to Utils.isFirstTime, and also used as the help dialog's fragment tag.
     */
    private static final String key = "teacher_panel_assignment_status";
    private static final String msg =
            "\nYou can see if the " +
                    "students have completed the assignments here.\n";

    ArrayAdapter<String> adapter;
    String[] actions = {"Classwise", "Datewise", "Pending", "Completed", "All"};

    /**
     * Null until dataLoaded parses a response. onResume uses this to tell a first load from a
     * return visit.
     */
    List<JTSClass> mData;

    Handler mHandler;

    private FragmentTabHost mTabhost;
    private int curtab = -1;

    private String mTeacherId;
    String mTeacherAlphaNumericId;
    String mStudentAlphaNumericId;
    private HorizontalScrollView mHorizontalScrollView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_tasks_status);
        setTitle("Assignment Status");

        Intent intent = getIntent();

        mTeacherId = intent.getStringExtra("teacher_id");
        mTeacherAlphaNumericId = intent.getStringExtra("teacher_alphanumeric_id");
        mStudentAlphaNumericId = intent.getStringExtra("student_alphanumeric_id");

        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);

        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // Add an empty placeholder tab
        mTabhost.addTab(mTabhost.newTabSpec("TEMP").setIndicator(getTabIndicator(this, "")), Fragment.class, null);

        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);

        mData = null;

        mHandler = new Handler();
    }

    private View getTabIndicator(Context context, String title)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mData != null)
        {
            curtab = mTabhost.getCurrentTab();
        } else
        {
            // With no data yet, all tabs, the placeholder included, are removed so the tab count
            // drops to zero. dataLoaded reads that as a first load and builds the tabs fresh.
            mTabhost.setCurrentTab(0);
            mTabhost.clearAllTabs();
        }

        // Runs on every resume, so returning to this screen refreshes the assignment status.
        fetchTasks();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // The help popup appears only when Utils.isFirstTime reports this key as new.
        if (Utils.isFirstTime(this, key))
        {
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }
    }

    final void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag)
    {
        if (flag)
        {
            Progressor.show(this, "", "Please wait...");
        } else
        {
            Progressor.dismiss();
        }
    }

    final void showMessage(String title, String msg)
    {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        })
                .create().show();
    }

    final private static String URL_get_tasks = "https://www.app-server.example/api/getteacher_tasksclasses.php";
    final private static String request_tag_gettasks = "tag_gettasks";

    final void fetchTasks()
    {
        // With no connection no request is sent, so the tabs keep whatever they showed before.
        if (!Utils.isInternetConnected(this))
        {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        } else
        {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_get_tasks,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            // The busy indicator is hidden on both the success path and the error
                            // path, so it does not stay on screen.
                            showBusy(false);

                            Extension.log("SUCCESS.RESPONSE: " + response);

                            dataLoaded(response);
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showBusy(false);

                            Extension.log("ERROR.RESPONSE: " + error.getMessage());

                            showToast("Error getting tasks! Check internet connection and try again.");
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    Map<String, String> params = new HashMap<>();

                    params.put("teacher_id", mTeacherId);
                    params.put("getclasses", "yes");

                    Utils.dumpParams(URL_get_tasks, params);

                    return params;
                }
            };

            Extension.addToRequestQueue(this, req, request_tag_gettasks, false);
        }
    }

    final void dataLoaded(String json)
    {
        Extension.log("dataLoaded(): " + json);

        // Read before parsing. Zero tabs means onResume cleared the placeholder, so tabs are built
        // rather than updated.
        boolean firsttime = mTabhost.getTabWidget().getTabCount() == 0;

        try
        {
            JSONObject jObj = new JSONObject(json);

            JSONArray ar = jObj.getJSONArray("classes");

            mData = new ArrayList<>();

            for (int i = 0; i < ar.length(); i++)
            {
                // Entries for which parseJsonObject returns null are dropped.
                JTSClass c = JTSClass.parseJsonObject(ar.getJSONObject(i));

                if (c != null)
                {
                    mData.add(c);
                }
            }

            // An empty classes array leaves the tabs unchanged and shows no message.
            if (mData.size() > 0)
            {
                sortData();

                if (firsttime)
                {
                    addTabs();
                } else
                {
                    updateTabs();
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();

            Extension.log(e.getMessage());

            // A missing classes key or malformed JSON ends up here, and the parser's message is
            // shown in a dialog.
            showMessage("Error", e.getMessage());
        }
    }

    /**
     * Puts class names that are not all digits first, compared as strings, then all-digit names
     * compared numerically. For example, "B", "10" and "2" sort as "B", "2", "10".
     */
    final void sortData()
    {
        Collections.sort(mData, new Comparator<JTSClass>()
        {
            @Override
            public int compare(JTSClass o1, JTSClass o2)
            {
                int result;

                if (TextUtils.isDigitsOnly(o1.class_name) == false && TextUtils.isDigitsOnly(o2.class_name) == false)
                {
                    result = o1.class_name.compareTo(o2.class_name);
                } else if (TextUtils.isDigitsOnly(o1.class_name) == false)
                {
                    // Reached only when o1 is not all digits and o2 is, so the result here is -1
                    // and the non-digit name goes first.
                    result = TextUtils.isDigitsOnly(o2.class_name) ? -1 : 0;
                } else if (TextUtils.isDigitsOnly(o2.class_name) == false)
                {
                    result = 1;
                } else
                {
                    // Both names are all digits here, so they are compared as numbers: "2" sorts
                    // before "10", although string order would put "10" first.
                    int cl1 = Integer.parseInt(o1.class_name);
                    int cl2 = Integer.parseInt(o2.class_name);

                    if (cl1 < cl2)
                    {
                        result = -1;
                    } else if (cl1 > cl2)
                    {
                        result = 1;
                    } else
                    {
                        result = 0;
                    }
                }

                return result;
            }
        });
    }

    final void addTabs()
    {
        int i;

        for (i = 0; i < mData.size(); i++)
        {
            JTSClass clsobject = mData.get(i);
            Bundle args = new Bundle();
            // Each tab's fragment gets its class and the three ids. The class's toString() serves
            // as both the tab tag and the indicator text. updateTabs later finds the fragment by
            // that same tag.
            args.putParcelable("classobject", mData.get(i));
            args.putString("teacher_id", mTeacherId);
            args.putString("teacherAlphaNumericId", mTeacherAlphaNumericId);
            args.putString("studentAlphaNumericId", mStudentAlphaNumericId);

            mTabhost.addTab(mTabhost.newTabSpec(clsobject.toString()).setIndicator(getTabIndicator(this, clsobject.toString())), SMTasksFragmentEx.class, args);
        }

        /*Give every tab a fixed width*/
        float scale = getResources().getDisplayMetrics().density;
        // Converts 150 dp to pixels with rounding. At density 2.0 this gives (int)(300.5) = 300
        // px.
        final double tabWidth = (int) (150 * scale + 0.5f);

        for (i = 0; i < mTabhost.getTabWidget().getTabCount(); i++)
        {
            View tabView = mTabhost.getTabWidget().getChildTabViewAt(i);
            ViewGroup.LayoutParams layoutParams = tabView.getLayoutParams();
            // Every tab gets the same width, which lets the tab strip grow wider than the screen
            // and scroll.
            layoutParams.width = (int) tabWidth;
        }

        //compute window screen width in pixels
        Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final double screenWidth = size.x;

        mTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                //number of complete tabs that fit on screen, minus one
                int shownCompleteTabsCount = (int) ((int) Math.floor(screenWidth / tabWidth) - 1.0);
                //.. rounding down to even number
                shownCompleteTabsCount = (shownCompleteTabsCount / 2) * 2;

                // width of half part when one additional tab is taken
                double standardSpaceWidth = screenWidth - tabWidth - (tabWidth * shownCompleteTabsCount);
                standardSpaceWidth = standardSpaceWidth / 2;

                // Scrolls so the selected tab is centred, with an even number of whole tabs around
                // it. Example: a 1080 px screen with 300 px tabs gives floor(3.6) - 1 = 2 side
                // tabs and a margin of (1080 - 300 - 600) / 2 = 90. For tab 3 the scroll is 900 -
                // 300 - 90 = 510, which places the tab 390 px from the left edge.
                int tabPos = (int) (mTabhost.getCurrentTab() * tabWidth);

                tabPos -= (int) ((shownCompleteTabsCount / 2) * tabWidth);
                //compensate for free spaces while scrolling to the first and last tab strip
                tabPos -= (int) standardSpaceWidth;

                //scroll to target position
                mHorizontalScrollView.scrollTo(tabPos, 0);
            }
        });


        for (i = 0; i < mData.size(); i++)
        {
            // Selecting each tab in turn makes the tab host create each class's fragment under its
            // tag, so updateTabs can find them later. The loop ends by returning to the first tab.
            mTabhost.setCurrentTab(i);
        }

        mTabhost.setCurrentTab(0);
    }

    final void updateTabs()
    {
        for (int i = 0; i < mData.size(); i++)
        {
            mData.get(i).toString();

            // The lookup depends on the tab tag being the class's toString(), as set in addTabs. A
            // class that had no tab at the first load finds no fragment and is skipped.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(mData.get(i).toString());

            if (fragment != null)
            {
                if (fragment instanceof SMTasksFragmentEx)
                {
                    SMTasksFragmentEx tf = (SMTasksFragmentEx) fragment;
                    tf.updateData(mData.get(i));
                }
            }
        }
    }

    @Override
    public String getTeacherId()
    {
        return mTeacherId;
    }

    @Override
    public String getTeacherAlphaNumericId()
    {
        return mTeacherAlphaNumericId;
    }

    @Override
    public String getStudentAlphaNumericId()
    {
        return mStudentAlphaNumericId;
    }

    @Override
    public boolean isStudentsCacheDirty()
    {
        // Always false, and both setters ignore their argument. To its fragments this screen
        // reports both caches as clean.
        return false;
    }

    @Override
    public void setStudentsCacheDirty(boolean dirty)
    {

    }

    @Override
    public boolean isTaskCacheDirty()
    {
        return false;
    }

    @Override
    public void setTaskCacheDirty(boolean flag)
    {

    }
}
