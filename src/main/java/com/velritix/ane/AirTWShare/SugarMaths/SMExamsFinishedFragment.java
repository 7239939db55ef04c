/*
 * List fragment for the finished tab: it shows the host's finished exams, one row each with
 * subject, chapter count and date. The Details button on a row opens a dialog of chapter names,
 * and the Upload button opens SMExamSnapsActivity for that exam. Rows arrive two ways: the host
 * calls setData after a load, and onResume pulls getFinishedExamsData from the host. setData
 * rebuilds the adapter each time, and an empty or missing list falls back to the empty layout.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JExamItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.ExamsListener;
import com.velritix.ane.AirTWShare.util.Progressor;

import java.util.List;
import java.util.Locale;

public class SMExamsFinishedFragment extends Fragment {

    /**
     * Assigned in onCreateView; onResume and setData use it, so they rely on the view already
     * being created.
     */
    ListView mListView;

    /**
     * The host activity, checked in both onAttach overloads. It supplies the exam lists and the
     * student id.
     */
    ExamsListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // In the support library, super.onAttach(Context) calls this Activity overload, so when an
        // activity hosts the fragment both checks run. Either one throws ClassCastException with a
        // logged message if the host lacks ExamsListener.
        super.onAttach(activity);

        try {
            mListener = (ExamsListener) activity;
        }
        catch (ClassCastException cce) {
            String msg = activity.toString() + " must implement ExamsListener!";
            Extension.log(msg);
            cce.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof ExamsListener)) {
            String msg = context.toString() + " must implement ExamsListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }

        mListener = (ExamsListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smfr_exams_finished, container, false);
        mListView = (ListView) v.findViewById(R.id.listview);

        /* layout shown while the list has no items */
        LinearLayout empty = (LinearLayout) v.findViewById(R.id.layoutEmpty);
        // ListView shows this layout whenever its adapter is null or empty, which is how setData
        // displays "no exams".
        mListView.setEmptyView(empty);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before the host has loaded anything the list is null, so the rows are left as they are
        // and only the drawable state is refreshed.
        List<JExamItem> exams = mListener.getFinishedExamsData();
        if (exams==null)
            mListView.refreshDrawableState();
        else
            setData(exams);
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    public void setData(List<JExamItem> data) {

        // Dropping the old adapter first means null or empty data ends on the empty layout instead
        // of stale rows.
        mListView.setAdapter(null);

        if (data!=null && data.size()>0) {
            // The layout id given here is not used by getView, which inflates smli_exam_finished
            // itself.
            ExamsAdapter adapter = new ExamsAdapter(getActivity(), R.layout.smli_exam_finished, data);
            mListView.setAdapter(adapter);
        }
    }

    // [ convenience method to show a popup listing the exam's portion ]
    final void showPortionDialog(JExamItem examItem) {
        // This is reached only from the Details button, which populateData hides when portion is
        // null or empty, so portion is non-empty here. The title reads, for example, "Final Test
        // (<exam_date>)".
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(String.format(Locale.getDefault(), "%s (%s)", examItem.examtype, examItem.exam_date))
                .setItems(examItem.portion.toArray(new String[0]), null)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    // [ convenience method to launch the SMExamSnapsActivity activity ]
    final void launchUploadingActivity(JExamItem examItem) {
        Intent intent = new Intent(getActivity(), SMExamSnapsActivity.class);
        intent.putExtra("stud_id", mListener.getStudentId());
        // This putExtra call compiles only because JExamItem is Serializable or Parcelable, and
        // the activity receives the whole exam item.
        intent.putExtra("exam_item", examItem);
        startActivity(intent);
    }

    class ExamsAdapter extends ArrayAdapter<JExamItem> {
        LayoutInflater inflater;
        public ExamsAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<JExamItem> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Rows are recycled: a new view gets a new holder stored in its tag, and a reused view
            // gets its holder back from that tag.
            final JExamItem dataItem = getItem(position);

            ViewHolder holder;
            View v = convertView;
            if (v==null) {
                v = inflater.inflate(R.layout.smli_exam_finished, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else
                holder = (ViewHolder) v.getTag();

            holder.populateData(dataItem);

            return v;
        }
    }

    class ViewHolder {

        TextView subject;
        TextView portioncount;
        TextView date;
        Button   btnDetails;
        Button   btnUpload;

        /* constructor for this holder object */
        public ViewHolder(View v) {
            subject      = (TextView) v.findViewById(R.id.textSubject);
            portioncount = (TextView) v.findViewById(R.id.textPortionCount);
            date         = (TextView) v.findViewById(R.id.textDate);
            btnDetails   = (Button) v.findViewById(R.id.btnDetails);
            btnUpload    = (Button) v.findViewById(R.id.btnUpload);
        }

        public void populateData(final JExamItem dataItem) {
            subject.setText(dataItem.subject);

            // For example, one portion entry shows "(1 chapter)", three show "(3 chapters)", and a
            // null or empty portion clears the text.
            if (dataItem.portion!=null && dataItem.portion.size()>0) {
                if (dataItem.portion.size() < 2)
                    portioncount.setText(String.format(Locale.getDefault(), "(%d chapter)", dataItem.portion.size()));
                else
                    portioncount.setText(String.format(Locale.getDefault(), "(%d chapters)", dataItem.portion.size()));
            }
            else
                portioncount.setText("");

            date.setText(dataItem.exam_date);

            // hide 'details' (list-of-chapters) if we don't have them!
            btnDetails.setVisibility(dataItem.portion==null || dataItem.portion.size()<1 ? View.GONE : View.VISIBLE);
            // Listeners are set again on every bind because recycled rows must act on the item
            // they now show, not the one captured earlier.
            btnDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPortionDialog(dataItem);
                }
            });

            // Unlike Details, Upload is always visible, whatever the exam's portion holds.
            btnUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchUploadingActivity(dataItem);
                }
            });
        }
    }
}
