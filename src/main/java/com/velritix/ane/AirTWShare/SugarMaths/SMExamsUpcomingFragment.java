/*
 * Shows a list of upcoming exams taken from the host activity, which must implement ExamsListener
 * and supplies all data and server calls. onAttach stores the host as mListener, and onCreateView
 * inflates the list and an add button that starts hidden. Each onResume asks the listener for
 * exams and rebuilds the adapter through setData. Each row offers a reminder dialog and a details
 * action. Save in the dialog changes the JExamItem in place and forwards a send or delete to the
 * listener, while details opens SMExamDetailsActivity for that exam.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JExamItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.ExamsUpcomingAdapter;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.ExamsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JExamReminder;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SMExamsUpcomingFragment extends Fragment
{
    ListView mListView = null;
    Button btnAddExam = null;
    /**
     * Set in onAttach before any view exists; onResume, the reminder dialog and showExamDetails
     * use it with no null check, so the host must implement ExamsListener.
     */
    ExamsListener mListener = null;

    /**
     * Replaced on every non-empty setData; the Save handler notifies it so rows redraw with the
     * changed reminder_on.
     */
    ExamsUpcomingAdapter mAdapter = null;

    public SMExamsUpcomingFragment()
    {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both the Activity and Context callbacks are covered; each either sets mListener or throws
     * ClassCastException with a readable message, so a host lacking ExamsListener fails at attach
     * time rather than later in onResume.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (ExamsListener) activity;
        }
        catch (ClassCastException cce)
        {
            String msg = activity.toString() + " must implement ExamsListener!";
            Extension.log(msg);
            cce.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (!(context instanceof ExamsListener))
        {
            String msg = context.toString() + " must implement ExamsListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
        mListener = (ExamsListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.smfr_exams_upcoming, container, false);
        mListView = (ListView) v.findViewById(R.id.listview);
        LinearLayout empty = (LinearLayout) v.findViewById(R.id.layoutEmpty);
        // While the adapter is null or has no rows, layoutEmpty is shown in place of the list.
        mListView.setEmptyView(empty);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter is read from the ListView at click time, so it is whichever one
                // setData installed last.
                ExamsUpcomingAdapter adapter = (ExamsUpcomingAdapter) mListView.getAdapter();
                JExamItem examItem = (JExamItem) adapter.getItem(position);
                showExamDetails(examItem);
            }
        });

        btnAddExam = (Button) v.findViewById(R.id.btnAddExam);
        // Stays hidden until setData has built an adapter with rows.
        btnAddExam.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A null list leaves the current adapter and rows in place; an empty list goes through
        // setData, which clears the list so the empty view shows.
        List<JExamItem> exams = mListener.getUpcomingExamsData();
        if (exams == null)
            mListView.refreshDrawableState();
        else
            setData(exams);
    }

    final void showToast(String msg)
    {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag)
    {
        if (flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    public void setData(List<JExamItem> data)
    {
        // Cleared first so that a null or empty result leaves no rows from an earlier call.
        mListView.setAdapter(null);

        if (data == null || data.size() <= 0)
        {
            btnAddExam.setVisibility(View.GONE);
            return;
        }

        List<SectionListItem> items = new ArrayList<>();
        items.addAll(data);

        mAdapter = new ExamsUpcomingAdapter(getActivity(), R.layout.smli_exam_upcoming, items)
        {
            @Override
            public View getView(final int position, View v, ViewGroup parent)
            {
                View view = super.getView(position, v, parent);

                // The item is captured as final so the button listeners set below act on this
                // exam; they are set again on every call, so a row view passed back in as v does
                // not keep another exam's handler.
                final JExamItem dataItem = (JExamItem) getItem(position);

                TextView textSubject = (TextView) view.findViewById(R.id.textSubject);
                TextView textPortionCount = (TextView) view.findViewById(R.id.textPortionCount);
                TextView textDate = (TextView) view.findViewById(R.id.textDate);

                textSubject.setText(dataItem.subject);
                if (dataItem.portion != null && dataItem.portion.size() > 0)
                {
                    // One portion gives "(1 chapter)" and three give "(3 chapters)"; a null or
                    // empty portion sets empty text, so every branch overwrites any earlier count.
                    if (dataItem.portion.size() < 2)
                        textPortionCount.setText(String.format(Locale.getDefault(), "(%d chapter)", dataItem.portion.size()));
                    else
                        textPortionCount.setText(String.format(Locale.getDefault(), "(%d chapters)", dataItem.portion.size()));
                }
                else
                {
                    textPortionCount.setText("");
                }
                textDate.setText(dataItem.exam_date);

                Button btnReminder = (Button) view.findViewById(R.id.btnReminder);
                // reminder_on above zero means a reminder is set, which switches the label to Edit
                // and changes the background; zero or below shows Set.
                if (dataItem.reminder_on > 0)
                {
                    btnReminder.setText("Edit Reminder");
                    btnReminder.setBackgroundResource(R.drawable.btn_bg_improve_your_profile);
                }
                else
                {
                    btnReminder.setText("Set Reminder");
                    btnReminder.setBackgroundResource(R.drawable.buypoints_btn_background);
                }
                btnReminder.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onClickReminder(dataItem);
                    }
                });

                Button btnDetails = (Button) view.findViewById(R.id.btnDetails);
                btnDetails.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showExamDetails(dataItem);
                    }
                });

                return view;
            }
        };

        mListView.setAdapter(mAdapter);

        // The add button is shown only once the adapter reports at least one row.
        if (mListView.getAdapter() != null && ((ExamsUpcomingAdapter) mListView.getAdapter()).getCount() > 0)
            btnAddExam.setVisibility(View.VISIBLE);
        else
            btnAddExam.setVisibility(View.GONE);
    }

    final void onClickReminder(final JExamItem exam)
    {
        final List<JExamReminder> data = new ArrayList<>();
        data.addAll(mListener.getReminderTypes());

        // Held in a one-element array so the dialog callbacks can change it. The preselected row
        // is index reminder_on - 1: reminder_on 3 checks the third reminder type, while 0 gives -1
        // and checks none.
        final int[] selection = {exam.reminder_on - 1};

        // Offer a "no reminder" option only if a reminder is already set.
        if (exam.reminder_on > 0)
            data.add(new JExamReminder(-2, "I don't want reminder"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(exam.reminder_on > 0 ? "Edit Reminder" : "Set Reminder");

        // Rows are the listener's reminder types plus the -2 row when a reminder is set;
        // ArrayAdapter fills textReminder from each JExamReminder's toString().
        ArrayAdapter<JExamReminder> adapter = new ArrayAdapter<JExamReminder>(getActivity(), R.layout.smli_reminder, R.id.textReminder, data);

        builder.setSingleChoiceItems(adapter, selection[0], new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                selection[0] = which;
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Cancel discards the pick and leaves the exam and the server untouched.
                dialog.cancel();
            }
        });

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();

                // selection[0] is still -1 when no reminder was set and Save is pressed without
                // picking a row; the range check below then returns with no change.
                Extension.log("Save->selection[0]: " + selection[0]);

                // Nothing chosen yet
                if (selection[0] < 0 || selection[0] >= data.size())
                    return;

                int reminderId = data.get(selection[0]).reminder_id;
                Extension.log("onclick-Save-id: " + reminderId);

                // -2 is the id given to the added no-reminder row. Choosing it clears both flags
                // and asks the listener to delete with reminder id 0; any other id is stored on
                // the exam and sent.
                if (reminderId == -2)
                {
                    exam.isReminderSet = false;
                    exam.reminder_on = 0;
                    deleteReminder(exam.exam_id, 0);
                }
                else
                {
                    exam.isReminderSet = true;
                    exam.reminder_on = reminderId;
                    sendReminderToServer(exam.exam_id, reminderId);
                }

                // The exam object was changed in place, so notifying the adapter is enough to
                // redraw its reminder button.
                mAdapter.notifyDataSetChanged();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Neither this nor deleteReminder does server work itself; both forward to the listener.
     */
    final void sendReminderToServer(int exam_id, int reminder_id)
    {
        mListener.sendReminderToServer(exam_id, reminder_id);
    }

    final void deleteReminder(int exam_id, int reminder_id)
    {
        mListener.deleteReminderFromServer(exam_id, reminder_id);
    }

    final void showExamDetails(JExamItem examItem)
    {
        // Logs an editexam event with the student id before the details screen opens.
        Utils.trackStudentPanelEvent(getActivity(), String.valueOf(mListener.getStudentId()), "editexam");

        Intent intent = new Intent(getActivity(), SMExamDetailsActivity.class);
        // The details activity receives the exam under exam_item and the student id under
        // key_stud_id.
        intent.putExtra("exam_item", examItem);
        intent.putExtra("key_stud_id", mListener.getStudentId());
        startActivity(intent);
    }
}
