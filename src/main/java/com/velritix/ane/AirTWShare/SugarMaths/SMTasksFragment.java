/*
 * Shows a teacher's assigned tasks as a list and lets the teacher send reminders or open
 * statistics for them. When the activity is ready, the fragment either reuses its existing adapter
 * or POSTs to the task endpoint. The response is parsed into per-student topic tasks and subject
 * tasks. A TaskListAdapter subclass renders each task with one inflated sub-row per topic or
 * chapter. Sub-row buttons send single reminders or open a statistics page, and each row's button
 * sends a reminder for all tasks of its date. The host must implement TeacherPanelListener, which
 * supplies the teacher id and the cache-dirty flag.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JTask;
import com.velritix.ane.AirTWShare.Models.JTaskChapter;
import com.velritix.ane.AirTWShare.Models.JTaskData;
import com.velritix.ane.AirTWShare.Models.JTaskSubject;
import com.velritix.ane.AirTWShare.Models.JTaskTopic;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.TaskListAdapter;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.TeacherPanelListener;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SMTasksFragment extends Fragment
{
    /**
     * All three endpoints receive form-encoded POST bodies built in the getParams overrides below,
     * and each body carries teacher_id.
     */
    private static final String URL_get_tasks = "http://www.tasks.example/api/getteachertasks.php";
    private static final String URL_reminder_request = "http://www.tasks.example/api/task_reminder.php";
    private static final String URL_reminder_all_request = "http://www.tasks.example/api/task_remindall.php";
    /**
     * Task fetches and reminder requests use separate tags so onDestroy can cancel both groups;
     * single and remind-all requests share the reminder tag.
     */
    private static final String request_tag = "tag_request_tasks";
    private static final String request_tag_reminder = "tag_request_reminder";


    /**
     * For topic_chapter tag identification
     */
    private static final String TOPIC_OR_CHAPTER = "topic_chapter";


    /**
     * Set in onAttach from the host, so it is non-null once the fragment is attached.
     */
    TeacherPanelListener mListener;
    /**
     * getParams reads this field lazily, when Volley builds the request body, so it must be set
     * before any request is queued.
     */
    String mTeacherId;
    ListView listTasks;
    /**
     * Kept on the fragment instance rather than the view, so when onCreateView runs again on the
     * same instance the adapter can be reattached without a new fetch.
     */
    TaskListAdapter adapter;
    /**
     * Holds the last clicked single-reminder button; the reminder response relabels whichever
     * button this points to when it arrives.
     */
    Button mRemindButton;
    /**
     * Matches the length of the belt name array in getBeltIndex and of both drawable arrays.
     */
    private static final int MAX_BELTS = 9;

    /**
     * Indexed by the position getBeltIndex returns, from white at 0 through black at 8; init_ids
     * follows the same order.
     */
    int[] done_ids = {
            R.drawable.belt_white_done_selector,
            R.drawable.belt_yellow_done_selector,
            R.drawable.belt_orange_done_selector,
            R.drawable.belt_green_done_selector,
            R.drawable.belt_blue_done_selector,
            R.drawable.belt_purple_done_selector,
            R.drawable.belt_red_done_selector,
            R.drawable.belt_brown_done_selector,
            R.drawable.belt_black_done_selector
    };

    int[] init_ids = {
            R.drawable.belt_white_selector,
            R.drawable.belt_yellow_selector,
            R.drawable.belt_orange_selector,
            R.drawable.belt_green_selector,
            R.drawable.belt_blue_selector,
            R.drawable.belt_purple_selector,
            R.drawable.belt_red_selector,
            R.drawable.belt_brown_selector,
            R.drawable.belt_black_selector
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * A wrong host fails here with a readable ClassCastException message instead of failing later,
     * on first use of the listener.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            mListener = (TeacherPanelListener) activity;
        } catch (ClassCastException e) {
            final String msg = activity.toString() + " must implement TeacherPanelListener!";
            Extension.log(msg);
            e.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    /**
     * Performs the same check as the Activity overload, but tests with instanceof before casting;
     * mListener is assigned only when the check passes.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (!(context instanceof TeacherPanelListener)) {
            final String msg = context.toString()
                    + " must implement TeacherPanelListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
        mListener = (TeacherPanelListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.smfr_tasks, container, false);

        // get List view
        listTasks = (ListView) v.findViewById(R.id.listStudents);

        // set empty view
        TextView emptyTasks = (TextView) v.findViewById(R.id.emptyStudents);
        // The text view shows whenever the list has no adapter or an empty one, including before
        // fetchTasks returns and after a failed fetch.
        listTasks.setEmptyView(emptyTasks);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Read here rather than in onAttach; fetchTasks below needs it for its teacher_id
        // parameter.
        mTeacherId = mListener.getTeacherId();

        // An existing adapter is reused only while the listener reports the task cache as clean;
        // otherwise the list is reloaded from the server, and dataLoaded replaces the adapter.
        if (adapter != null && !mListener.isTaskCacheDirty())
        {
            listTasks.setAdapter(adapter);
        }
        else
        {
            fetchTasks();
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancelling by tag stops Volley from delivering callbacks that would touch this
        // fragment's views and activity after it is destroyed.
        Extension.cancelPendingRequests(request_tag);
        Extension.cancelPendingRequests(request_tag_reminder);
        Progressor.dismiss(getActivity());
        super.onDestroy();
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Showing passes the activity and a wait message; hiding calls the no-argument dismiss of
     * Progressor.
     */
    final void showBusy(boolean show)
    {
        if (show)
        {
            Progressor.show(getActivity(), "", "Please wait...");
        }
        else
        {
            Progressor.dismiss();
        }
    }

    /**
     * Receives the raw response body; when JTaskData.parseJson returns null nothing changes, and
     * any previous adapter stays on the list.
     */
    final void dataLoaded(String response)
    {
        Extension.log("dataLoaded(): "+response);
        JTaskData data = JTaskData.parseJson(response);
        if (data != null)
        {
            // Topic tasks come first, then subject tasks, so all JTask rows precede JTaskSubject
            // rows in list order.
            List<SectionListItem> items = new ArrayList<>();
            items.addAll(data.tasks);
            items.addAll(data.subjecttasks);

            adapter = new TaskListAdapter(getActivity(), R.layout.smli_task, items)
            {
                @Override
                public View getView(int position, View v, ViewGroup parent)
                {
                    // Each branch builds on the row returned by super.getView, which may be a
                    // recycled row still holding sub-rows from another item.
                    if (getItem(position) instanceof JTask)
                    {
                        JTask task = (JTask) getItem(position);

                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = super.getView(position, v, parent);

                        // The date is stored on the button tag and read back on click, so a click
                        // sends the date of the row the button currently belongs to.
                        Button btnRemindAll = (Button) v.findViewById(R.id.btnRemindAll);
                        btnRemindAll.setTag(task.date);
                        btnRemindAll.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v) {
                                final String date = (String) v.getTag();
                                sendReminderAllRequest(date);
                            }
                        });

                        // name
                        TextView tvName = (TextView) v.findViewById(R.id.textName);
                        final String name = task.name;
                        tvName.setText(name);

                        // class
                        TextView tvClass = (TextView) v.findViewById(R.id.textClass);
                        tvClass.setText("(Class - " + task.clas + ")");

                        // remove old topics from their container
                        ViewGroup ll = (ViewGroup) v.findViewById(R.id.layoutTaskItem);
                        // Without this step, a recycled row would keep the topic views of the item
                        // it showed before and gain the new ones below them.
                        removeChildsWithTag(ll, TOPIC_OR_CHAPTER);


                        // display current list of topics
                        final int topicscount = task.topics.size();
                        // Only the last index passes true, which hides the divider under the final
                        // topic; with three topics, only i equal to 2 gives i + 1 == 3.
                        for (int i = 0; i < topicscount; i++)
                        {
                            JTaskTopic topic = task.topics.get(i);
                            addTopicView(inflater,
                                    ll,
                                    R.layout.smlifr_task_ex,
                                    topic,
                                    task.stud_id,
                                    task.stud_id_alphanumeric,
                                    task.name,
                                    (i + 1 == topicscount));
                        }
                    }
                    else if (getItem(position) instanceof JTaskSubject)
                    {
                        // Subject tasks are rendered like topic tasks, but their chapters are
                        // listed through addChapterView.
                        JTaskSubject subtask = (JTaskSubject) getItem(position);

                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = super.getView(position, v, parent);

                        Button btnRemindAll = (Button) v.findViewById(R.id.btnRemindAll);
                        btnRemindAll.setTag(subtask.date);
                        btnRemindAll.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v) {
                                final String date = (String) v.getTag();
                                sendReminderAllRequest(date);
                            }
                        });

                        // name
                        TextView tvName = (TextView) v.findViewById(R.id.textName);
                        final String name = subtask.name;
                        tvName.setText(name);

                        // class
                        TextView tvClass = (TextView) v.findViewById(R.id.textClass);
                        tvClass.setText("(Class - " + subtask.clas + ")");

                        // remove old topics from their container
                        ViewGroup ll = (ViewGroup) v.findViewById(R.id.layoutTaskItem);
                        removeChildsWithTag(ll, TOPIC_OR_CHAPTER);


                        // display current list of chapters
                        final int chapterscount = subtask.chapters.size();
                        for (int i = 0; i < chapterscount; i++)
                        {
                            JTaskChapter chapter = subtask.chapters.get(i);
                            addChapterView(inflater,
                                    ll,
                                    R.layout.smlifr_task_ex,
                                    chapter,
                                    subtask.stud_id,
                                    subtask.stud_id_alphanumeric,
                                    subtask.name,
                                    (i + 1 == chapterscount));
                        }
                    }

                    return v;
                }
            };
            listTasks.setAdapter(adapter);
        }
    }

    /**
     * Inflates one topic sub-row, tags it so removeChildsWithTag finds it on the next bind, and
     * wires its title, statistics and reminder controls.
     */
    final void addTopicView(LayoutInflater inflater, ViewGroup parent, int layoutResourceId, JTaskTopic topic, final int studentId, final String studentAlphaNumericId, final String name, boolean isLastTopic)
    {
        // With a null root, layout params declared on the inflated root are not applied; addView
        // then gives the view the parent's default params.
        View v = inflater.inflate(layoutResourceId, null);
        v.setTag(TOPIC_OR_CHAPTER);
        parent.addView(v);


        // canceal line below topic
        if (isLastTopic) {
            v.findViewById(R.id.line_below_topic).setVisibility(View.GONE);
        }


        // topic name
        final TextView topicName = (TextView) v.findViewById(R.id.textTopic);
        topicName.setText(topic.topic);
        // The topic is kept on the title's tag and read back in the click handler. It is then
        // passed as an intent extra to SMTaskTopicActivity, along with the student's name and
        // alphanumeric id.
        topicName.setTag(topic);
        topicName.setClickable(true);
        topicName.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                JTaskTopic t = (JTaskTopic) view.getTag();
                Intent taskIntent = new Intent(getActivity(), SMTaskTopicActivity.class);
                taskIntent.putExtra("name", name);
                taskIntent.putExtra("stud_id_alphanumeric", studentAlphaNumericId);
                taskIntent.putExtra("topic", t);
                startActivity(taskIntent);
            }
        });

        // statistics
        final Button btnAnalysis = (Button) v.findViewById(R.id.btnAnalysis);
        btnAnalysis.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // An alphanumeric id of ab12 and a topic_id of 34 build the stats URL with id=ab12
                // and tid=34, which is opened by whichever app handles ACTION_VIEW for it.
                String targetLink = String.format(
                        Locale.getDefault(),
                        "http://www.tasks.example/stat/?id=%s&tid=%s",
                        studentAlphaNumericId,
                        String.valueOf(topic.topic_id));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetLink));
                startActivity(browserIntent);
            }
        });

        // reminder
        final Button btnRemind = (Button) v.findViewById(R.id.btnRemind);
        btnRemind.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                // Stored before sending, so the success callback knows which button to relabel.
                mRemindButton = btnRemind;
                sendReminderRequest(studentId, topic.topic_id, false);
            }
        });


        // Completed topics offer only statistics; open topics offer only a reminder.
        if (topic.isCompleted) {
            btnAnalysis.setVisibility(View.VISIBLE);
            btnRemind.setVisibility(View.GONE);
        }
        else {
            btnAnalysis.setVisibility(View.GONE);
            btnRemind.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works like addTopicView for a chapter, but the title is not clickable, and the reminder is
     * sent with isChapter true.
     */
    final void addChapterView(LayoutInflater inflater, ViewGroup parent, int layoutResourceId, JTaskChapter chapter, final int studentId, final String studentAlphaNumericId, final String name, boolean isLastTopic)
    {
        View v = inflater.inflate(layoutResourceId, null);
        v.setTag(TOPIC_OR_CHAPTER);
        parent.addView(v);


        // canceal line below topic
        if (isLastTopic) {
            v.findViewById(R.id.line_below_topic).setVisibility(View.GONE);
        }


        // topic name
        final TextView topicName = (TextView) v.findViewById(R.id.textTopic);
        topicName.setText(chapter.chapter);


        // statistics
        final Button btnAnalysis = (Button) v.findViewById(R.id.btnAnalysis);
        btnAnalysis.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                String targetLink = String.format(
                        Locale.getDefault(),
                        "http://www.tasks.example/stat/?id=%s&tid=%s",
                        studentAlphaNumericId,
                        String.valueOf(chapter.chapter_id));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetLink));
                startActivity(browserIntent);
            }
        });

        // reminder
        final Button btnRemind = (Button) v.findViewById(R.id.btnRemind);
        btnRemind.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                mRemindButton = btnRemind;
                sendReminderRequest(studentId, chapter.chapter_id, true);
            }
        });

        if (chapter.isCompleted) {
            btnAnalysis.setVisibility(View.VISIBLE);
            btnRemind.setVisibility(View.GONE);
        }
        else {
            btnAnalysis.setVisibility(View.GONE);
            btnRemind.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a belt name to its checkbox id using the index from getBeltIndex. Because getBeltIndex
     * also returns 0 for unknown names, index 0 is translated only when the name really is White.
     * So Green gives cbids[3], White gives cbids[0], and an unknown name such as Pink returns 0
     * rather than an id.
     */
    final int getControlIdForBelt(String beltName)
    {
        int[] cbids = {
                R.id.cbBeltWhite,
                R.id.cbBeltYellow,
                R.id.cbBeltOrange,
                R.id.cbBeltGreen,
                R.id.cbBeltBlue,
                R.id.cbBeltPurple,
                R.id.cbBeltRed,
                R.id.cbBeltBrown,
                R.id.cbBeltBlack
        };

        int index = getBeltIndex(beltName);
        if (index != 0 || "White".equals(beltName)) {
            index = cbids[index];
        }

        return index;
    }

    /**
     * Linear search over the nine names. The match is case-sensitive, and any name not found,
     * including null, yields 0.
     */
    final int getBeltIndex(String beltName)
    {
        String[] belts = {"White", "Yellow", "Orange", "Green", "Blue", "Purple", "Red", "Brown", "Black"};
        int index = 0;
        for (int i = 0; i < MAX_BELTS; i++)
        {
            if (belts[i].equals(beltName))
            {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Scans the direct children and removes each LinearLayout whose tag equals the given tag,
     * recursing after a removal because removeViewAt shifts later children down. Tags on
     * LinearLayout children are cast to String.
     */
    final void removeChildsWithTag(ViewGroup parent, String tag)
    {
        int childcount = parent.getChildCount();
        for (int i = 0; i < childcount; i++)
        {
            View child = parent.getChildAt(i);
            if (child instanceof LinearLayout)
            {
                String childtag = (String) child.getTag();
                if (childtag != null && childtag.equals(tag))
                {
                    parent.removeViewAt(i);
                    removeChildsWithTag(parent, tag);
                }
            }
        }
    }

    /**
     * Sends a reminder for one topic or chapter of one student; without a connection it only shows
     * a toast and sends nothing.
     */
    final void sendReminderRequest(final int studentId, final int id, final boolean isChapter)
    {
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        // The busy dialog is dismissed in both the success and the error callback.
        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_reminder_request,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        if (mRemindButton != null) {
                            mRemindButton.setText("Reminder sent");
                        }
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
                params.put("stud_id", String.valueOf(studentId));
                // Chapters send the id as chapter_id with send_reminder=subjects, and topics send
                // it as topic_id with send_reminder=yes. For example, studentId 5 and chapter 7
                // give stud_id=5, chapter_id=7 and send_reminder=subjects.
                params.put(isChapter ? "chapter_id" : "topic_id", String.valueOf(id));
                params.put("send_reminder", isChapter ? "subjects" : "yes");

                Utils.dumpParams(URL_reminder_request, params);
                return params;
            }
        };

        Extension.addToRequestQueue(getActivity(), req, request_tag_reminder, false);
    }

    final void onFinishedReminderAllRequest()
    {
        showToast("Reminder request to all has been sent!");
    }

    /**
     * Asks the server to remind every student assigned tasks on the given date, which is sent as
     * assigneddate alongside the teacher id.
     */
    final void sendReminderAllRequest(final String date)
    {
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_reminder_all_request,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onFinishedReminderAllRequest();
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
                params.put("assigneddate", date);
                params.put("teacher_id", mTeacherId);
                params.put("send_reminder", "yes");

                Utils.dumpParams(URL_reminder_all_request, params);
                return params;
            }
        };

        Extension.addToRequestQueue(getActivity(), req, request_tag_reminder, false);
    }
    
    /**
     * Loads the teacher's tasks. On success the body goes to dataLoaded; on failure only a toast
     * is shown, and the list keeps its current adapter or empty view.
     */
    final void fetchTasks()
    {
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }

        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_get_tasks,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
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
                    params.put("gettasks", "yes");

                    Utils.dumpParams(URL_get_tasks, params);
                    return params;
                }
            };

        Extension.addToRequestQueue(getActivity(), req, request_tag, false);
    }
}
