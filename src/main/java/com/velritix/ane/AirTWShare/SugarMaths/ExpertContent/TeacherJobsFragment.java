/*
 * Lists teacher job postings and hands the tapped job to the host activity. The host must
 * implement TeacherJobsListener; both onAttach overloads check this and throw ClassCastException
 * otherwise. onCreateView builds the list, and the data arrives later through setData, which
 * creates a fresh adapter; until then the list shows its empty view. A click reads that row's job
 * from the adapter and passes it to onClickedJobItem.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.TeacherJobsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTeacherJob;

import java.util.List;

public class TeacherJobsFragment extends Fragment {
    ListView mListView;
    TextView mEmptyView;
    /**
     * Stays null until setData runs. Before that the list has no rows to click, so the click
     * handler never reads it while it is null.
     */
    TeacherJobsAdapter mAdapter = null;

    TeacherJobsListener mListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smfr_teacher_jobs, container, false);
        mListView = (ListView)v.findViewById(R.id.listJobs);
        mEmptyView = (TextView) v.findViewById(R.id.empty);

        // When there is no adapter, or the adapter reports zero rows, ListView shows the "empty"
        // TextView in place of the list.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    JTeacherJob dataItem = (JTeacherJob)mAdapter.getItem(position);
                    mListener.onClickedJobItem(dataItem);
                }
            }
        });

        return v;
    }

    /**
     * Both overloads enforce the same contract, so the listener is set whichever one the framework
     * calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TeacherJobsListener) {
            mListener = (TeacherJobsListener)context;
        }
        else {
            String msg = context.toString() + " must implement TeacherJobsListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (TeacherJobsListener)activity;
        }
        catch (ClassCastException e) {
            String msg = activity.toString() + " must implement TeacherJobsListener!";
            Extension.log(msg);
            e.printStackTrace();
            throw new ClassCastException(msg);
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Must be called after onCreateView, because it uses mListView. A new adapter is built on each
     * call, so the list redraws from scratch with the given data.
     */
    public void setData(List<JTeacherJob> data) {
        mAdapter = new TeacherJobsAdapter(getActivity(), data);
        mListView.setAdapter(mAdapter);
    }

    private class TeacherJobsAdapter extends BaseAdapter {

        Context _context;
        LayoutInflater inflater;
        List<JTeacherJob> data;

        public TeacherJobsAdapter(Context aContext, List<JTeacherJob> adata) {
            _context = aContext;
            inflater = LayoutInflater.from(aContext);
            data = adata;
        }

        /**
         * Only swaps the list reference and does not call notifyDataSetChanged, so the rows
         * refresh only when the list is told to redraw.
         */
        public void setData(List<JTeacherJob> adata) {
            data = adata;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which makes the empty view appear.
            return data == null ? 0 : data.size();
        }

        @Override
        public Object getItem(int position) {
            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable when the list changes.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            JTeacherJob dataItem = (JTeacherJob)getItem(position);
            ViewHolder holder;

            // A view is inflated only when there is none to recycle. The holder is kept in the
            // view's tag, so findViewById runs once per row view, not on every scroll.
            if (v == null) {
                v = inflater.inflate(R.layout.smli_teacher_job, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder)v.getTag();
            }

            holder.populateData(dataItem);

            return v;
        }

    }

    /**
     * Caches the row's TextViews so they can be reused when the row is recycled for another job.
     */
    private class ViewHolder {
        private TextView textHeading;
        private TextView textSchoolName;
        private TextView textExperience;
        private TextView textQualification;
        private TextView textLocation;
        private TextView textJobDescription;
        private TextView textSalary;
        private TextView textPostedDate;

        private JTeacherJob dataItem;

        public ViewHolder(View convertView) {
            textHeading = (TextView)convertView.findViewById(R.id.textHeading);
            textSchoolName = (TextView)convertView.findViewById(R.id.textSchoolName);
            textExperience = (TextView)convertView.findViewById(R.id.textExperience);
            textQualification = (TextView)convertView.findViewById(R.id.textQualification);
            textLocation = (TextView)convertView.findViewById(R.id.textLocation);
            textJobDescription = (TextView)convertView.findViewById(R.id.textJobDescription);
            textSalary = (TextView)convertView.findViewById(R.id.textSalary);
            textPostedDate = (TextView)convertView.findViewById(R.id.textPostedDate);
        }

        public void populateData(JTeacherJob data) {
            dataItem = data;
            // A row shows a summary: the heading built from the subjects, qualifications with a
            // prefix, other_info as the description, and the posting's display_date.
            textHeading.setText("Required Teachers for " + data.subjects);
            textSchoolName.setText(data.school_name);
            textExperience.setText(data.experience + " years experience");
            textQualification.setText("Qualifications: " + data.qualifications_required);
            textLocation.setText(data.school_location);
            textJobDescription.setText(data.other_info);
            textSalary.setText(data.salary);
            textPostedDate.setText(data.display_date);
        }
    }
}
