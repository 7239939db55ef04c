/*
 * Opens a chapter's content for a student in tabs, using the student id, chapter and subject name
 * taken from the launching intent. It builds a Q & A tab and a LESSONS tab and immediately POSTs
 * for the chapter's topics. Idea data is fetched only when a fragment calls fetchIdeaData through
 * LessonsListener. Each parsed result is cached in a field and pushed to the matching fragment if
 * that fragment exists yet; fragments created later can pull the cache through the listener
 * getters. Both requests share one tag, so onDestroy cancels whichever is still pending.
 */
package com.velritix.ane.AirTWShare.SugarMaths.StudentPanel;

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
import com.velritix.ane.AirTWShare.Models.JSMChapterEx1;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.IdeasFragment;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.LessonsFragment;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.QATypesFragment;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.LessonsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECTopic;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JIdeaDataItem;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolworkLessonsActivity extends FragmentActivity implements LessonsListener {

    /**
     * FragmentTabHost uses these tab tags as fragment tags, which lets dataLoaded and
     * ideaDataLoaded find fragments with findFragmentByTag.
     */
    private static final String TAG_QAS     = "tab_question_answers";
    private static final String TAG_LESSONS = "tab_lessons";
    private static final String TAG_IDEAS   = "tab_ideas";
    private static final String URL_get_topics  = "http://www.learning-app.example/app/get_topic_keywords_multimedia_1.php";
    private static final String URL_get_idea_data = "http://www.learning-app.example/app/get_expert_ideas.php";
    /**
     * Shared by the topics and ideas requests so that a single cancel in onDestroy covers both.
     */
    private static final String request_tag  = "tag_request_get_topics";

    private JSMChapterEx1 chapter;
    private int stud_id;
    private String subject_name;
    private FragmentTabHost mTabhost;
    /**
     * These caches hold the last non-empty parse results and are null until a response with items
     * arrives.
     */
    private List<JECTopic> topicList;
    private List<JIdeaDataItem> questionsList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_schoolwork_lessons);

        Intent intent = getIntent();
        // The student id defaults to 0 when the extra is absent.
        stud_id = intent.getIntExtra("stud_id", 0);
        chapter = intent.getParcelableExtra("chapter");
        subject_name = intent.getStringExtra("subject_name");

        Bundle args = new Bundle();
        args.putInt("stud_id", stud_id);
        args.putString("subject_name", subject_name);
        // Only the Q & A tab receives these arguments. The LESSONS tab gets null and reads the
        // chapter and topics through LessonsListener instead.
        args.putParcelable("chapter", chapter);

        mTabhost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, because it supplies the fragment manager and the
        // container id.
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        mTabhost.addTab(mTabhost.newTabSpec(TAG_QAS)
                        .setIndicator(getTabIndicator(mTabhost.getContext(), "Q & A"))
                ,QATypesFragment.class, args);

        mTabhost.addTab(mTabhost.newTabSpec(TAG_LESSONS)
                        .setIndicator(getTabIndicator(mTabhost.getContext(), "LESSONS"))
                ,LessonsFragment.class, null);

        // The request starts before the LESSONS fragment necessarily exists, which is why
        // dataLoaded both caches the topics and null-checks the fragment.
        getTopics();
    }

    /**
     * This overload takes a string resource id, which TextView.setText resolves.
     */
    private View getTabIndicator(final Context context, final int title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_lessons, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    private View getTabIndicator(final Context context, final String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_lessons, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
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

    /**
     * Checks connectivity and shows a toast if offline, then POSTs the student and chapter ids. A
     * successful reply goes to dataLoaded; a failure only dismisses the busy dialog and shows a
     * toast.
     */
    final void getTopics() {

        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_get_topics,
                new com.android.volley.Response.Listener<String>() {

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
                showToast("Failed to get response from server. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                params.put("stud_id", String.valueOf(stud_id));
                params.put("chapter_id", String.valueOf(chapter.chapter_id));
                params.put("getmultimedia", "yes");

                Utils.dumpParams(URL_get_topics, params);

                return params;
            }

        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    /**
     * Expects an object holding a "topics" array. Entries that JECTopic.parseJsonObject returns as
     * null are skipped. A missing key or malformed JSON lands in the catch block and shows an
     * error dialog.
     */
    final void dataLoaded(String response) {

        List<JECTopic> topics = new ArrayList<>();
        try {

            JSONObject obj = new JSONObject(response);
            JSONArray ar = obj.getJSONArray("topics");
            for(int i=0; i<ar.length(); i++) {

                JSONObject obj_t = ar.getJSONObject(i);
                JECTopic t = JECTopic.parseJsonObject(obj_t);
                if(t != null) topics.add(t);
            }

            // set data to fragment here
            if(topics.size() > 0) {
                topicList = topics;
                // This lookup is null when the LESSONS tab has not been created yet; that fragment
                // can then read topicList through getTopicsData.
                LessonsFragment fragment = (LessonsFragment)getSupportFragmentManager().findFragmentByTag(TAG_LESSONS);
                if(fragment != null) {
                    fragment.setData(topics);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "JSONException occurred while parson server response (in LessonsActivity.java): " + e.getMessage();
            Extension.log(msg);
            Utils.showMessage(this, "Error", msg);
        }
    }

    /**
     * Unlike dataLoaded, this expects a top-level JSON array, and it keeps only the non-null
     * results of JIdeaDataItem.parseJsonObject.
     */
    final void ideaDataLoaded(String jsonResponse) {

        List<JIdeaDataItem> questions = new ArrayList<>();
        try {

            JSONArray ar = new JSONArray(jsonResponse);
            for (int i=0; i<ar.length(); i++) {

                JSONObject obj = ar.getJSONObject(i);
                JIdeaDataItem qitem = JIdeaDataItem.parseJsonObject(obj);
                if(qitem != null) questions.add(qitem);
            }

            // An empty array keeps the previous questionsList.
            if(questions.size() > 0) {
                questionsList = questions;
                // No ideas tab is added in onCreate, so the lookup can be null; the cached list is
                // still reachable through getIdeaData.
                IdeasFragment fragment = (IdeasFragment)getSupportFragmentManager().findFragmentByTag(TAG_IDEAS);
                if(fragment != null) {
                    fragment.setData(questions);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "JSONException occurred while parsing server response (in LessonsActivity.java): " + e.getMessage();
            Extension.log(msg);
            Utils.showMessage(this, "ERROR", msg);
        }
    }

    @Override
    public void fetchIdeaData() {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_get_idea_data,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        ideaDataLoaded(response);
                    }
                }, new Response.ErrorListener() {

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

                params.put("stud_id", String.valueOf(stud_id));
                params.put("chapter_id", String.valueOf(chapter.chapter_id));
                params.put("getideas", "yes");

                Utils.dumpParams(URL_get_idea_data, params);
                return params;
            }

        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    @Override
    protected void onDestroy() {
        Extension.cancelPendingRequests(request_tag);
        // Dismisses any progress dialog left showing for this activity when a request is cancelled
        // before its listener runs.
        Progressor.dismiss(this);
        super.onDestroy();
    }

    @Override
    public JSMChapterEx1 getChapter() {
        // This getter and the three below it back LessonsListener for the hosted fragments; the
        // two list getters return null until a load has produced items.
        return chapter;
    }

    @Override
    public List<JECTopic> getTopicsData() {
        return topicList;
    }

    @Override
    public int getStudId() {
        return stud_id;
    }

    @Override
    public List<JIdeaDataItem> getIdeaData() {
        return questionsList;
    }
}
