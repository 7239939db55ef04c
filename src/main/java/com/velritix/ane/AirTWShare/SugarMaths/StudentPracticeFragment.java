/*
 * Shows the students of one class as a list, with a practice button on each row. The class and the
 * ids come in through the fragment arguments. onCreate reads the arguments, onCreateView builds
 * the list and its empty view, and onActivityCreated attaches the adapter, which reads the class
 * object stored in the field. Tapping a row's button opens a confirmation dialog. On confirmation
 * it sends a STUDENT_PRACTICE status event with the student's id and finishes the host activity
 * with RESULT_OK. The button's tag holds its student, and that is how the click handler knows
 * which student was picked.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMClass;
import com.velritix.ane.AirTWShare.Models.JSMStudent;
import com.velritix.ane.AirTWShare.R;

import java.util.Locale;

public class StudentPracticeFragment extends Fragment
{
    ListView listView;
    private JSMClass mData;
    private String mTeacherId;
    String mTeacherAlphaNumericId;
    String mStudentAlphaNumericId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle. A key missing from that bundle just leaves its field null.
        mData = args.getParcelable("classobject");
        mTeacherId = args.getString("teacher_id");
        mTeacherAlphaNumericId = args.getString("teacherAlphaNumericId");
        mStudentAlphaNumericId = args.getString("studentAlphaNumericId");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.smfr_student_practice, container, false);

        listView = (ListView) v.findViewById(R.id.list_classes);

        TextView emptyStudents = (TextView) v.findViewById(R.id.emptyViewStudents);
        // The ListView shows this view whenever the adapter reports zero rows.
        listView.setEmptyView(emptyStudents);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter reads mData on every call, so it always reflects the class object that
        // onCreate stored.
        listView.setAdapter(new ClassAdapter(getActivity()));
    }

    class ClassAdapter extends BaseAdapter
    {
        LayoutInflater inflater;

        public ClassAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            // Returns zero when no class object was passed, which makes the ListView fall back to
            // the empty view.
            return mData != null ? mData.students.size() : 0;
        }

        @Override
        public Object getItem(int i)
        {
            return mData.students.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The row position doubles as the id, so ids stay stable only while the student list
            // is unchanged.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder holder;

            View v = view;

            // A recycled row reuses the ViewHolder kept in its tag, so findViewById runs only when
            // a row is first inflated.
            if (v == null)
            {
                v = inflater.inflate(R.layout.smli_student_practice, viewGroup, false);

                holder = new ViewHolder(v);
                v.setTag(holder);
            } else
            {
                holder = (ViewHolder) v.getTag();
            }

            JSMStudent item = (JSMStudent) getItem(i);

            holder.populateData(item);

            // The listener is set again on every bind because recycled rows are rebound to other
            // students. The handler does not capture item; it reads the student from the button's
            // tag, which populateData just set.
            holder.btnPractice.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onStudentPracticeSelected(v);
                }
            });

            return v;
        }
    }

    class ViewHolder
    {
        public TextView tvName;
        public TextView tvSchoolName;
        public Button btnPractice;

        public ViewHolder(View parent)
        {
            tvName = (TextView) parent.findViewById(R.id.textName);
            tvSchoolName = (TextView) parent.findViewById(R.id.textSchoolName);
            btnPractice = (Button) parent.findViewById(R.id.btnPractice);
        }

        public void populateData(JSMStudent data)
        {
            tvName.setText(data.name);
            tvSchoolName.setText(data.school);
            // This tag is the only link from the clicked button back to its student.
            // onStudentPracticeSelected casts it back to JSMStudent.
            btnPractice.setTag(data);
        }
    }

    final void onStudentPracticeSelected(View v)
    {
        Extension.log("showSubjectPickerDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Student Account");

        // v is the clicked practice button, whose tag populateData set to the row's student.
        final JSMStudent stud = (JSMStudent) v.getTag();

        builder.setMessage(String.format(Locale.getDefault(), "\nStudent: %s\nClass: %s\nSchool: %s\n\nDo you wish to enter this student account?", stud.name, stud.class_name, stud.school));

        builder.setCancelable(true);

        builder.setPositiveButton("Enter",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();

                        // stud is final so this anonymous listener can capture it. Entering the
                        // practice area ends the activity, so nothing after this call runs on this
                        // screen.
                        enterPracticeArea(stud);
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    final void enterPracticeArea(JSMStudent student)
    {
        // Sends the student id as text under the code STUDENT_PRACTICE. The host activity is then
        // finished with RESULT_OK so its caller sees success.
        Extension.getContext().dispatchStatusEventAsync("STUDENT_PRACTICE", String.valueOf(student.stud_id));
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
