/*
 * Lets a teacher pick chapters of one subject and assign them as tasks, either to the student
 * passed in or to every student of a class. Each onStart posts the student's class, id and subject
 * to fetch chapters with their task status, and onStop cancels pending requests of both kinds.
 * ChaptersAdapter shows a status badge per chapter and lets only "Not Assigned" rows toggle the
 * isSelected flag on the chapter objects. assignTask joins those flags into a comma-separated id
 * list, asks for confirmation and sends it to the student or class endpoint, after which
 * onPostAssignTask marks the sent chapters Assigned locally.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMChapterEx;
import com.velritix.ane.AirTWShare.Models.JSMStudent;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMChaptersExActivity extends ListActivity {

    private static final String URL_get_chapters = "https://www.school-server.example/app/get_subject_chapterslist.php";
    private static final String URL_assign_task = "https://www.school-server.example/app/saveteacher_subject_tasks.php";
    private static final String URL_assign_task_class = "https://www.school-server.example/app/assign_subjecttasktoallstudents.php";
    /**
     * Tags under which requests are queued; onStop cancels both.
     */
    private static final String request_tag_chapters = "chapters_request_tag";
    private static final String request_tag_assign = "assign_request_tag";

    private String mTeacherId;
    /**
     * Required: its class_id and stud_id are read for every chapters request, and its stud_id for
     * a single-student assignment.
     */
    private JSMStudent mStudent;
    private String mSubject;
    /**
     * Class name sent as stud_class when assigning to a whole class; it is null if the class extra
     * is absent.
     */
    private String mClassName;
    /**
     * Chooses the class endpoint over the student endpoint once the teacher confirms; false when
     * the extra is missing.
     */
    private boolean mAssignClass;

    ListView mListView;
    ChaptersAdapter mAdapter;
    /**
     * The adapter is built on this list, but dataLoaded later points the field at a new list, so
     * selections are read from the adapter's items rather than from this field.
     */
    List<JSMChapterEx> mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_chapters_ex);

        Intent intent = getIntent();
        mTeacherId = intent.getStringExtra("teacher_id");
        mSubject = intent.getStringExtra("subject");
        mStudent = intent.getParcelableExtra("student");// passed student object to know which student is active
        mAssignClass = intent.getBooleanExtra("assign_class", false);
        mClassName = intent.getStringExtra("class");


        //initialize list view
        mListView = getListView();
        mData = new ArrayList<JSMChapterEx>();
        // Each row is R.layout.smli_chapter; the adapter writes the chapter's text into the row's
        // checked text view.
        mAdapter = new ChaptersAdapter(this, R.layout.smli_chapter, mData);
        mListView.setAdapter(mAdapter);

        final Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Assign reads the selections straight from the adapter's items.
        final Button btnAssign = (Button)findViewById(R.id.btnAssign);
        btnAssign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assignTask();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requests chapters on every start, so statuses changed elsewhere show up when the screen
        // returns; dataLoaded clears the old rows once the new ones parse.
        requestData();
    }

    @Override
    protected void onStop() {
        // Chapter loads and assignment posts still pending under these tags are cancelled when the
        // screen stops.
        Extension.cancelPendingRequests(request_tag_chapters);
        Extension.cancelPendingRequests(request_tag_assign);
        super.onStop();
    }

    /**
     * Row adapter that binds the check state and a coloured status badge from each JSMChapterEx;
     * check toggles write back into the chapter's isSelected, which assignTask and
     * onPostAssignTask later read.
     */
    public class ChaptersAdapter extends ArrayAdapter<JSMChapterEx> {
        Context _context;

        public ChaptersAdapter(Context context, int resource, List<JSMChapterEx> objects) {
            // The checked text view id tells ArrayAdapter where to put each item's text.
            super(context, resource,R.id.simpleCheckedTextView, objects);

            _context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row and fills in the text.
            View view = super.getView(position, convertView, parent);

            final CheckedTextView simpleCheckedTextView = (CheckedTextView) view.findViewById(R.id.simpleCheckedTextView);
            final TextView tvStatus = (TextView)  view.findViewById(R.id.tvStatus);
            // Rows are reused, so the listener from an earlier chapter is removed before this
            // row's status decides whether a new one is attached.
            simpleCheckedTextView.setOnClickListener(null);

            final JSMChapterEx chapter = getItem(position);

            // recycled rows must show this chapter's selection state
            simpleCheckedTextView.setChecked(chapter.isSelected);
            simpleCheckedTextView.setCheckMarkDrawable(chapter.isSelected ? R.drawable.checked : 0);

            // Status is compared without regard to case; pending, Completed and Assigned each show
            // a visible badge with its own background, and those rows get no click listener, so
            // they cannot be selected.
            if (chapter.task_status.equalsIgnoreCase("pending")) {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(chapter.task_status);
                tvStatus.setBackgroundResource(R.drawable.button_reject);
                tvStatus.setTextColor(Color.WHITE);
            }
            else if (chapter.task_status.equalsIgnoreCase("Completed")) {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(chapter.task_status);
                tvStatus.setBackgroundResource(R.drawable.button_viewstats);
                tvStatus.setTextColor(Color.WHITE);
            }
            else if (chapter.task_status.equalsIgnoreCase("Assigned")) {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(chapter.task_status);
                tvStatus.setBackgroundResource(R.drawable.button_accept);
                tvStatus.setTextColor(Color.WHITE);
            }
            else if (chapter.task_status.equalsIgnoreCase("Not Assigned")) {
                // selected or not
                tvStatus.setVisibility(View.GONE);
                // Only unassigned chapters can be toggled; the check mark drawable and the
                // chapter's isSelected are flipped together, so the choice survives scrolling and
                // row reuse.
                simpleCheckedTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the view's current checked state, which getView set from
                        // isSelected, to decide the direction of the toggle.
                        if(simpleCheckedTextView.isChecked()){
                            simpleCheckedTextView.setCheckMarkDrawable(0);
                            simpleCheckedTextView.setChecked(false);
                            chapter.isSelected = false;
                        }
                        else{
                            simpleCheckedTextView.setCheckMarkDrawable(R.drawable.checked);
                            simpleCheckedTextView.setChecked(true);
                            chapter.isSelected = true;
                        }
                    }
                });
            }

            return view;
        }
    }

    /**
     * Walks every adapter item in order and joins the ids of the selected ones with commas; for
     * example, selected ids 3 and 7 give "3,7" and count 2. firstitem stays true only when nothing
     * was selected.
     */
    final void assignTask() {
        StringBuilder sb = new StringBuilder();
        boolean firstitem = true;
        int count=0;
        for(int i=0; i<mAdapter.getCount(); i++) {
            final JSMChapterEx item = mAdapter.getItem(i);
            if(item.isSelected) {
                if(!firstitem) {
                    sb.append(",");
                }
                sb.append(item.chapter_id);
                firstitem = false;
                count++;
            }
        }

        Extension.log("SELECTED CHAPTER IDS: " + sb.toString());

        // With nothing selected the teacher is told so, and no request is sent.
        if(firstitem) {
            showMessage("Info", "No chapter selected to assign!");
        } else {
            final String chapter_ids = sb.toString();

            // Not cancelable, so the teacher must press Assign or Cancel; Cancel leaves the
            // selections in place.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Assign")
                    .setMessage(String.format(Locale.getDefault(), "You have selected %d chapters to assign.", count))
                    .setPositiveButton("Assign", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //send data to server for assigning
                            if(mAssignClass) {
                                // The class flag from the intent picks the endpoint; the same id
                                // list goes to either one.
                                sendAssignDataToClass(chapter_ids);
                            } else {
                                sendAssignData(chapter_ids);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create().show();
        }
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
                }).create().show();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if(flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * Parses {"chapters": [...]}, skipping entries that JSMChapterEx.parseJsonObject returns as
     * null. The adapter is cleared only after the whole array has parsed, so a bad response keeps
     * the rows already shown, along with their selections.
     */
    final void dataLoaded(String jsonResponse) {
        mData = new ArrayList<JSMChapterEx>();
        try {
            JSONArray ar = new JSONObject(jsonResponse).getJSONArray("chapters");
            for(int i=0; i<ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JSMChapterEx chap = JSMChapterEx.parseJsonObject(obj);

                if(chap != null) {
                    mData.add(chap);
                }
            }

            // data is requested on every start, drop the previously loaded items
            mAdapter.clear();
            // An empty chapters array still clears the list, leaving it empty.
            if(mData.size() > 0) {
                mAdapter.addAll(mData);
            }
            mAdapter.notifyDataSetChanged();
        } catch (JSONException jex) {
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing server response (in SMChaptersActivity.java): " + jex.getMessage());
            showToast("Error reading chapters. Please try again.");
        }
    }

    final void requestData() {
        // With no connection there is only a toast: no request is queued and no busy indicator is
        // shown.
        if(!Utils.isInternetConnected(this)) {
            // no internet inform user
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);

            StringRequest req = new StringRequest(
                    Request.Method.POST,
                    SMChaptersExActivity.URL_get_chapters,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            //parse the response
                            dataLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error getting data. Check internet connection and try again.");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The class and student id both come from the student object rather than from
                    // a separate class extra.
                    params.put("class_id", String.valueOf(SMChaptersExActivity.this.mStudent.class_id));
                    params.put("subject", SMChaptersExActivity.this.mSubject);
                    params.put("stud_id", String.valueOf(SMChaptersExActivity.this.mStudent.stud_id));
                    params.put("get", "chapters");// marks the request as a chapters request

                    Utils.dumpParams(URL_get_chapters, params);

                    return params;
                }
            };

            Extension.addToRequestQueue(this, req, request_tag_chapters, false);
        }
    }

    /**
     * Runs after either assignment reply. Selected rows become Assigned and unselected, which also
     * stops them from being toggled, since getView attaches a listener only to "Not Assigned"
     * rows. The change is local until the next onStart reload.
     */
    final void onPostAssignTask() {
        //mark all the selected items as "Assigned" Task status
        for(int i=0; i<mAdapter.getCount(); i++) {
            JSMChapterEx item = mAdapter.getItem(i);
            if(item.isSelected) {
                item.isSelected = false;
                item.task_status = "Assigned";
            }

        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Posts the comma-separated list for one student. The reply body is only logged, and any
     * delivered response shows the completion message and updates the rows.
     */
    final void sendAssignData(final String chapter_ids) {
        if(!Utils.isInternetConnected(this)) {
            // no internet inform user
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);

            StringRequest req = new StringRequest(
                    Request.Method.POST,
                    SMChaptersExActivity.URL_assign_task,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);

                            showMessage("", "Task assign completed.");
                            onPostAssignTask();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error assigning task. Check internet connection and try again.");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // stud_id names the single student; chapter_id may hold several ids separated
                    // by commas.
                    params.put("stud_id", String.valueOf(mStudent.stud_id));
                    params.put("teacher_id", mTeacherId);
                    params.put("chapter_id", chapter_ids);
                    params.put("savetchtask", "yes");// marks the request as a teacher task assignment

                    Utils.dumpParams(URL_assign_task, params);

                    return params;
                }
            };

            Extension.addToRequestQueue(this, req, request_tag_assign, false);
        }
    }

    /**
     * Same flow as sendAssignData, but it posts to the class endpoint with the class name in place
     * of a student id.
     */
    final void sendAssignDataToClass(final String chapter_ids) {
        if(!Utils.isInternetConnected(this)) {
            // no internet inform user
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);

            StringRequest req = new StringRequest(
                    Request.Method.POST,
                    SMChaptersExActivity.URL_assign_task_class,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);

                            showMessage("", "Task(s) assign to class completed.");
                            onPostAssignTask();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error assigning task. Check internet connection and try again.");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    // No student id is sent; the class name determines which students receive the
                    // chapters.
                    params.put("teacher_id", mTeacherId);
                    params.put("stud_class", mClassName);//class
                    params.put("chapter_id", chapter_ids);
                    params.put("savealltasks", "yes");// marks the request as assigning the chapter tasks to all students in the class

                    Utils.dumpParams(URL_assign_task_class, params);

                    return params;
                }
            };

            // Queued under the same tag as single-student assignments, so onStop cancels it as
            // well.
            Extension.addToRequestQueue(this, req, request_tag_assign, false);
        }
    }
}
