/*
 * Lets a teacher pick students from a list supplied by the server and send them one message.
 * onStart posts the teacher_id to fetch the list. dataLoaded parses the JSON reply into Student
 * objects and installs a StudentAdapter, and tapping a row flips that student's isSelected flag.
 * The Send button makes sendContacts join the selected ids into a comma list, and sendMessage
 * posts that list with the message text. Both requests go through the Volley queue reached via
 * Extension, show a progress dialog while pending, and are cancelled by tag in onStop.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectStudentsActivity extends ListActivity {

    /**
     * Tags identify queued requests so onStop can cancel them by name.
     */
    private static final String request_tag = "tag_request_get_students";
    private static final String request_tag_sendmsg = "tag_request_send_msg";
    private static final String URL_get_students = "https://school-api.example/app/getstudentslist.php";
    private static final String URL_send_msg = "https://www.school-api.example/app/send_message.php";

    /**
     * Both come from the launching intent's "teacher_id" and "message" extras and are null if
     * those extras are absent; they are read when each request's params are built.
     */
    String mTeacherId;
    String mMessage;
    /**
     * mData is replaced at the start of every dataLoaded call, but mAdapter only once the whole
     * reply has parsed, so after a bad reply the two can differ.
     */
    List<Student> mData;
    StudentAdapter mAdapter;

    /**
     * isSelected is the state that sendContacts reads. The row's check mark is bound from it
     * whenever the row is shown.
     */
    class Student {
        public String studentName;
        public int studentId;
        public boolean isSelected;
        public String className;

        public Student() {
        }

        public Student(String name, int id, String class_name) {
            studentName = name;
            studentId = id;
            className = class_name;
            // New students start unselected, so a refetch clears any earlier choices.
            isSelected = false;
        }
    }

    /**
     * Binds each Student into the row's CheckedTextView and keeps the check mark in step with that
     * Student's isSelected flag.
     */
    class StudentAdapter extends ArrayAdapter<Student> {
        List<Student> data;
        int resourceId;
        LayoutInflater inflater;

        public StudentAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Student> objects) {
            // Passing R.id.tvStudentName lets ArrayAdapter find the text view inside the row
            // layout; getView then overwrites the default text it puts there.
            super(context, resource, R.id.tvStudentName, objects);
            data = objects;
            resourceId = resource;
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // super.getView may hand back a recycled row. The old listener is cleared, and the
            // text, check mark and listener are bound again for the student at this position.
            convertView = super.getView(position, convertView, parent);
            final CheckedTextView tvStudentName = (CheckedTextView) convertView.findViewById(R.id.tvStudentName);
            tvStudentName.setOnClickListener(null);
            final Student student = getItem(position);
            tvStudentName.setText(student.studentName + " (Class - " + student.className + ")");
            // A drawable id of 0 removes the check mark image, so unselected rows show none.
            tvStudentName.setCheckMarkDrawable(student.isSelected ? R.drawable.checked : 0);
            tvStudentName.setChecked(student.isSelected);
            tvStudentName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures this row's Student, so the model flag and the view
                    // flip together; a row shown later for the same student rebinds from that
                    // flag.
                    if (student.isSelected) {
                        tvStudentName.setCheckMarkDrawable(0);
                        tvStudentName.setChecked(false);
                        student.isSelected = false;

                    } else {
                        // Toggle the checkbox
                        tvStudentName.setCheckMarkDrawable(R.drawable.checked);
                        tvStudentName.setChecked(true);
                        student.isSelected = true;
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTeacherId = getIntent().getStringExtra("teacher_id");
        mMessage = getIntent().getStringExtra("message");

        setContentView(R.layout.smac_select_students);

        Button btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendContacts();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, not only at creation, so returning to this screen refetches
        // the list and resets all selections.
        fetchStudents();
    }

    @Override
    protected void onStop() {
        // Cancelling pending requests here keeps Volley from delivering their callbacks to the
        // stopped activity's views and progress dialog.
        Extension.cancelPendingRequests(request_tag);
        Extension.cancelPendingRequests(request_tag_sendmsg);
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        showToast("Click on students to select to send message to...");
    }

    @Override
    public void onBackPressed() {
        // The result is set before super because the default back handling finishes the activity
        // with whatever result is set at that moment.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Walks the adapter in list order and adds each selected id. With ids 4, 9 and 12 selected,
     * the string is "4,9,12". firstitem stays true if nothing is selected or the list never
     * loaded, and that case shows a dialog instead of sending a request.
     */
    final void sendContacts() {
        StringBuilder sb = new StringBuilder();
        boolean firstitem = true;
        int count = 0;
        // The adapter is missing until the student list has loaded
        if (mAdapter != null) {
            for(int i = 0; i < mAdapter.getCount(); i++) {
                Student student = mAdapter.getItem(i);
                if(student.isSelected) {
                    if(!firstitem) sb.append(","); // separate by comma
                    sb.append(student.studentId);
                    firstitem = false;
                    count++;
                }
            }
        }

        if(firstitem)
            showMessage("Info", "No students selected to send!");
        else
            sendMessage(mMessage, sb.toString());
    }

    final void showMessage(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    final void showBusy(boolean flag) {
        // Each request's success and error listeners call showBusy(false), so every show here is
        // matched by a dismiss.
        if(flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    final void fetchStudents() {
        boolean connected = Utils.isInternetConnected(this);
        // With no connection it returns before showing the spinner, so no dismiss is owed and the
        // list stays as it was.
        if(!connected) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);

        StringRequest req = new StringRequest(StringRequest.Method.POST, URL_get_students,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        dataLoaded(response);

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Failed to contact server. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("teacher_id", mTeacherId);
                Utils.dumpParams(URL_get_students, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    /**
     * Expects an object whose "students" array holds objects with "name", an integer "stud_id" and
     * "class". For {"students":[{"name":"Asha","stud_id":7,"class":"5"}]}, one row reads "Asha
     * (Class - 5)". Any missing key or wrong type raises JSONException and aborts the whole load.
     */
    final void dataLoaded(String json) {
        mData = new ArrayList<Student>();

        try {
            JSONObject obj = new JSONObject(json);
            JSONArray ar = obj.getJSONArray("students");
            for(int i = 0; i < ar.length(); i++) {
                obj = ar.getJSONObject(i);
                Student stud = new Student(obj.getString("name"), obj.getInt("stud_id"), obj.getString("class"));
                mData.add(stud);
            }

            // Set the adapter to list
            mAdapter = new StudentAdapter(this, R.layout.smli_select_student, mData);
            // The adapter is installed only after every element has parsed, so a bad element
            // leaves the screen showing the previous list.
            this.setListAdapter(mAdapter);

        } catch (JSONException jex) {
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing json response (in SelectStudentsActivity.java): "
                    + jex.getMessage());
            showToast("Invalid response from server.\nContact support.");
        }
    }

    /**
     * studentIds is the comma list from sendContacts. It goes out as "stud_idArr", along with
     * teacher_id, the message text and send_message=yes.
     */
    final void sendMessage(final String message, final String studentIds) {
        boolean connected = Utils.isInternetConnected(this);
        if(!connected) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);

        StringRequest req = new StringRequest(StringRequest.Method.POST, URL_send_msg,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onMessageSent(response);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Failed to contact server. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("teacher_id", mTeacherId);
                params.put("stud_idArr", studentIds);
                params.put("tchmessage", message);
                params.put("send_message", "yes");
                Utils.dumpParams(URL_send_msg, params);
                return params;
            }
        };

        // The send is queued under request_tag, the same tag as the student fetch, so cancelling
        // that tag in onStop also drops a pending send.
        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    /**
     * The reply body is logged but not inspected, so any response that reaches the success
     * listener shows this dialog. setCancelable(false) forces a choice of one of the two buttons.
     */
    final void onMessageSent(String response) {
        // Ask for repeat
        new AlertDialog.Builder(this)
                .setMessage("Message has been successfully sent to selected students.\n\n" +
                        "Do you want to send more?")
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Close ends the screen with RESULT_CANCELED, the same result that back
                        // navigation returns.
                        SelectStudentsActivity.this.setResult(RESULT_CANCELED);
                        SelectStudentsActivity.this.finish();
                    }
                })
                .setPositiveButton("Send To More", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sending more keeps the current list and its selections, so the teacher
                        // can adjust them and press Send again.
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create().show();
    }
}
