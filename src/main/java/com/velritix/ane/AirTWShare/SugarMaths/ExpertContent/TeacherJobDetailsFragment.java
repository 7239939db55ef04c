/*
 * Shows every field of one teacher job in a detail layout. The job travels in the fragment
 * arguments under "job_item": createInstance puts it there and onCreateView reads it back, so the
 * fragment must be built through createInstance. Each value is then written into its TextView
 * through setField, which skips any id the layout does not contain.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTeacherJob;

public class TeacherJobDetailsFragment extends Fragment {
    JTeacherJob jobItem;

    /**
     * Stores the job as a Parcelable argument rather than passing it to a constructor, because
     * arguments are kept when the framework recreates the fragment.
     */
    public static TeacherJobDetailsFragment createInstance(JTeacherJob dataItem) {
        TeacherJobDetailsFragment fr = new TeacherJobDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("job_item", dataItem);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read here rather than in onCreate, so jobItem is set again each time the view is
        // rebuilt; getArguments() is null unless createInstance (or another setArguments call)
        // supplied a bundle.
        jobItem = (JTeacherJob)getArguments().getParcelable("job_item");
        View v = inflater.inflate(R.layout.smfr_teacher_job_details, container, false);

        // String concatenation turns a null field into the text "null", so a job with no subjects
        // shows "Required Teachers for null".
        setField(v, R.id.textHeading, "Required Teachers for " + jobItem.subjects);
        setField(v, R.id.textSchoolName, jobItem.school_name);
        setField(v, R.id.textExperience, jobItem.experience + " years experience");
        setField(v, R.id.textLocation, jobItem.school_location);
        setField(v, R.id.textSalary, "SALARY: " + jobItem.salary);
        setField(v, R.id.textDesignation, jobItem.designation);
        // Experience, school name and location each appear in two places in the layout, so each
        // value is written twice under different ids.
        setField(v, R.id.textExperience1, jobItem.experience + " years experience");
        setField(v, R.id.textSubjects, jobItem.subjects);
        setField(v, R.id.textClasses, jobItem.classes);
        setField(v, R.id.textBoardName, jobItem.board);
        setField(v, R.id.textTeacherGender, jobItem.teacher_gender);
        setField(v, R.id.textQualification, jobItem.qualifications_required);
        setField(v, R.id.textWalkinDate, jobItem.walkin_interview_date);
        setField(v, R.id.textWalkinTime, jobItem.walkin_interview_time);
        // The description view shows the documents field here, while the list row shows
        // other_info.
        setField(v, R.id.textJobDescription, jobItem.documents);
        setField(v, R.id.textSchoolName1, jobItem.school_name);
        setField(v, R.id.textLocation1, jobItem.school_location);
        setField(v, R.id.textEmail, jobItem.emailid1);
        setField(v, R.id.textMobile, jobItem.mobileno1);
        setField(v, R.id.textPhone, jobItem.landline1);

        return v;
    }

    /**
     * The null check lets this helper work with layouts that omit some of these ids; a missing
     * view is left alone instead of throwing.
     */
    private void setField(View parent, int id, String text) {
        TextView tv = (TextView)parent.findViewById(id);
        if (tv != null) {
            tv.setText(text);
        }
    }


}
