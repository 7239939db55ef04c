/*
 * Shows a full-screen, single-choice list of reminder options and reports the user's choice to a
 * listener passed in through show. The factory packs the title, the starting position, the
 * reminder list and an editing flag into the arguments. onCreate unpacks them, appends an entry
 * with id -2 when editing, and builds the label array the adapter displays. Save maps the checked
 * row back to its reminder id, calling the delete callback for the -2 entry and the save callback
 * otherwise.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JExamReminder;

import java.util.ArrayList;
import java.util.Locale;

public class SMExamReminderDialog extends DialogFragment {
    private final static String KEY_TITLE = "title";
    private final static String KEY_SELECTED_REMINDER= "selected_reminder";
    private final static String KEY_REMINDER_TYPES = "reminder_types";
    private final static String KEY_IS_EDITING = "is_editing";

    private String title;
    private String[] ar_reminder;
    private int selection;
    private boolean is_editing;
    private ArrayList<JExamReminder> reminders;
    private ArrayAdapter<String> mAdapter;
    private ListView mListView;
    private ReminderListener mListener;

    // call this method when you create an instance of this dialog
    public static SMExamReminderDialog createInstance(
            String title, //pass the title of the dialog
            int selection,
            ArrayList<JExamReminder> reminders,
            boolean is_editing
    ){
        SMExamReminderDialog dialog = new SMExamReminderDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putInt(KEY_SELECTED_REMINDER, selection);
        args.putParcelableArrayList(KEY_REMINDER_TYPES, reminders);
        args.putBoolean(KEY_IS_EDITING, is_editing);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        title = args.getString(KEY_TITLE);
        selection = args.getInt(KEY_SELECTED_REMINDER);
        // Building a new list lets the extra entry be appended without adding to the list held in
        // the arguments.
        reminders = new ArrayList<>(args.<JExamReminder>getParcelableArrayList(KEY_REMINDER_TYPES));
        is_editing = args.getBoolean(KEY_IS_EDITING);
        String msg = String.format(Locale.getDefault(), "title: %s, selection: %d, reminders.len: %d," +
                " is_editing: %s", title, selection, reminders.size(), is_editing ? "TRUE" : "FALSE");
        Extension.log("onCreate().params: " + msg);
        // untitled, fullscreen dialog
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        // The extra entry goes last, so its position equals the size of the list passed in; for
        // example, three reminders put it at position 3.
        if(is_editing)
            reminders.add(new JExamReminder(-2, "I don't want reminder"));
        // Labels are copied in list order, so each row position in the ListView is also the index
        // into reminders.
        ar_reminder = new String[reminders.size()];
        for(int i=0; i<reminders.size(); i++)
            ar_reminder[i] = reminders.get(i).reminder_string;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smdialog_reminder, container, false);
        TextView textDialogTitle = (TextView) v.findViewById(R.id.textDialogTitle);
        textDialogTitle.setText(title);
        mListView = (ListView) v.findViewById(R.id.listView);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnSave = (Button) v.findViewById(R.id.btnSave);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, Save does nothing and the dialog stays open; the listener is
                // set only through the three-argument show.
                if(mListener != null) {
                    int selpos;
                    selpos = mListView.getCheckedItemPosition();
                    Extension.log("mListView.getCheckedItemPosition(): " + selpos);
                    int reminder_id = reminders.get(selpos).reminder_id;
                    Extension.log("btnSave.ClickListener->reminder_id: " + reminder_id);
                    // -2 marks the appended no-reminder row. Delete receives the position that was
                    // checked when the dialog opened, not the row tapped now.
                    if(reminder_id == -2)
                        mListener.onClickDeleteReminder(SMExamReminderDialog.this, selection);
                    else
                        mListener.onClickSaveReminder(SMExamReminderDialog.this, reminder_id);
                }
            }
        });
        mAdapter = new ArrayAdapter<>(getContext(), R.layout.smli_reminder,
                R.id.textReminder, ar_reminder);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the starting row and scrolls to it. In single-choice mode a tap moves the check
        // itself, and the click listener only scrolls to the tapped row.
        mListView.setItemChecked(selection, true);
        mListView.setSelection(selection);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListView.setSelection(position);
            }
        });
        return v;
    }

    /**
     * Keeps the listener in a field rather than in the arguments, so it is not restored when the
     * system recreates the fragment.
     */
    public void show(FragmentManager manager, String tag, @Nullable ReminderListener listener) {
        mListener = listener;
        super.show(manager, tag);
    }

    public interface ReminderListener {
        void onClickDeleteReminder(DialogFragment dialog, int old_selection);
        void onClickSaveReminder(DialogFragment dialog, int selection);
    }
}
