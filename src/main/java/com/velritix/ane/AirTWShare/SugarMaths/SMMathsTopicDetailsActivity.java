/*
 * Shows one student's progress in one chapter as a list of topics, where each row names the topic
 * and sums up its belts and medals as comma-joined pending and completed names, and lets the
 * teacher ask a server to send the student a reminder. onCreate reads the teacher id, class,
 * student and chapter from the launching intent, fills the header, wires the Remind button to
 * sendReminderRequest and attaches MathsTopicAdapter. The adapter reads mChapter's topic list when
 * rows are bound and hands each topic to the row's ViewHolder, which rebuilds the row's belts and
 * medals container on every bind. The reminder is a Volley POST queued under a tag that onStop
 * cancels.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JTaskBelt;
import com.velritix.ane.AirTWShare.Models.JTaskChapterStatus;
import com.velritix.ane.AirTWShare.Models.JTaskMedal;
import com.velritix.ane.AirTWShare.Models.JTaskTopic;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.TaskReminderListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSClass;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSStudent;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SMMathsTopicDetailsActivity extends ListActivity {

    private static final String URL_reminder_request = "https://www.tasks-server.example/app/assignment_reminder.php";

    /**
     * Queue tag given to each reminder request so onStop can cancel any that are still pending.
     */
    private static final String
            request_tag_reminder = "tag_request_reminder";

    /**
     * Filled once from intent extras in onCreate and dereferenced there without null checks, so
     * the launching intent must carry "class", "student" and "chapter" parcelables.
     */
    JTSClass mClass;
    JTSStudent mStudent;
    JTaskChapterStatus mChapter;

    /**
     * Sent as the teacher_id field of each reminder request; read from the "teacher_id" extra, and
     * null if that extra is absent.
     */
    String mTeacherId;

    /**
     * Created after mChapter is set, since its count and items come straight from mChapter.topics.
     */
    MathsTopicAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_maths_topic_details);
        Intent intent = getIntent();
        mTeacherId = intent.getStringExtra("teacher_id");
        mClass = intent.getParcelableExtra("class");
        mStudent = intent.getParcelableExtra("student");
        mChapter = intent.getParcelableExtra("chapter");
        setTitle(mStudent.stud_name);

        TextView textName = (TextView)findViewById(R.id.textName);
        textName.setText(mStudent.stud_name);
        TextView textClass = (TextView)findViewById(R.id.textClass);
        textClass.setText("Class - " + mClass.class_name);
        TextView textChapter = (TextView)findViewById(R.id.textChapter);
        textChapter.setText(mChapter.chapter_name);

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
                    public void onReminderError(final String errorMessage) {

                    }
                });
            }
        });

        mAdapter = new MathsTopicAdapter(this);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onStop() {
        // Cancelling by tag stops queued reminder requests from calling back into a stopped
        // activity.
        Extension.cancelPendingRequests(request_tag_reminder);
        // A cancelled request never calls back, so the progress indicator is dismissed here.
        Progressor.dismiss(this);

        super.onStop();
    }

    final void showToast(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Paired with the request method, which calls showBusy(true) before queueing and
     * showBusy(false) in both its success and error callbacks.
     */
    final void showBusy(final boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    /**
     * Builds a cancelable dialog whose Ok button just cancels it; an empty title, as the reminder
     * success path passes, is set unchanged.
     */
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
     * Without connectivity it only shows a toast and neither queues a request nor calls the
     * listener. Otherwise it shows the busy indicator and queues a POST carrying the id string,
     * the teacher id and send_reminder=yes. A delivered response is logged and reported through
     * onReminderSent with the same id string, while a Volley error shows a toast and passes the
     * error message to onReminderError. The listener may be null, leaving only logging and the
     * toast.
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
            Extension.addToRequestQueue(SMMathsTopicDetailsActivity.this,
                req,
                request_tag_reminder,
                false);
        }
    }

    /**
     * Caches the topic name view and the belts/medals container of one inflated row; getView
     * stores it as the row's tag so a recycled row reuses it instead of searching its views again.
     */
    private class ViewHolder {
        TextView textTopicName;
        LinearLayout layoutBeltsMedals;

        public ViewHolder(View parent) {
            textTopicName = (TextView)parent.findViewById(R.id.textTopicName);
            layoutBeltsMedals = (LinearLayout)parent.findViewById(R.id.layoutBeltsMedals);
        }

        /**
         * Sets the topic name, empties the container, then appends a belts block if the topic has
         * any belts and a medals block if it has any medals, in that order; a topic with neither
         * leaves the container empty.
         */
        public void populateData(Context context,
                                 final JTaskTopic topic,
                                 LayoutInflater inflater) {
            textTopicName.setText(topic.topic);
            // recycled rows may still hold the previous topic's views
            if (layoutBeltsMedals.getChildCount() > 0) {
                layoutBeltsMedals.removeAllViews();
            }
            // Belts must be added before medals, because addBelts clears the container again and
            // would otherwise wipe a medals block already added.
            if (topic.belts.size() > 0) {
                addBelts(context, topic, inflater);
            }
            if (topic.medals.size() > 0) {
                addMedals(context, topic, inflater);
            }
        }

        /**
         * Adds a "BELTS:" heading plus a Pending line and a Completed line. A belt counts as
         * pending when its status equals "pending" in any letter case, and any other status puts
         * it under Completed. For belts Red (pending), Blue (done) and Green (PENDING) the lines
         * read "Pending: Red, Green" and "Completed: Blue"; a side with no belts ends in "None".
         */
        private final void addBelts(
            Context context,
            final JTaskTopic topic, LayoutInflater inflater) {
            TextView belts_heading =
                (TextView)inflater.inflate(R.layout.smli_maths_topic_heading, null);
            belts_heading.setText("BELTS:");

            if (layoutBeltsMedals.getChildCount() > 0) {
                layoutBeltsMedals.removeAllViews();
            }
            layoutBeltsMedals.addView(belts_heading);

            int pending_count = 0;
            String pending = "Pending: ";
            int completed_count = 0;
            String completed = "Completed: ";
            for (int i=0; i<topic.belts.size(); i++) {
                JTaskBelt belt = topic.belts.get(i);
                if (belt.status.equalsIgnoreCase("pending")) {
                    // The count doubles as a first-item flag, so ", " goes only between names and
                    // never before the first.
                    if (pending_count > 0)
                        pending += ", ";
                    pending += belt.name;
                    pending_count++;
                } else {
                    if (completed_count > 0)
                        completed += ", ";
                    completed += belt.name;
                    completed_count++;
                }
            }
            if (pending_count < 1) {
                pending += "None";
            }
            if (completed_count < 1) {
                completed += "None";
            }

            View subheading = inflater.inflate(R.layout.smli_maths_topic_pending, null);
            TextView tvPending = (TextView)subheading.findViewById(R.id.textSubheading);
            // One params object, full width and wrapping height with a top margin of 10 raw
            // pixels, is shared by both subheading rows.
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            Utils.dpToPx(10);
            params.setMargins(0, 10, 0, 0);
            tvPending.setText(pending);
            layoutBeltsMedals.addView(subheading, params);

            View subheading_completed = inflater.inflate(R.layout.smli_maths_topic_completed, null);
            TextView tvCompleted = (TextView)subheading_completed.findViewById(R.id.textSubheading);
            tvCompleted.setText(completed);
            layoutBeltsMedals.addView(subheading_completed, params);
        }

        /**
         * Appends, below whatever addBelts left, a "MEDALS:" heading and Pending and Completed
         * lines built the same way from each medal's name with the same case-insensitive "pending"
         * test; an empty side ends in "NONE!". These lines are plain TextViews created in code
         * rather than inflated layouts. It does not clear the container, so it relies on
         * populateData having done so.
         */
        private final void addMedals(
            Context context,
            final JTaskTopic topic, LayoutInflater inflater) {
            TextView medals_heading =
                (TextView)inflater.inflate(R.layout.smli_maths_topic_heading, null);
            medals_heading.setText("MEDALS:");

            layoutBeltsMedals.addView(medals_heading);

            int pending_count = 0;
            String pending = "Pending: ";
            int completed_count = 0;
            String completed = "Completed: ";
            for (int i=0; i<topic.medals.size(); i++) {
                JTaskMedal medal = topic.medals.get(i);
                if (medal.status.equalsIgnoreCase("pending")) {
                    if (pending_count > 0)
                        pending += ", ";
                    pending += medal.medal;
                    pending_count++;
                } else {
                    if (completed_count > 0)
                        completed += ", ";
                    completed += medal.medal;
                    completed_count++;
                }
            }
            if (pending_count < 1) {
                pending += "NONE!";
            }
            if (completed_count < 1) {
                completed += "NONE!";
            }

            TextView tvPending = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, Utils.dpToPx(10), 0);
            tvPending.setText(pending);
            layoutBeltsMedals.addView(tvPending, params);

            TextView tvCompleted = new TextView(context);
            tvCompleted.setText(completed);
            layoutBeltsMedals.addView(tvCompleted, params);
        }
    } // ViewHolder

    /**
     * Feeds the chapter's topics to the list: the count is the topic count, or 0 when mChapter is
     * null, and an item's id is simply its position.
     */
    private class MathsTopicAdapter extends BaseAdapter {

        Context _context;
        LayoutInflater _inflater;

        public MathsTopicAdapter(final Context context) {
            super();
            _context = context;
            _inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mChapter != null ? mChapter.topics.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return mChapter != null ? mChapter.topics.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup root) {
            View v = view;
            ViewHolder holder;
            if (v == null) {
                // A new row is inflated against the list for its layout params but not attached,
                // since the ListView attaches the returned view itself.
                v = _inflater.inflate(R.layout.smli_maths_topic_details, root, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
            }

            // getItem returns null only when mChapter is null, and then getCount is 0, so no row
            // is requested in that case.
            JTaskTopic topic = (JTaskTopic)getItem(position);
            holder.populateData(_context, topic, _inflater);
            return v;
        }
    } // MathsTopicAdapter
}
