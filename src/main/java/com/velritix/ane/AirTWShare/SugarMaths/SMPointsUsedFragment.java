/*
 * Used-points tab: lists how the teacher's points were spent, one row per record with student,
 * class, school, date and points. onResume pulls the usage list from the host through
 * PointsHistoryListener and, if the list is still null, asks the host to fetch. The activity's
 * dataLoaded does not push to this tab, so fetched data appears on the next resume. Rows are
 * recycled through ViewHolder objects stored as view tags.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JTeacherPointsUsed;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.PointsHistoryListener;
import com.velritix.ane.AirTWShare.util.Progressor;

import java.util.List;

public class SMPointsUsedFragment extends Fragment {
    ListView mListView;
    /**
     * The host activity, assigned in onAttach.
     */
    PointsHistoryListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both onAttach overloads cast the host and throw a logged ClassCastException when it does not
     * implement PointsHistoryListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (PointsHistoryListener) activity;

        } catch (ClassCastException cce) {
            String msg = activity.toString() + " must implement PointsHistoryListener!";
            Extension.log(msg);
            cce.printStackTrace();

            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof PointsHistoryListener)) {
            String msg = context.toString() + " must implement PointsHistoryListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }

        mListener = (PointsHistoryListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smfr_points_used, container, false);

        mListView = (ListView) v.findViewById(R.id.list_used);
        TextView emptyView = (TextView) v.findViewById(R.id.emptyUsed);
        // emptyUsed shows while the list has no adapter or an empty one.
        mListView.setEmptyView(emptyView);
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

        List<JTeacherPointsUsed> pul = mListener.getPointsUsed();
        // Null means no reply has been parsed. refreshData then starts a new request whether or
        // not one is already running.
        if (pul == null) {
            mListener.refreshData();
        }
        else {
            setData(pul);
        }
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



    /**
     * data must not be null, because its size is read for the log before the adapter is built. An
     * empty list still gets an adapter with zero rows, so emptyUsed shows.
     */
    public void setData(List<JTeacherPointsUsed> data) {
        Extension.log("UsedFragment.setData(): " +data.size());
        PointsUsedAdapter adapter = new PointsUsedAdapter(getActivity(), R.layout.smli_points_used, data);
        mListView.setAdapter(adapter);
    }

    class PointsUsedAdapter extends ArrayAdapter<JTeacherPointsUsed> {
        LayoutInflater inflater;

        public PointsUsedAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<JTeacherPointsUsed> objects) {
            super(context, resource, objects);

            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            JTeacherPointsUsed dataItem = getItem(position);

            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.smli_points_used, parent, false);
                holder = new ViewHolder();
                holder.initControls(v);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            holder.populateData(dataItem);
            return v;
        }
    }

    /**
     * Caches the five text views of a usage row so that recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView studentName;
        TextView className;
        TextView schoolName;
        TextView date;
        TextView points;

        public void initControls(View v) {
            studentName = (TextView) v.findViewById(R.id.tvStudentName);
            className   = (TextView) v.findViewById(R.id.tvClass);
            schoolName  = (TextView) v.findViewById(R.id.tvSchoolName);
            date      = (TextView) v.findViewById(R.id.tvDate);
            points              = (TextView) v.findViewById(R.id.tvPoints);
        }

        /**
         * There are no null checks here: the row layout must contain all five ids, or this throws.
         */
        public void populateData(JTeacherPointsUsed dataItem) {
            studentName.setText(dataItem.student_name);
            className.setText(dataItem.class_name);
            schoolName.setText(dataItem.school_name);
            date.setText(dataItem.date);
            // For example, 3 points used displays as "3 Pts ".
            points.setText(String.valueOf(dataItem.points_used) + " Pts ");
        }
    }
}
