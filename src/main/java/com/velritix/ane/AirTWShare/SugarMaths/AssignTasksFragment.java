/*
 * Lists one class's students, which it receives through its arguments, with an assign button on
 * every row and one whole-class button. Both kinds of button carry a JSMStudent in their view tag.
 * showSubjectPickerDialog reads that tag, shows the subjects list and passes the chosen index to
 * onSubjectPicked, which starts the chapter screen for that subject with the teacher ids, the
 * student, and whether the whole class is meant. updateData swaps in a fresh class object from the
 * activity and redraws the list through ClassAdapter, which reads mData on every call.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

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
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Models.JSMClass;
import com.velritix.ane.AirTWShare.Models.JSMStudent;
import com.velritix.ane.AirTWShare.R;

public class AssignTasksFragment extends Fragment {

    ListView listView;
    ClassAdapter mAdapter;

    /**
     * Replaced by updateData; ClassAdapter reads its students on every call, so the list always
     * shows the latest class object.
     */
    private JSMClass mData;
    private String mTeacherId;
    String mTeacherAlphaNumericId;
    String mStudentAlphaNumericId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // These keys match the Bundle built in AssignTasksActivity.addTabs, so the fragment must
        // be created with those arguments attached.
        mData = args.getParcelable("classobject");
        mTeacherId = args.getString("teacher_id");
        mTeacherAlphaNumericId = args.getString("teacherAlphaNumericId");
        mStudentAlphaNumericId = args.getString("studentAlphaNumericId");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.smfr_students, container, false);

        listView = (ListView) v.findViewById(R.id.list_classes);
        TextView emptyStudents = (TextView) v.findViewById(R.id.emptyViewStudents);

        // The empty view is shown whenever the adapter reports zero students.
        listView.setEmptyView(emptyStudents);

        Button btnAssignToClass = (Button) v.findViewById(R.id.btnAssignClass);
        // Whole-class assignment takes class_id and class_name from the first student, so the
        // button is disabled when the class lists no students. updateData does not change this tag.
        if (mData.students.size() > 0) {
            btnAssignToClass.setTag(mData.students.get(0));
        } else {
            btnAssignToClass.setEnabled(false);
        }
        btnAssignToClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedAssignToClass(v);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only one adapter is created; it reads mData directly, so it needs no list of its own.
        if (listView.getAdapter() == null) {
            mAdapter = new ClassAdapter(getActivity());

            listView.setAdapter(mAdapter);
        }
    }

    public void updateData(JSMClass smclass) {
        if (smclass != null) {
            mData = smclass;
            // notifyDataSetChanged makes the ListView call getCount and getView again against the
            // new mData.
            mAdapter.notifyDataSetChanged();
        }
    }

    final void onClickedAssignToClass(View v){

        showSubjectPickerDialog(v,true);
    }

    final void showSubjectPickerDialog(View v,final boolean isAssignClass) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dlg_title_pick_subject);

        // The tag is always a JSMStudent: the row button gets its student from populateData, and
        // the class button gets the first student of the class.
        final JSMStudent stud = (JSMStudent)v.getTag();

        builder.setItems(R.array.subjects_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // which is the position in subjects_array, and onSubjectPicked branches on that
                // same index.
                onSubjectPicked(which, stud,isAssignClass);
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    final void onSubjectPicked(int subjectIndex, JSMStudent stud, final boolean isAssignClass){
        String[] subjects = getResources().getStringArray(R.array.subjects_array);

        String s = subjects[subjectIndex];
        // Index 0 opens SMChaptersActivity, which also receives both alphanumeric ids and the
        // class id; indices 1 and 2 open SMChaptersExActivity with a subject label; any other
        // index starts nothing.
        if(subjectIndex==0)
        {
            Intent intent = new Intent(getActivity(),SMChaptersActivity.class);
            intent.putExtra("teacher_id",mTeacherId);
            intent.putExtra("teacher_alphanumeric_id",mTeacherAlphaNumericId);
            intent.putExtra("student_alphanumeric_id",mStudentAlphaNumericId);
            intent.putExtra("class_id",stud.class_id);
            intent.putExtra("student", stud);
            intent.putExtra("assign_class", isAssignClass);
            // The class name is sent only for a whole-class assignment, taken from the first
            // student's class_name.
            if(isAssignClass) {
                intent.putExtra("class", stud.class_name);
            }

            startActivity(intent);
        }
        else if(subjectIndex==1)//Sugar Science
        {
            Intent intent = new Intent(getActivity(), SMChaptersExActivity.class);
            intent.putExtra("teacher_id", mTeacherId);
            intent.putExtra("subject","Sugar Science");
            intent.putExtra("student", stud);
            intent.putExtra("assign_class", isAssignClass);
            if(isAssignClass) {
                intent.putExtra("class", stud.class_name);
            }

            startActivity(intent);
        }
        else if(subjectIndex==2)//Sugar English
        {
            Intent intent = new Intent(getActivity(), SMChaptersExActivity.class);
            intent.putExtra("teacher_id", mTeacherId);
            intent.putExtra("subject","Sugar English");
            intent.putExtra("student", stud);
            intent.putExtra("assign_class", isAssignClass);
            if(isAssignClass) {
                intent.putExtra("class", stud.class_name);
            }
            startActivity(intent);
        }
    }

    class ClassAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public ClassAdapter(Context context) {
            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            // Returns zero when mData is null, so the empty view shows instead of rows.
            return mData != null ? mData.students.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mData.students.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder holder;

            // New rows are inflated and get a ViewHolder stored in their tag; recycled rows reuse
            // the holder and skip the findViewById lookups.
            if (v == null) {
                v = inflater.inflate(R.layout.smli_student, parent, false);
                holder = new ViewHolder(v);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            JSMStudent item = (JSMStudent)getItem(position);

            holder.populateData(item);

            // The listener is set again on every bind and reads the button's current tag, so a
            // recycled row acts for the student it now shows.
            holder.btnAssignTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubjectPickerDialog(v,false);
                }
            });

            return v;
        }
    }

    class ViewHolder {
        public TextView tvName;
        public TextView tvSchoolName;
        public Button btnAssignTask;

        public ViewHolder(View parent) {
            tvName = (TextView)parent.findViewById(R.id.textName);
            tvSchoolName = (TextView)parent.findViewById(R.id.textSchoolName);

            btnAssignTask = (Button)parent.findViewById(R.id.btnAssignTask);
        }

        public void populateData(JSMStudent data) {
            tvName.setText(data.name);
            tvSchoolName.setText(data.school);

            // Storing the student here is what lets showSubjectPickerDialog recover it from the
            // clicked button.
            btnAssignTask.setTag(data);
        }
    }
}
