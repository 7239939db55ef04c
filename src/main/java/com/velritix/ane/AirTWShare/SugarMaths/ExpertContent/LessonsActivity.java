/*
 * Loads one chapter's lesson topics and expert ideas for a student and hands them to three tabbed
 * fragments. The student id, chapter and subject name arrive as intent extras; only the Q&A tab
 * gets them as fragment arguments, while the lessons and ideas tabs read them back through the
 * LessonsListener methods at the end of the class. Topics are requested as soon as the activity is
 * created, and ideas only when a fragment calls fetchIdeaData. Each response is parsed into
 * topicList or questionsList, which stay as shared state, and then pushed straight to the matching
 * fragment if it already exists.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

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

public class LessonsActivity extends FragmentActivity implements LessonsListener {
    private static final String TAG_QAS = "tab_question_answers";
    private static final String TAG_LESSONS = "tab_lessons";
    private static final String TAG_IDEAS = "tab_ideas";
    private FragmentTabHost mTabhost;

    private static final String URL_get_topics = "https://www.learnapp.example/content/get_topic_keywords_multimedia_1.php";
    private static final String URL_get_idea_data = "https://www.learnapp.example/content/get_expert_ideas.php";
    private static final String request_tag = "tag_request_get_topics";

    /**
     * Defaults to 0 when the launching intent has no "stud_id" extra; it is sent as a POST
     * parameter in both requests.
     */
    private int stud_id;

    /**
     * Stays null until a response with at least one topic is parsed; LessonsFragment treats null
     * as "nothing loaded yet".
     */
    private List<JECTopic> topicList;
    /**
     * Filled by ideaDataLoaded from the ideas response and exposed through getIdeaData.
     */
    private List<JIdeaDataItem> questionsList;

    private JSMChapterEx1 chapter;
    private String subject_name;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_lessons);

        Intent intent = getIntent();
        this.stud_id = intent.getIntExtra("stud_id", 0);
        this.chapter = intent.getParcelableExtra("chapter");
        this.subject_name = intent.getStringExtra("subject_name");

        // This bundle goes only to the Q&A tab, because the other two tabs pass null and pull the
        // same values from the activity through the listener.
        Bundle args = new Bundle();
        args.putInt("stud_id", stud_id);
        args.putString("subject_name", subject_name);
        args.putParcelable("chapter", chapter);

        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // FragmentTabHost uses each tab spec's tag as its fragment's tag, which is what lets
        // dataLoaded and ideaDataLoaded find the live fragment with findFragmentByTag.
        mTabhost.addTab(mTabhost.newTabSpec("tab_question_answers").setIndicator(getTabIndicator(mTabhost.getContext(), "Q & A")), QATypesFragment.class, args);
        mTabhost.addTab(mTabhost.newTabSpec("tab_lessons").setIndicator(getTabIndicator(mTabhost.getContext(), "LESSONS")), LessonsFragment.class, null);
        mTabhost.addTab(mTabhost.newTabSpec("tab_ideas").setIndicator(getTabIndicator(mTabhost.getContext(), "IDEAS")), IdeasFragment.class, null);

        // The topics request starts once the tabs exist, so when the response arrives dataLoaded
        // can look up the lessons fragment by its tag.
        getTopics();
    }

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

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every request calls this with true before it is queued and with false in both its success
     * and its error callbacks, so the dialog is dismissed whatever the outcome.
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * Does nothing but show a toast when the device is offline; otherwise it posts stud_id and
     * chapter_id with getmultimedia=yes, and the success callback hands the raw body to
     * dataLoaded.
     */
    final void getTopics() {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_topics,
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
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", stud_id + "");
                    params.put("chapter_id", chapter.chapter_id + "");
                    params.put("getmultimedia", "yes");
                    Utils.dumpParams(URL_get_topics, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(this,req, request_tag, false);
        }
    }

    /**
     * Expects an object with a "topics" array, for example {"topics":[...]}. Entries that
     * JECTopic.parseJsonObject returns null for are dropped. A missing "topics" key or malformed
     * JSON ends in the catch block with an error dialog.
     */
    final void dataLoaded(String response) {
        List<JECTopic> topics = new ArrayList<>();
        try {
            JSONObject jo = new JSONObject(response);
            JSONArray ar = jo.getJSONArray("topics");
            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JECTopic t = JECTopic.parseJsonObject(obj);
                if (t != null)
                    topics.add(t);
            }

            // An empty result leaves topicList and the fragment unchanged. If the lessons tab has
            // not been created yet, the stored topicList is picked up later by
            // LessonsFragment.onResume.
            if (topics.size() > 0) {
                topicList = topics;
                LessonsFragment lf = (LessonsFragment) getSupportFragmentManager().findFragmentByTag("tab_lessons");
                if (lf != null) {
                    lf.setData(topics);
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
     * Unlike dataLoaded, the ideas response must be a top-level JSON array; the items that parse
     * are kept and the rest are skipped.
     */
    final void ideaDataLoaded(String jsonResponse) {
        List<JIdeaDataItem> questions = new ArrayList<>();
        try {
            JSONArray ar = new JSONArray(jsonResponse);
            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JIdeaDataItem qitem = JIdeaDataItem.parseJsonObject(obj);
                if (qitem != null)
                    questions.add(qitem);
            }

            // Same rule as the topics path: at least one parsed item is needed before the shared
            // list is replaced and pushed to the ideas tab.
            if (questions.size() > 0) {
                this.questionsList = questions;
                IdeasFragment f = (IdeasFragment)getSupportFragmentManager().findFragmentByTag("tab_ideas");
                if (f != null) {
                    f.setData(questions);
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
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_idea_data,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            ideaDataLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Failed to get response from server. Check internet connection and try again.");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", stud_id + "");
                    params.put("chapter_id", chapter.chapter_id + "");
                    params.put("getideas", "yes");
                    Utils.dumpParams(URL_get_idea_data, params);
                    return params;
                }
            };

            // Uses the same request tag as the topics request.
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }

    @Override
    public JSMChapterEx1 getChapter() {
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
