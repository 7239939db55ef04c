/*
 * Shows one class's students in a list, each row carrying name, school, subject cells with pending
 * counts and a remind button, and posts reminder requests to a server. onCreate reads the class
 * and teacher id from the arguments into mData and mTeacherId. The adapter reads mData on every
 * redraw, so updateData only swaps that field and asks the list to redraw. Tapping a subject cell
 * opens a details activity chosen by subject name. Remind actions build a comma-separated id
 * string and pass it to one POST helper, whose per-student callbacks set the student's
 * reminder_sent flag and refresh the list.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.TaskReminderListener;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.TeacherPanelListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSClass;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSStudent;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTSSubject;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SMTasksFragmentEx extends Fragment
{
    private static final String TOPIC_OR_CHAPTER = "topic_chapter";

    /**
     * Class whose students list backs the adapter; while it is null the adapter reports zero rows
     * and the empty view shows.
     */
    private JTSClass mData;
    /**
     * Teacher id sent as a form field with every reminder request and passed as an extra to the
     * details activities.
     */
    private String mTeacherId;
    

    /**
     * Host activity, stored by whichever onAttach overload runs; both overloads throw
     * ClassCastException if the host does not implement TeacherPanelListener.
     */
    TeacherPanelListener mListener;
    ListView listView;
    ClassAdapter mAdapter;

    String mTeacherAlphaNumericId, mStudentAlphaNumericId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Whoever creates this fragment must supply an arguments bundle with these keys, since the
        // bundle is read here without a null check.
        Bundle args = getArguments();
        mData = args.getParcelable("classobject");
        mTeacherId = args.getString("teacher_id");

        mTeacherAlphaNumericId = args.getString("teacherAlphaNumericId");
        mStudentAlphaNumericId = args.getString("studentAlphaNumericId");
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Rethrows with a message naming the host, so the failure says which activity lacks the
        // listener.
        try
        {
            mListener = (TeacherPanelListener)activity;
        } catch(ClassCastException e) {
            String msg = activity.toString() + " must implement TeacherPanelListener!";
            Extension.log(msg);
            e.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Same check as the Activity overload, done with instanceof so only the clearer exception
        // is thrown.
        if (!(context instanceof TeacherPanelListener)) {
            String msg = context.toString() + " must implement TeacherPanelListener!";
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

        listView = (ListView)v.findViewById(R.id.listStudents);
        TextView empty = (TextView)v.findViewById(R.id.emptyStudents);
        // The list swaps in this text whenever the adapter reports zero rows, for example before
        // any class data is set.
        listView.setEmptyView(empty);
        
        Button btnRemindAll = (Button) v.findViewById(R.id.btnRemindAll);
        btnRemindAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Sends one request for all students; on success only an alert is shown, and no
                // row's reminder_sent flag changes, unlike the per-student path.
                sendReminderRequestToAll(new TaskReminderListener()
                {
                    @Override
                    public void onReminderSent(String studentIdArray)
                    {
                        showMessage("", "Reminder request has been sent to server successfully!");
                    }

                    @Override
                    public void onReminderError(String errorMessage)
                    {
                        
                    }
                });
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A freshly inflated ListView has no adapter, so each new view gets a new ClassAdapter,
        // and mAdapter always refers to the one currently shown.
        if(listView.getAdapter() == null)
        {
            mAdapter = new ClassAdapter(getActivity());
            listView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onStop()
    {
        // The tag must match request_tag_reminder, the tag used when queuing, so in-flight
        // reminder requests are dropped before their callbacks touch a stopped fragment.
        Extension.cancelPendingRequests("tag_request_reminder");
        super.onStop();
    }
    
    final void showToast(String msg)
    {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Each reminder request calls this with true before queuing and with false in whichever
     * response callback runs.
     */
    final void showBusy(boolean flag)
    {
        if ( flag )
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }
    
    /**
     * Cancelable alert with a single Ok button that just closes it.
     */
    final void showMessage(String title, String msg)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }
    
    /**
     * A null argument is ignored and the old data stays. mAdapter is only set in
     * onActivityCreated, so this must be called after the view is created.
     */
    public void updateData(JTSClass cls)
    {
        if ( cls != null )
        {
            this.mData = cls;
            mAdapter.notifyDataSetChanged();;
        }
    }

    /**
     * Inflates one subject cell showing the name and "N Pending", for example "2 Pending". Both
     * texts open the details screen for that student and subject, and the cell is added to the
     * given row with weight 1, so the cells in one row share its width equally.
     */
    final void addSubjectToListItem(LayoutInflater inflater, ViewGroup parent, int subjectResourceId,
                                    final JTSSubject subject, JTSStudent student)
    {
        // Inflated without a parent because its layout params are supplied at addView below.
        View subjectView = inflater.inflate(subjectResourceId, null);
        TextView textSubjectName = (TextView)subjectView.findViewById(R.id.textSubjectName);
        TextView textPending = (TextView)subjectView.findViewById(R.id.textPending);

        textSubjectName.setText(subject.name);
        textPending.setText(subject.pending + " Pending");

        textSubjectName.setClickable(true);
        textPending.setClickable(true);
        // One Tag holds both student and subject, so onClickedSubject can recover them from
        // whichever of the two texts was tapped.
        Tag tag = new Tag(student, subject);
        textSubjectName.setTag(tag);
        textPending.setTag(tag );
        
        textSubjectName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickedSubject(v);
            }
        });

        textPending.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickedSubject(v);
            }
        });

        // Width 0 with weight 1 splits the row evenly: three cells each take a third, minus the 3
        // dp side margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        params.setMargins(Utils.dpToPx(3), 0, Utils.dpToPx(3), Utils.dpToPx(6));

        parent.addView(subjectView, params);
        parent.requestLayout();
    }

    /**
     * Reads mData.students directly without copying, so changes to mData or to its list show up
     * after notifyDataSetChanged.
     */
    class ClassAdapter extends BaseAdapter
    {
        LayoutInflater inflater;

        public ClassAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.students.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Assumes mData is not null; the list only asks for positions below getCount, which is
            // 0 when mData is null.
            return mData.students.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            ViewHolder holder;
            // New rows are inflated and get a ViewHolder stored as the view's tag. Recycled rows
            // reuse their holder, and populateData rebuilds the subject cells, so old cells don't
            // linger.
            if ( v == null )
            {
                v = inflater.inflate(R.layout.smli_task_ex, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
            }

            JTSStudent item = (JTSStudent) getItem(position);
            holder.populateData(inflater, position, item);

            return v;
        }
    }

    /**
     * " Maths " and "MATHS" both match after trim and case-insensitive comparison and open the
     * maths screen; any other name opens the non-maths one. The class comes from getParcelable, so
     * it travels as a Parcelable extra.
     */
    final void launchSubjectDetailsActivity(JTSClass cls, JTSStudent student, JTSSubject subject)
    {
        Intent intent;
        if (subject.name.trim().equalsIgnoreCase("maths"))
            intent = new Intent(getActivity(), SMMathsDetailsActivity.class);
        else
            intent = new Intent(getActivity(), SMNonMathsDetailsActivity.class);

        intent.putExtra("teacher_id", mTeacherId);
        intent.putExtra("class", cls);
        intent.putExtra("student", student);
        intent.putExtra("subject", subject);

        startActivity(intent);
    }

    final void onClickedSubject(View v)
    {
        try
        {
            // Reads the Tag set in addSubjectToListItem; a view tagged with another type is logged
            // instead of crashing the click.
            Tag tag =(Tag)v.getTag();
            JTSStudent student = tag.student;
            JTSSubject subject = tag.subject;
            launchSubjectDetailsActivity(mData, student, subject);
        } catch(ClassCastException e) {
            e.printStackTrace();
            Extension.log("Unknown Error. The view clicked doesn't hot JTSSubject object as Tag!");
        }
    }

    /**
     * Both callbacks update the student that was tapped, even if the list is replaced meanwhile
     * through updateData.
     */
    final void onClickRemindStudent(final int position, final JTSStudent student)
    {
        // Sends this student's id on its own, so an id of 42 is sent as "42" rather than as part
        // of a list.
        sendReminderRequest(String.valueOf(student.stud_id), new TaskReminderListener()
        {
            @Override
            public void onReminderSent(String studentIdArray)
            {
                JTSStudent stud = student;
                if ( stud != null )
                {
                    // populateData reads this flag to draw the "Reminder Sent" style on the next
                    // redraw; the error callback clears it so the button reads REMIND again.
                    stud.reminder_sent = true;
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onReminderError(String errorMessage)
            {
                JTSStudent stud = student;
                if (stud != null)
                {
                    stud.reminder_sent = false;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Ids are joined with commas and no trailing comma: students 5, 9 and 12 give "5,9,12". A null
     * mData skips the loop and sends an empty string.
     */
    final void sendReminderRequestToAll(@Nullable TaskReminderListener listener)
    {
        String studids = "";
        boolean first = true;
        for (int i=0; mData != null && i<mData.students.size(); i++)
        {
            JTSStudent stud = mData.students.get(i);
            String studid = String.valueOf(stud.stud_id);
            // The first flag puts a comma before every id except the first.
            if (!first)
                studids += ",";
            studids += studid;
            first = false;
        }

        sendReminderRequest(studids, listener);
    }

    private static final String URL_reminder_request = "https://www.tasks-server.example/api/assignment_reminder.php";
    final static private String request_tag_reminder = "tag_request_reminder";
    /**
     * Checks connectivity, shows the busy dialog, then queues a form POST. Both response callbacks
     * dismiss the dialog before calling the optional listener with the id string or the error
     * message.
     */
    final void sendReminderRequest(final String studentIdArray, @Nullable final TaskReminderListener listener)
    {
        // Without a connection the user only gets a toast and the listener is never called, so no
        // student's reminder_sent flag changes.
        if ( !Utils.isInternetConnected(getActivity()) )
        {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        
        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_reminder_request,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        if ( listener != null )
                            listener.onReminderSent(studentIdArray);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Error getting tasks! Check internet connection and try again.");
                        if ( listener != null )
                            listener.onReminderError(error.getMessage());
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("stud_idArr", studentIdArray);
                params.put("teacher_id", mTeacherId);
                params.put("send_reminder", "yes");
                Utils.dumpParams(URL_reminder_request, params);
                return params;
            }

        };

        // Queued under the shared reminder tag so onStop can cancel it.
        Extension.addToRequestQueue(getActivity(), req, request_tag_reminder, false);
    }

    /**
     * Caches a row's child views. The second subject row starts hidden and only appears when a
     * student has more than three subjects.
     */
    class ViewHolder
    {
        public TextView tvName, tvSchoolName;
        public Button btnRemindStudent;
        public LinearLayout layoutSubjects1, layoutSubjects2;

        public ViewHolder(View parent)
        {
            tvName = (TextView)parent.findViewById(R.id.textName);
            tvSchoolName = (TextView)parent.findViewById(R.id.textSchoolName);
            btnRemindStudent = (Button)parent.findViewById(R.id.btnRemindStudent);
            layoutSubjects1 = (LinearLayout)parent.findViewById(R.id.layoutSubjects1);
            layoutSubjects2 = (LinearLayout)parent.findViewById(R.id.layoutSubjects2);
            layoutSubjects2.setVisibility(View.GONE);
        }

        public void populateData(LayoutInflater inflater, final int position, final JTSStudent data)
        {
            tvName.setText( data.stud_name );
            tvSchoolName.setText( data.stud_school );
            // A new listener is set on each bind so a recycled button acts on the row's current
            // student and position.
            btnRemindStudent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onClickRemindStudent(position, data);
                }
            });

            if ( data.reminder_sent )
            {
                btnRemindStudent.setBackgroundResource(R.drawable.btn_bg_task_remind_sent);
                btnRemindStudent.setText("Reminder Sent");
            } else {
                btnRemindStudent.setBackgroundResource(R.drawable.btn_bg_task_remind);
                btnRemindStudent.setText("REMIND");
            }

            int total_pending = 0;
            // Recycled rows still hold the previous student's cells, so both rows are cleared and
            // the second hidden before rebuilding.
            layoutSubjects1.removeAllViews();
            layoutSubjects2.removeAllViews();
            layoutSubjects2.setVisibility(View.GONE);
            // The first three subjects go in the first row, the rest in the second
            for (int i=0; i<data.subjects.size(); i++)
            {
                JTSSubject sub = data.subjects.get(i);
                total_pending += sub.pending;

                // With five subjects, indexes 0 to 2 fill the first row and 3 and 4 go into the
                // second, which becomes visible.
                if ( i < 3 ) {
                    addSubjectToListItem(inflater, layoutSubjects1, R.layout.smli_task_subject_layout, sub, data);
                } else {
                    layoutSubjects2.setVisibility(View.VISIBLE);
                    addSubjectToListItem(inflater, layoutSubjects2, R.layout.smli_task_subject_layout, sub, data);
                }
            }

            // The button shows only when the pending counts add up to more than zero. Counts 0, 2
            // and 0 give 2 and show it; a student with no subjects gives 0 and hides it.
            btnRemindStudent.setVisibility(total_pending > 0 ? View.VISIBLE : View.GONE);
        }
    }

    
    /**
     * Carried as a view tag on both texts of a subject cell, pairing the row's student with the
     * tapped subject.
     */
    private class Tag
    {
        public JTSStudent student;
        public JTSSubject subject;
        
        public Tag(JTSStudent stud, JTSSubject sub)
        {
            student = stud;
            subject = sub;
        }
    }
}
