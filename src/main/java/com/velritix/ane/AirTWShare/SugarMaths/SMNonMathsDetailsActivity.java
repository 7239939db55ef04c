/*
 * Lists the task chapters of one student in one subject, fetched from a server, under a header
 * with the student's name, class and school, and offers the same reminder button as the topic
 * screen. onStart runs fetchChapters every time the activity becomes visible; the response of its
 * tagged POST goes through onChaptersLoaded into MathsChaptersAdapter, and onStop cancels both
 * request tags and closes the progress indicator. Tapping a row shows the chapter name in a
 * dialog. launchTopicDetailActivity packs the extras that SMMathsTopicDetailsActivity reads in its
 * onCreate.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JTaskChapterStatus;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.TaskReminderListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSClass;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSStudent;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSSubject;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTaskChapterStatusEx;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMNonMathsDetailsActivity
    extends ListActivity
    implements AdapterView.OnItemClickListener {

    /**
     * Endpoint queried for the chapter list; the reminder address below is the same one the topic
     * screen posts to.
     */
    private static final String URL_get_task_chapters = "https://www.tasks-server.example/app/getteacher_tasks.php";
    private static final String URL_reminder_request = "https://www.tasks-server.example/app/assignment_reminder.php";

    /**
     * Separate tags let onStop cancel a pending chapter fetch and a pending reminder by tag.
     */
    private static final String
        request_tag_get_task_chapters = "tag_get_task_chapters";

    private static final String
        request_tag_reminder = "tag_request_reminder";

    MathsChaptersAdapter mAdapter;

    /**
     * Read once from intent extras in onCreate and dereferenced there and in the request fields,
     * so "class", "student" and "subject" must all be present.
     */
    JTSClass mClass;
    JTSStudent mStudent;
    JTSSubject mSubject;

    String mTeacherId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_non_maths_details);

        Intent intent = getIntent();
        mTeacherId = intent.getStringExtra("teacher_id");
        mClass = intent.getParcelableExtra("class");
        mStudent = intent.getParcelableExtra("student");
        mSubject = intent.getParcelableExtra("subject");
        setTitle(mSubject.name);

        TextView textName = (TextView)findViewById(R.id.textName);
        textName.setText(mStudent.stud_name);
        TextView textClass = (TextView)findViewById(R.id.textClass);
        // The class text ends in a comma, ahead of the school name set just below.
        textClass.setText("Class - " + mClass.class_name + ",");
        TextView textSchoolName = (TextView)findViewById(R.id.textSchoolName);
        textSchoolName.setText(mStudent.stud_school);

        Button btnRemind = (Button)findViewById(R.id.btnRemind);
        btnRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // send reminder
                sendReminderRequest(String.valueOf(mStudent.stud_id), new TaskReminderListener() {
                    @Override
                    public void onReminderSent(final String studentIdArray) {
                        showMessage("", "\nReminder request has been successfully sent to server!\n");
                    }

                    @Override
                    public void onReminderError(String errorMessage) {

                    }
                });
            }
        });

        // The adapter is given the row layout and the id of its text view; it starts empty and is
        // filled by onChaptersLoaded.
        mAdapter = new MathsChaptersAdapter(this,
            R.layout.smli_maths_details,
            R.id.textChapterName);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching here rather than in onCreate means each return to the screen queries the server
        // again, and onStop cancels a fetch that has not finished.
        fetchChapters();
    }

    @Override
    protected void onStop() {
        Extension.cancelPendingRequests(request_tag_get_task_chapters);
        Extension.cancelPendingRequests(request_tag_reminder);
        Progressor.dismiss(this);

        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter is typed to JTaskChapterStatusEx, so the cast holds for any clicked
        // position.
        JTaskChapterStatusEx chapter = (JTaskChapterStatusEx)mAdapter.getItem(i);
        showMessage("Chapter Clicked", chapter.chapter_name);
    }

    /**
     * Extra keys and types here match what SMMathsTopicDetailsActivity.onCreate reads, and that
     * activity dereferences class, student and chapter, so none may be null.
     */
    final void launchTopicDetailActivity(JTaskChapterStatus chapter) {
        Intent intent = new Intent(this, SMMathsTopicDetailsActivity.class);
        intent.putExtra("teacher_id", mTeacherId);
        intent.putExtra("class", mClass);
        intent.putExtra("student", mStudent);
        intent.putExtra("chapter", chapter);

        startActivity(intent);
    }

    final void showToast(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Request methods call this with true before queueing and with false in both callbacks; onStop
     * also dismisses the indicator for requests it cancels.
     */
    final void showBusy(final boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void showMessage(final String title, final String msg) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(true)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            })
            .create()
            .show();
    }

    /**
     * Without connectivity it only shows a toast and the list keeps its rows. Otherwise it queues
     * a POST carrying the student id, subject id and subject name with gettasks=yes; the response
     * body goes to onChaptersLoaded, while an error only logs and shows a toast.
     */
    final void fetchChapters() {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            //
            // fetch chapters
            //
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST,
                URL_get_task_chapters,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onChaptersLoaded(response);
                    }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Error getting tasks! Check internet connection and try again.");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", String.valueOf(mStudent.stud_id));
                    params.put("subject_id", String.valueOf(mSubject.id));
                    params.put("subject", mSubject.name);
                    params.put("gettasks", "yes");

                    Utils.dumpParams(URL_get_task_chapters, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(SMNonMathsDetailsActivity.this,
                req,
                request_tag_get_task_chapters,
                false);
        }
    }

    /**
     * Expects a JSON object whose "chapters" array holds one object per chapter; each is parsed by
     * JTaskChapterStatusEx.parseJsonObject and null results are dropped, so three entries with one
     * unparseable yield two rows. Rows are collected first and swapped in only after the whole
     * parse succeeds, so a JSONException partway leaves the list as it was and shows the error
     * text in a dialog.
     */
    final void onChaptersLoaded(final String json) {
        List<JTaskChapterStatusEx> data = new ArrayList<>();
        try {
            JSONObject resp = new JSONObject(json);
            JSONArray ar = resp.getJSONArray("chapters");
            for (int i=0; i<ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JTaskChapterStatusEx chap = JTaskChapterStatusEx.parseJsonObject(obj);
                if (chap != null)
                    data.add(chap);
            }

            // An empty result, whether no chapters came back or all were dropped, keeps the
            // previous rows instead of clearing the list.
            if (data.size() > 0) {
                mAdapter.clear();
                mAdapter.addAll(data);
                mAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            showMessage("Error", msg);
            Extension.log(msg);
        }
    }

    /**
     * Same flow as in the topic screen: no connectivity gives a toast only; otherwise a tagged
     * POST with the id string, teacher id and send_reminder=yes, with its outcome passed to the
     * optional listener.
     */
    final void sendReminderRequest(final String studentIdArray,
                                   @Nullable final TaskReminderListener listener) {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            //
            // send reminder request
            //
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST,
                URL_reminder_request,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        if (listener != null)
                            listener.onReminderSent(studentIdArray);
                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Error getting tasks! Check internet connection and try again.");
                    if (listener != null)
                        listener.onReminderError(error.getMessage());
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_idArr", studentIdArray);
                    params.put("teacher_id", mTeacherId);
                    params.put("send_reminder", "yes");

                    Utils.dumpParams(URL_reminder_request, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(SMNonMathsDetailsActivity.this,
                req,
                request_tag_reminder,
                false);
        }
    }

    /**
     * Shows each chapter through its getText1 text in the given row layout rather than through its
     * toString.
     */
    private class MathsChaptersAdapter extends ArrayAdapter<JTaskChapterStatusEx> {
        int itemResourceId;
        int textResourceId;

        public MathsChaptersAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId) {
            super(context, resource, textViewResourceId);
            itemResourceId = resource;
            textResourceId = textViewResourceId;
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // ArrayAdapter's own getView inflates or reuses the row and sets the item's toString
            // on the text view; the next lines then replace that text.
            View v = super.getView(position, convertView, parent);

            TextView tv = (TextView)v.findViewById(textResourceId);
            JTaskChapterStatusEx tcs = getItem(position);
            tv.setText(tcs.getText1());

            return v;
        }
    }
}
