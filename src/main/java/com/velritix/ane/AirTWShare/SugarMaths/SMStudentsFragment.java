/*
 * Lists every student in the teacher's classes and lets the teacher open a chapter picker for one
 * student and one subject. The host activity must implement TeacherPanelListener, which supplies
 * the ids and the cache-dirty flags. onActivityCreated reuses the stored adapter when it has rows
 * and the host's cache is clean; otherwise fetchClasses posts the teacher id with Volley, and
 * dataLoaded flattens the "classes" JSON into one student list behind a new adapter. The request
 * is tagged, so onStop can cancel it and set a flag that makes onResume fetch again.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMClass;
import com.velritix.ane.AirTWShare.Models.JSMStudent;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.StudentsListAdapter;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.TeacherPanelListener;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMStudentsFragment extends Fragment {
    /**
     * Endpoint queried with a POST form that carries teacher_id.
     */
    private static final String URL_get_students = "https://www.learning.example/app/getteacherstudents_new.php";

    private class Tag{
        public JSMStudent stud;
        int position;
        public Tag(JSMStudent student, int pos){ stud=student; position=pos; }
    }

    /**
     * The same tag is used to queue the request and to cancel it in onStop.
     */
    private static final String request_tag = "tag_request_students";

    ListView listStudents;

    StudentsListAdapter adapter;
    /**
     * Holds JSMStudent objects, which the adapter's getView casts back from getItem.
     */
    List<SectionListItem> mData;

    String mTeacherId;
    String mTeacherAlphaNumericId;
    String mStudentAlphaNumericId;

    TeacherPanelListener mListener;

    /**
     * True from queuing a request until its success or error callback runs.
     */
    boolean mRequestPending;
    /**
     * Set when onStop cancels a request that was still in flight, so the next onResume repeats the
     * fetch.
     */
    boolean mRefetchOnResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try {
            mListener = (TeacherPanelListener) activity;
        } catch (ClassCastException e) {
            String msg = activity.toString() + " must implement TeacherPanelListener!";
            Extension.log(msg);
            e.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        if(context instanceof TeacherPanelListener){
            mListener = (TeacherPanelListener) context;
        }
        else{
            String msg = context.toString() + " must implement TeacherPanelListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.smfr_students, container, false);

        listStudents = (ListView) v.findViewById(R.id.list_classes);
        TextView emptyStudents = (TextView) v.findViewById(R.id.emptyViewStudents);
        // The empty text view shows while the list has no adapter or no rows, as when a fetch
        // fails or returns no classes.
        listStudents.setEmptyView(emptyStudents);

        listStudents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These ids are copied once per activity creation for the chapter intents; the request
        // instead reads the teacher id from the listener when it is sent.
        if(mListener != null) {
            mTeacherId = mListener.getTeacherId();
            mTeacherAlphaNumericId = mListener.getTeacherAlphaNumericId();
            mStudentAlphaNumericId = mListener.getStudentAlphaNumericId();
        }

        // The adapter is a field, so a rebuilt view on the same fragment reattaches it without a
        // network call, unless it has no rows or the host reports the students cache as dirty.
        if(adapter == null || adapter.getCount() < 1 || mListener.isStudentsCacheDirty()){
            fetchClasses();
        }
        else{
            listStudents.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before fetching, so a fetch that fails or is skipped does not repeat
        // on every resume.
        if(mRefetchOnResume){
            mRefetchOnResume = false;
            fetchClasses();
        }
    }

    @Override
    public void onStop() {
        // Cancelling first keeps the response callbacks from running after stop; if a request was
        // in flight, the spinner they would have dismissed is closed here and a refetch is queued
        // for resume.
        Extension.cancelPendingRequests(request_tag);
        if(mRequestPending){
            mRequestPending = false;
            Progressor.dismiss(getActivity());
            mRefetchOnResume = true;
        }
        super.onStop();
    }

    final void showToast(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows or hides the shared progress dialog around the network request.
     */
    final void showBusy(boolean flag){
        if(flag){
            Progressor.show(getActivity(), "", "Please wait...");
        }
        else{
            Progressor.dismiss();
        }
    }

    final void onClickName(JSMStudent student){
    }

    /**
     * Parses the "classes" array, skips entries that JSMClass.parseJsonObject returns as null, and
     * concatenates their students in order. For example, classes holding [a, b] and [c] give rows
     * a, b, c. If no class parses, the old list and adapter stay. A missing "classes" key or
     * malformed JSON raises JSONException, which is only logged.
     */
    final void dataLoaded(String json){
        Extension.log("dataLoaded(): "+json);

        try{
            JSONObject root = new JSONObject(json);

            List<JSMClass> data = new ArrayList<JSMClass>();

            JSONArray ar = root.getJSONArray("classes");
            for(int i=0; i<ar.length(); ++i){
                JSONObject obj = ar.getJSONObject(i);
                JSMClass cls = JSMClass.parseJsonObject(obj);

                if(cls != null){
                    data.add(cls);
                }
            }

            if(data.size() > 0) {

                mData = new ArrayList<>();

                for(JSMClass c : data){
                    for(JSMStudent s : c.students){
                        mData.add(s);
                    }
                }

                // Each row shows the student's name and school, and each of its two buttons opens
                // the subject picker for that row's student.
                adapter = new StudentsListAdapter(getActivity(), R.layout.smli_student, mData){
                    @Override
                    public View getView(int position, View v, ViewGroup parent){

                        final JSMStudent stud = (JSMStudent) getItem(position);

                        View view = super.getView(position, v, parent);

                        TextView name = (TextView) view.findViewById(R.id.textName);
                        TextView school = (TextView) view.findViewById(R.id.textSchoolName);

                        name.setText(stud.name);
                        school.setText(stud.school);

                        name.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickName(stud);
                            }
                        });

                        school.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickName(stud);
                            }
                        });

                        Button btnAssignClass = (Button) view.findViewById(R.id.btnAssignClass);
                        // The button carries its student as a tag, so the shared dialog code can
                        // recover it from the clicked view.
                        btnAssignClass.setTag(stud);

                        btnAssignClass.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // true means assign a class and false means assign a task; the
                                // flag is passed on to the chapter activity as assign_class.
                                showSubjectPickerDialog(v, true);
                            }
                        });

                        Button btnAssignTask = (Button) view.findViewById(R.id.btnAssignTask);
                        btnAssignTask.setTag(stud);

                        btnAssignTask.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showSubjectPickerDialog(v, false);
                            }
                        });

                        return view;
                    }
                };
                listStudents.setAdapter(adapter);
            }

        }
        catch(JSONException e){
            e.printStackTrace();
            Log.e("SMStudentsFrag", "JSONException occurred while parsing data in SMStudentsFragment.java: " + e.getMessage());
        }
    }

    /**
     * Without a connection it only shows a toast: no request is queued, no spinner appears and
     * mRequestPending is left as it was.
     */
    final void fetchClasses(){
        if(!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST,
                URL_get_students,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both callbacks clear the pending flag and the spinner before anything
                        // else, so a later onStop does not schedule a refetch for a finished
                        // request.
                        mRequestPending = false;
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);

                        dataLoaded(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequestPending = false;
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Error getting students. Check internet connection and try again.");
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError{
                Map<String, String> params = new HashMap<>();
                if(mListener != null){
                    params.put("teacher_id", mListener.getTeacherId());
                }

                Utils.dumpParams(URL_get_students, params);

                return params;
            }
        };

        Extension.addToRequestQueue(getActivity(), req, request_tag, false);
        // Volley delivers responses later on the main thread, so setting the flag after queuing
        // still comes before either callback.
        mRequestPending = true;
    }

    /**
     * The dialog lists the subjects_array resource and passes the tapped position along with the
     * student taken from the clicked button.
     */
    final void showSubjectPickerDialog(View v, final boolean isAssignClass){
        Extension.log("showSubjectPickerDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_pick_subject);

        builder.setItems(R.array.subjects_array, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                JSMStudent stud = (JSMStudent)(v.getTag());
                onSubjectPicked(which, stud, isAssignClass);
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * The index must follow the order of subjects_array: 0 opens the Maths chapter screen with all
     * three ids and the class id, while 1 and 2 open the shared chapter screen with the subject
     * name "Sugar Science" or "Sugar English". Any other index does nothing. After launching, the
     * host's task cache is marked dirty.
     */
    final void onSubjectPicked(int subjectIndex, JSMStudent stud, boolean isAssignClass){
        String[] subjects = getResources().getStringArray(R.array.subjects_array);
        String subject = subjects[subjectIndex];
        Extension.log("SELECTED SUBJECT: "+subject);

        if(subjectIndex == 0) {
            Intent intent = new Intent(getActivity(), SMChaptersActivity.class);    //Maths
            intent.putExtra("teacher_id", mTeacherId);
            intent.putExtra("teacher_alphanumeric_id", mTeacherAlphaNumericId);
            intent.putExtra("student_alphanumeric_id", mStudentAlphaNumericId);
            intent.putExtra("class_id", stud.class_id);
            intent.putExtra("student", stud);
            intent.putExtra("assign_class", isAssignClass);

            // The class name is sent only when assigning a class, not a task.
            if(isAssignClass){
                intent.putExtra("class", stud.class_name);
            }

            startActivity(intent);
            mListener.setTaskCacheDirty(true);
        }
        else if(subjectIndex == 1) {
            Intent intent = new Intent(getActivity(), SMChaptersExActivity.class);  //Science
            intent.putExtra("teacher_id", mTeacherId);
            intent.putExtra("subject", "Sugar Science");
            intent.putExtra("student", stud);
            intent.putExtra("assign_class", isAssignClass);
            if(isAssignClass){
                intent.putExtra("class", stud.class_name);
            }
            startActivity(intent);
            mListener.setTaskCacheDirty(true);
        }
        else if(subjectIndex == 2) {
            Intent intent = new Intent(getActivity(), SMChaptersExActivity.class);  //English
            intent.putExtra("teacher_id", mTeacherId);
            intent.putExtra("subject", "Sugar English");
            intent.putExtra("student", stud);
            intent.putExtra("assign_class", isAssignClass);
            if(isAssignClass){
                intent.putExtra("class", stud.class_name);
            }
            startActivity(intent);
            mListener.setTaskCacheDirty(true);
        }
    }

}
