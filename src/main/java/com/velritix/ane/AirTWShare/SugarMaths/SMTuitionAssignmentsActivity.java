/*
 * Shows the student's tuition assignments, fetched from the server each time the screen becomes
 * visible, as one list of topic rows followed by chapter rows. fetchTasks posts the student id,
 * and dataLoaded turns the reply into an adapter that binds each row by item type. Tapping a
 * completed topic opens its stats page in the browser. Tapping a pending topic opens
 * SMStudentTopicActivity for a result, which onActivityResult relays as a PLAY_TOPIC event.
 * Tapping a pending chapter sends the event directly and closes with RESULT_OK; onStop cancels the
 * fetch by its tag.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JStudentTaskData;
import com.velritix.ane.AirTWShare.Models.JTaskChapterStudent;
import com.velritix.ane.AirTWShare.Models.JTaskTopic;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.StudentTaskListAdapter;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SMTuitionAssignmentsActivity extends FragmentActivity {

    /**
     * Request code that onActivityResult checks to recognise the reply from the topic screen.
     */
    private static final int REQUEST_CODE_TOPIC_DETAIL      = 1644;
    /**
     * Tag shared by addToRequestQueue and cancelPendingRequests, so onStop cancels only this
     * screen's fetch.
     */
    private static final String request_tag                 = "request_tag_studenttasks";
    private static final String URL_get_student_tasks       = "https://www.app-server.example/api/getstudenttasks.php";

    /**
     * Key checked by Utils.isFirstTime and passed to the help dialog; msg is the help text that
     * dialog shows.
     */
    private static final String key = "student_panel_tuition_assignments";
    private static final String msg = "Here you will see the Assignments given by your Tuition Teacher that you need to complete in time.";

    /**
     * Sent as the stud_id parameter of the fetch; it is 0 when the intent carries no such extra.
     */
    int stud_id;
    /**
     * Used in the stats link for completed topics and forwarded to the topic screen.
     */
    String stud_id_alphanumeric;
    StudentTaskListAdapter adapter;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_tuition_assignments);
        setTitle("Assignments");

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id",0);
        stud_id_alphanumeric = intent.getStringExtra("stud_id_alphanumeric");

        listView = (ListView)findViewById(R.id.listTasks);
        TextView emptyTasks = (TextView)findViewById(R.id.emptyViewTasks);
        // The empty view stays visible until dataLoaded installs an adapter with at least one
        // item.
        listView.setEmptyView(emptyTasks);
    }

    @Override
    public void onBackPressed(){
        // Back reports RESULT_CANCELED, so the caller can tell it apart from the play exits, which
        // finish with RESULT_OK.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching in onStart refreshes the list each time the screen becomes visible again, for
        // example after returning from the topic screen.
        fetchTasks();
    }

    @Override
    protected void onPostResume(){
        super.onPostResume();

        // The help popup appears only while Utils.isFirstTime reports this key as new.
        if(Utils.isFirstTime(this, key)){
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, null);
        }
    }

    @Override
    protected void onStop() {
        // Cancelling by tag keeps a late reply from rebuilding the list or showing a toast after
        // the screen has stopped.
        Extension.cancelPendingRequests(request_tag);
        Progressor.dismiss(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the topic screen's RESULT_OK is handled; an id of 42 dispatches "maths-$-42" and
        // closes this screen with RESULT_OK, while the default -1 leaves it open.
        if(requestCode == REQUEST_CODE_TOPIC_DETAIL){
            if(resultCode == RESULT_OK){
                int topicid = data.getIntExtra("PLAY_TOPIC_ID", -1);
                if(topicid != -1){
                    dispatchEvent("maths-$-"+topicid);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends a PLAY_TOPIC status event through the Extension context; the payload has the form
     * "<subject>-$-<id>".
     */
    final void dispatchEvent(@NonNull String data){
        Extension.getContext().dispatchStatusEventAsync("PLAY_TOPIC", data);
    }

    final void showToast(@NonNull String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag){
        if(flag){
            Progressor.show(this, "", "Please wait...");
        }else{
            Progressor.dismiss();
        }
    }

    /**
     * A null parse or two empty lists changes nothing, so the previous adapter or the empty view
     * stays; otherwise topics come first, then chapter tasks.
     */
    final void dataLoaded(@NonNull String json){
        JStudentTaskData taskdata = JStudentTaskData.parseJson(json);
        if(taskdata != null && (taskdata.tasks.size() > 0 || taskdata.subjecttasks.size() > 0)){
            List<SectionListItem> data = new ArrayList<>();
            data.addAll(taskdata.tasks);
            data.addAll(taskdata.subjecttasks);

            // Each row is bound according to its item's type; items of any other type keep the
            // view the base adapter built.
            adapter = new StudentTaskListAdapter(this, R.layout.smli_student_assignment, data){

                @NonNull
                @Override
                public View getView(int position, View v, ViewGroup parent) {
                    View view = super.getView(position, v, parent);

                    if (getItem(position) instanceof JTaskTopic) {
                        final JTaskTopic topic = (JTaskTopic) getItem(position);

                        ViewGroup layout_smli_task = (ViewGroup) view.findViewById(R.id.layout_smli_task);
                        // The item is stored as the row's tag, so the click listener reads the
                        // item the row currently shows even after the view has been recycled for
                        // another position.
                        layout_smli_task.setTag(topic);
                        layout_smli_task.setClickable(true);
                        layout_smli_task.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JTaskTopic t = (JTaskTopic) v.getTag();
                                // A completed topic opens the stats page for this student and
                                // topic id; a pending one opens the topic screen with
                                // REQUEST_CODE_TOPIC_DETAIL, so a play request comes back through
                                // onActivityResult.
                                if (t.isCompleted) {
                                    String targetLink = String.format(Locale.getDefault(), "https://www.app-server.example/stat/?id=%s&tid=%s", stud_id_alphanumeric, String.valueOf(t.topic_id));
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetLink));
                                    startActivity(browserIntent);
                                } else {
                                    Intent intent = new Intent(SMTuitionAssignmentsActivity.this, SMStudentTopicActivity.class);
                                    intent.putExtra("stud_id_alphanumeric", stud_id_alphanumeric);
                                    intent.putExtra("topic", t);
                                    startActivityForResult(intent, REQUEST_CODE_TOPIC_DETAIL);
                                }
                            }
                        });

                        TextView tvTopicName = (TextView) view.findViewById(R.id.textTopic);
                        tvTopicName.setText(topic.topic);

                        TextView tvLabelDot = (TextView) view.findViewById(R.id.labelArrow);
                        TextView labelDone = (TextView) view.findViewById(R.id.labelDone);
                        TextView labelPending = (TextView) view.findViewById(R.id.labelPending);

                        TextView tvChapterClass = (TextView) view.findViewById(R.id.textChapterClass);
                        // Second line reads "chapter (class)".
                        tvChapterClass.setText(String.format(Locale.getDefault(), "%s (%s)", topic.topic_chapter, topic.topic_class));

                        // The dot background and the Done/Pending labels follow the completion
                        // flag, and both branches set every label, so a recycled view never keeps
                        // the old state.
                        if (topic.isCompleted) {
                            tvLabelDot.setBackgroundResource(R.drawable.circle_topic);
                            labelDone.setVisibility(View.VISIBLE);
                            labelPending.setVisibility(View.GONE);
                        } else {
                            tvLabelDot.setBackgroundResource(R.drawable.circle_topic_pending);
                            labelDone.setVisibility(View.GONE);
                            labelPending.setVisibility(View.VISIBLE);
                        }
                    } else if (getItem(position) instanceof JTaskChapterStudent) {
                        final JTaskChapterStudent tcs = (JTaskChapterStudent) getItem(position);

                        ViewGroup layout_smli_task = (ViewGroup) view.findViewById(R.id.layout_smli_task);
                        layout_smli_task.setTag(tcs);
                        layout_smli_task.setClickable(true);
                        layout_smli_task.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JTaskChapterStudent t = (JTaskChapterStudent) v.getTag();
                                // Only pending chapters react; a completed chapter's click does
                                // nothing. A pending one dispatches its subject and chapter id
                                // joined by "-$-" and closes with RESULT_OK.
                                if (!t.isCompleted) {
                                    String data = t.subject + "-$-" + t.chapter_id;
                                    dispatchEvent(data);
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        });

                        TextView tvTopicName = (TextView) view.findViewById(R.id.textTopic);
                        tvTopicName.setText(tcs.chapter);

                        TextView tvLabelDot = (TextView) view.findViewById(R.id.labelArrow);
                        TextView labelDone = (TextView) view.findViewById(R.id.labelDone);
                        TextView labelPending = (TextView) view.findViewById(R.id.labelPending);

                        TextView tvChapterClass = (TextView) view.findViewById(R.id.textChapterClass);
                        // Second line reads "subject (class name)".
                        tvChapterClass.setText(String.format(Locale.getDefault(), "%s (%s)", tcs.subject, tcs.class_name));

                        if (tcs.isCompleted) {
                            tvLabelDot.setBackgroundResource(R.drawable.circle_topic);
                            labelDone.setVisibility(View.VISIBLE);
                            labelPending.setVisibility(View.GONE);
                        } else {
                            tvLabelDot.setBackgroundResource(R.drawable.circle_topic_pending);
                            labelDone.setVisibility(View.GONE);
                            labelPending.setVisibility(View.VISIBLE);
                        }
                    }

                    return view;
                }
            };
            listView.setAdapter(adapter);
        }
    }

    /**
     * Without a connection only a toast is shown and no request is made; otherwise a progress
     * dialog stays up until either callback hides it.
     */
    final void fetchTasks(){
        if(!Utils.isInternetConnected(this)){
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        }else {
            showBusy(true);
            final StringRequest req = new StringRequest(Request.Method.POST, URL_get_student_tasks, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: " + response);
                    // The raw body is passed on for parsing; dataLoaded decides whether anything
                    // is shown.
                    dataLoaded(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Error getting tasks. Check internet connection and try again.");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("gettasks", "yes");
                    Utils.dumpParams(URL_get_student_tasks, params);
                    return params;
                }
            };
            // Queued under request_tag so onStop can cancel it.
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }
}
