/*
 * Tabbed screen that loads a student's exam schedule and shows it in an upcoming tab and a
 * finished tab. It also implements ExamsListener, which the tab fragments use to read the loaded
 * lists, read the reminder types, and ask the server to save or delete a reminder. onStart fetches
 * the schedule on every start. dataLoaded sorts the exams by their finished flag and pushes each
 * list into whichever tab fragment the fragment manager holds. Fragments can also pull the lists
 * through the getters when they resume. onStop cancels all three tagged request kinds, and the add
 * button leads into the exam-type selection flow.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JExamItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.ExamsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JExamReminder;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMExamsActivity extends FragmentActivity implements ExamsListener {

    /**
     * All three endpoints take POST form parameters built in the getParams overrides below.
     */
    private static final String URL_getexams            = "http://www.school-portal.example/app/get_examschedule.php";
    private static final String URL_save_reminder       = "http://www.school-portal.example/app/save_examreminder.php";
    private static final String URL_delete_reminder     = "http://www.school-portal.example/app/delete_examreminder.php";

    /**
     * Each tag is used once to queue a request and once in onStop to cancel it, so each must stay
     * unique per request kind.
     */
    private static final String request_tag = "tag_request_getexams";
    private static final String request_tag_save_reminder = "tag_save_reminder";
    private static final String request_tag_delete_reminder = "tag_delete_reminder";

    /**
     * These tags name the tabs in onCreate and are looked up again with findFragmentByTag in
     * dataLoaded, so both places must use the same values.
     */
    private static final String TAG_UPCOMING = "tab_upcoming";
    private static final String TAG_FINISHED = "tab_finished";

    /**
     * Key for the one-time help popup in onPostResume, with msg as its text.
     */
    private static final String key = "student_panel_exams";
    private static final String msg = "Here you should update the upcoming Exams in your School.";

    private FragmentTabHost mTabhost;

    /**
     * These lists stay null until the first response is parsed, so the ExamsListener getters can
     * return null before then.
     */
    List<JExamItem> mUpcomingExams;
    List<JExamItem> mFinishedexams;
    List<JExamReminder> mReminderTypes;

    /**
     * Falls back to 0 when the launching intent has no "stud_id" extra.
     */
    int stud_id;  // student id
    String stud_class; // student class

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_exams);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);
        stud_class = intent.getStringExtra("stud_class");

        setTitle("Exams");

        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab, because the tab host needs the fragment manager and the
        // content container id to place tab fragments.
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // add tabs
        mTabhost.addTab(mTabhost.newTabSpec(TAG_UPCOMING).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_upcoming)), SMExamsUpcomingFragment.class, null);
        mTabhost.addTab(mTabhost.newTabSpec(TAG_FINISHED).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_finished)), SMExamsFinishedFragment.class, null);

        // force re-draw the views inside tabs
        mTabhost.setCurrentTab(1);
        mTabhost.setCurrentTab(0);
    }

    private View getTabIndicator(Context context, int title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_points_history, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        // This is the int overload of setText, so title is read as a string resource id, such as
        // R.string.tab_upcoming.
        tv.setText(title);
        return view;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The schedule is refetched on every start, so returning from the add-exam flow reloads
        // both tabs.
        fetchExams();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The help popup appears only when Utils.isFirstTime reports true for this screen's key.
        if (Utils.isFirstTime(this, key)) {
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }
    }

    @Override
    protected void onStop() {
        // All three request kinds are cancelled so that no response listener shows toasts or
        // touches the spinner after the screen stops.
        Extension.cancelPendingRequests(request_tag);
        Extension.cancelPendingRequests(request_tag_save_reminder);
        Extension.cancelPendingRequests(request_tag_delete_reminder);

        super.onStop();
    }

    public void onClickAddExam(View v) {
        // The event is tracked before navigating. SMExamTypesActivity finishes when its schedule
        // screen returns, so the user lands back here and onStart reloads the lists.
        Utils.trackStudentPanelEvent(this, String.valueOf(stud_id), "addexam");

        // user wants to add a new entry to his/her exam schedule
        Intent intent = new Intent(this, SMExamTypesActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("stud_class", stud_class);
        startActivity(intent);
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

    final void fetchExams() {
        // When offline, no request is made and any lists loaded earlier stay as they are.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_getexams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        dataLoaded(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Failed to get response from server. Check internet connection and try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The schedule is requested per student, with "get" set to "examschedule" to
                // select this query.
                params.put("stud_id", String.valueOf(stud_id));
                params.put("get", "examschedule");
                Utils.dumpParams(URL_getexams, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    /* JSON response from above URL holds an "exams" array (split into upcoming
    * and finished exams) and a "reminders" array of reminder types.
    * */
    final void dataLoaded(String json) {
        // The fields are replaced before parsing, so a parse failure partway leaves whatever was
        // added so far in them. The fragments keep their old rows until they next resume or are
        // given new data.
        mUpcomingExams = new ArrayList<JExamItem>();
        mFinishedexams = new ArrayList<JExamItem>();
        mReminderTypes = new ArrayList<JExamReminder>();

        try {
            JSONObject root = new JSONObject(json);
            JSONArray ar = root.getJSONArray("exams");
            for (int i = 0; i < ar.length(); i++) {
                // Entries that parseJsonObject returns as null are skipped, not added to either
                // list.
                JExamItem ei = JExamItem.parseJsonObject(ar.getJSONObject(i));
                if (ei != null) {
                    // For example, three exams whose finished flags are false, true and false give
                    // two upcoming exams and one finished exam.
                    if (ei.exam_finished)
                        mFinishedexams.add(ei);
                    else
                        mUpcomingExams.add(ei);
                }
            }

            // optJSONArray returns null when "reminders" is absent, so the loop does not run and
            // the reminder list stays empty. A missing "exams" array, in contrast, throws and ends
            // in the toast below.
            JSONArray ar1 = root.optJSONArray("reminders");
            for (int i = 0; ar1 != null && i < ar1.length(); i++) {
                JExamReminder reminder_item = JExamReminder.parseJsonObject(ar1.getJSONObject(i));
                if (reminder_item != null)
                    mReminderTypes.add(reminder_item);
            }

            // A tab fragment not yet in the fragment manager is skipped here. It can still read
            // the list through the getters when it resumes.
            SMExamsUpcomingFragment ef = (SMExamsUpcomingFragment) getSupportFragmentManager().findFragmentByTag(TAG_UPCOMING);
            if (ef != null)
                ef.setData(mUpcomingExams);

            SMExamsFinishedFragment ff = (SMExamsFinishedFragment) getSupportFragmentManager().findFragmentByTag(TAG_FINISHED);
            if (ff != null)
                ff.setData(mFinishedexams);
        }
        catch (JSONException jex) {
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing Json response (in SMExamsActivity.java): " + jex.getMessage());
            showToast("Failed to read exam schedule from server. Please try again.");
        }
    }

    // ------------- [ implementation of ExamsListener interface ] -----------

    @Override
    public List<JExamItem> getUpcomingExamsData() {
        // Returns null until dataLoaded has run.
        return mUpcomingExams;
    }

    @Override
    public List<JExamItem> getFinishedExamsData() {
        return mFinishedexams;
    }

    @Override
    public int getStudentId() {
        // The same id sent with every request here, passed on to the fragments for their own
        // launches.
        return stud_id;
    }

    @Override
    public List<JExamReminder> getReminderTypes(){
        // Returns null until dataLoaded has run, and an empty list when the response had no
        // "reminders" array.
        return mReminderTypes;
    }

    @Override
    public void sendReminderToServer(final int exam_id, final int reminder_id) {
        // Offline calls return after a toast without sending anything; nothing local records the
        // reminder either way, and only the toast reports the outcome.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_save_reminder,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        showToast("Reminder has been set!");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Error connecting to server. Check internet connection and try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("exam_id", String.valueOf(exam_id));
                params.put("reminder_id", String.valueOf(reminder_id));
                // The "savereminder" flag travels with the student, exam and reminder ids; exam_id
                // and reminder_id are final so the getParams override can read them.
                params.put("savereminder", "yes");
                Utils.dumpParams(URL_save_reminder, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag_save_reminder, false);

    }

    @Override
    public void deleteReminderFromServer(final int exam_id, final int reminder_id) {
        // Mirrors sendReminderToServer, with its own endpoint, its own tag and a "deletereminder"
        // flag.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_delete_reminder,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        showToast("Reminder deleted!");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Error connecting to server. Check internet connection and try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("exam_id", String.valueOf(exam_id));
                params.put("reminder_id", String.valueOf(reminder_id));
                params.put("deletereminder", "yes");
                Utils.dumpParams(URL_delete_reminder, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag_delete_reminder, false);

    }
}
