/*
 * Shows the subjects from a parcelled JECSubjectsData in a two-line list and forwards taps to the
 * host. createInstance stores the data in the arguments, onCreateView reads it back and binds it
 * through SubjectsAdapter, and onItemClick looks up the tapped subject by position in the same
 * list the adapter holds. The host activity must implement ECSubjectsListener, or onAttach throws.
 * That listener receives both subject taps and the edit-course menu action.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.ECSubjectsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECSubject;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECSubjectsData;

import java.util.List;

public class ECSubjectsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Read from the arguments in onCreateView; its subjects list backs both the adapter and
     * onItemClick, so list positions and data indexes line up.
     */
    private JECSubjectsData subjectsData;
    private SubjectsAdapter mAdapter;
    private ListView mListView;

    private ECSubjectsListener mListener;

    /**
     * Android re-creates fragments through a public no-argument constructor, so data must go
     * through createInstance rather than constructor parameters.
     */
    public ECSubjectsFragment() {

    }

    /**
     * The arguments Bundle survives fragment re-creation; the "subjects_data" key must match the
     * one read in onCreateView.
     */
    public static ECSubjectsFragment createInstance(JECSubjectsData subjects_data) {
        ECSubjectsFragment fragment = new ECSubjectsFragment();
        Bundle args = new Bundle();
        args.putParcelable("subjects_data", subjects_data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called and the edit-course item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ec_course_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.menu_edit_course:
                editCourse();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    final void editCourse() {
        if (mListener != null)
            mListener.onClickEditCourse();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking the context type up front turns a host without the interface into an immediate
        // ClassCastException that is logged with a readable message.
        if (context instanceof ECSubjectsListener) {
            mListener = (ECSubjectsListener) context;
        } else {
            String msg = context.toString() + " must implement ECSubjectsListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    /**
     * The single-argument variant does the same cast and logs and rethrows with the same message
     * when the activity lacks the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (ECSubjectsListener) activity;
        } catch (ClassCastException exc) {
            String msg = activity.toString() + " must implement ECSubjectsListener!";
            Extension.log(msg);
            exc.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Assumes the fragment was built by createInstance; with the bare constructor
        // getArguments() returns null here.
        subjectsData = getArguments().getParcelable("subjects_data");

        View view = inflater.inflate(R.layout.smfr_ec_subjects, container, false);
        mListView = (ListView) view.findViewById(R.id.listSubjects);
        TextView empty = (TextView) view.findViewById(R.id.empty);
        // The empty TextView is shown in place of the list whenever the adapter has no subjects.
        mListView.setEmptyView(empty);
        mAdapter = new SubjectsAdapter(getActivity(), subjectsData.subjects);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes subjectsData.subjects directly, which is valid because the adapter
        // wraps that same list.
        JECSubject subject = subjectsData.subjects.get(position);
        if (mListener != null)
            mListener.onClickedSubject(subject);
    }

    private class SubjectsAdapter extends ArrayAdapter<JECSubject> {

        public SubjectsAdapter(@NonNull Context context, @NonNull List<JECSubject> objects) {
            // Passing text1 lets the base ArrayAdapter inflate and recycle the row itself; getView
            // then overwrites the text it fills in.
            super(context, R.layout.smli_schoolwork_subject, R.id.text1, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            TextView line1 = (TextView) v.findViewById(R.id.text1);
            TextView line2 = (TextView) v.findViewById(R.id.text2);

            JECSubject item = getItem(position);

            // Line one is "subject, class". For example, subject "Maths" with class_name "7" gives
            // "Maths, Class 7", while a name of three or more characters such as "Nursery" is used
            // as it is. class_name must be non-null.
            String line1text = item.subject.subject + ", ";

            String class_name = item.class_name;
            if (class_name.length() < 3) {
                class_name = "Class " + class_name;
            }

            line1text += class_name;

            line1.setText(line1text);
            line2.setText(item.subject.book_name);

            return v;
        }
    }
}
