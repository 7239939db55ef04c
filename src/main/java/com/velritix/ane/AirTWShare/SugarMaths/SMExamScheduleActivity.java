/*
 * Lists the exam subjects for one student and exam type, lets the user pick an exam date for each,
 * and saves that date to the server. onPostResume loads the subject list over HTTP, and dataLoaded
 * adds one row per subject to subjectsContainer. A row's date button opens a picker, and its
 * choice goes to postExam. A numeric reply becomes the exam id stored on that row's portion
 * button, which then opens PortionsActivity. When either server reply shows the school or class
 * details are incomplete, noBoardError sends the user to StatesActivity.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JExamSubject;
import com.velritix.ane.AirTWShare.Models.JSMChapterEx1;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMExamScheduleActivity extends FragmentActivity {

    private int resource_exam_subject = R.layout.exam_subject;

    String stud_class;
    private int stud_id, mYear, mMonth, mDay;
    List<JSMChapterEx1> mData;
    String mExamType;
    LinearLayout subjectsContainer;
    List<JExamSubject> mSubjects;
    private static final String URL_get_subjects = "http://www.school-app.example/api/get_subjectlist.php";
    private static final String request_tag_subjects = "get_subjects_request_tag";
    private static final String URL_submit = "http://www.school-app.example/api/save_examschedule.php";
    private static final String request_tag_submit = "save_exam_schedule_tag";

    /**
     * Links a subject to the exam id the server returned when its date was saved. It is stored as
     * the view tag of that row's portion button, and the button's click handler reads it back.
     */
    class Tag {
        public Tag(JExamSubject aSubject, int exid) {
            subject = aSubject;
            examId = exid;
        }

        public JExamSubject subject;

        public int examId;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_exam_schedule);
        setTitle("Exam Schedule");
        Intent intent = getIntent();
        mExamType = intent.getStringExtra("examtype");
        stud_id = intent.getIntExtra("stud_id", 0);
        stud_class = intent.getStringExtra("stud_class");
        mData = new ArrayList<JSMChapterEx1>();
        // -1 marks that no date has been picked yet, so doDate starts from today.
        mYear = mMonth = mDay = -1;
        TextView tv = (TextView) findViewById(R.id.textExamType);
        tv.setText(mExamType);
        subjectsContainer = (LinearLayout) findViewById(R.id.subjectsContainer);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The list is fetched only while none is loaded. An empty or failed load leaves mSubjects
        // null or empty, so the next resume tries again.
        if (mSubjects == null || mSubjects.size() < 1) {
            this.requestSubjects(stud_id);
        }
    }

    @Override
    protected void onStop() {
        // Cancelling the subject fetch stops callbacks that would update views after the activity
        // is no longer visible; onPostResume fetches again. A pending date save is left to finish.
        Extension.cancelPendingRequests(request_tag_subjects);
        Progressor.dismiss(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A date save is cancelled only when the activity is destroyed, while the subject fetch is
        // cancelled in onStop.
        Extension.cancelPendingRequests(request_tag_submit);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * One year, month and day are shared by every subject row, so the picker opens on the last
     * date chosen for any subject. The month is zero-based, as Calendar and DatePickerDialog use
     * it.
     */
    final void doDate(final JExamSubject subject, final TextView textDate, final Button btnPortion) {
        if (mDay == -1 || mMonth == -1 || mYear == -1) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        // Create a new instance of DatePickerDialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The month is shifted to one-based for display and for the server. dayOfMonth 5
                // with monthOfYear 2 gives "5-3-" followed by the year.
                final String datestr = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
                // The date is shown before the save runs, so it stays on screen even if the post
                // fails.
                textDate.setText(datestr);
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                postExam(subject, datestr, btnPortion);
            }
        }, mYear, mMonth, mDay);

        datePickerDialog.show();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        showBusy(flag, null, null);
    }

    final void showBusy(boolean flag, @Nullable String title, @Nullable String msg) {
        if (flag) {
            // A null title becomes empty and a null message becomes "Please wait...".
            Progressor.show(this, title != null ? title : "", msg != null ? msg : "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }

    final void doSelectChapter(Tag tag) {
        Intent intent = new Intent(this, PortionsActivity.class);
        intent.putExtra("stud_id", stud_id);
        // This putExtra overload needs JExamSubject to be Serializable or Parcelable.
        intent.putExtra("subject", tag.subject);
        intent.putExtra("examtype", mExamType);
        intent.putExtra("stud_class", stud_class);
        intent.putExtra("exam_id", tag.examId);
        startActivity(intent);
    }

    final void postExam(final JExamSubject subject, final String datestr, final Button btnPortion) {
        // Without a connection only a toast is shown, and no busy indicator is started.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_submit,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onPostCompleted(subject, response, btnPortion);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Error posting to server. Check internet connection and try again.");
            }
        }) {
            // Volley calls getParams when it sends the request, so the values are read at that
            // time from the captured subject and date and from the activity fields.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("stud_class", stud_class);
                params.put("examtype", mExamType);
                params.put("subject_id", String.valueOf(subject.subject_id));
                params.put("exam_date", datestr);
                params.put("stud_id", String.valueOf(stud_id));
                params.put("saveexam", "yes");
                Utils.dumpParams(URL_submit, params);
                return params;
            }
        };
        // The submit tag lets onDestroy cancel this request if it is still pending.
        Extension.addToRequestQueue(this, req, request_tag_submit, false);
    }

    final void onPostCompleted(JExamSubject subject, String response, Button btnPortion) {
        try {
            // The reply must be a bare integer. Surrounding whitespace or any other text throws,
            // and the catch below reports it in a toast.
            int responseCode = Integer.valueOf(response);
            // -1 means the student's school or class details are incomplete. Any other value is
            // taken as the exam id for this subject.
            if (responseCode == -1) {
                noBoardError();
            }
            else {
                Tag tag = new Tag(subject, responseCode);
                btnPortion.setTag(tag);
                // The portion button stays disabled until this point, so its click handler never
                // sees a row that has no Tag.
                btnPortion.setEnabled(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            String msg = "Error parsing response from server: " + ex.getMessage();
            Extension.log(msg);
            showToast(msg);
        }
    }

    final void noBoardError() {
        // The dialog cannot be cancelled, so the only way out is Continue. Continue stores the
        // student id and country in Extension's static fields before it starts StatesActivity.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("\nYour School/Class information is not complete!\nPlease select your complete school information.\n")
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Extension.studentId = String.valueOf(stud_id);
                        Extension.selectedCountry = "India";
                        startActivity(new Intent(SMExamScheduleActivity.this, StatesActivity.class));
                    }
                })
                .create()
                .show();
    }

    final void requestSubjects(final int studentId) {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }
        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_get_subjects,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        dataLoaded(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Error getting data. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(studentId));
                params.put("examtype", mExamType);
                params.put("getexamsubjects", "yes");
                Utils.dumpParams(URL_get_subjects, params);
                return params;
            }
        };
        Extension.addToRequestQueue(this, req, request_tag_subjects, false);
    }

    final void dataLoaded(String jsonResponse) {
        try {
            JSONObject root = new JSONObject(jsonResponse);
            // getBoolean throws JSONException if "error" is missing, and that lands in the catch
            // below. A true value means the same incomplete school details case as a -1 save
            // reply.
            boolean error = root.getBoolean("error");
            if (error == true) {
                // error, students standard not set properly
                noBoardError();
            }
            else {
                // A new list replaces any previous one, but rows already in subjectsContainer are
                // not removed.
                mSubjects = new ArrayList<>();
                JSONArray ar = root.getJSONArray("subjects");
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    JExamSubject es = JExamSubject.parseJsonObject(obj);
                    // Subjects that parseJsonObject returns as null are skipped.
                    if (es != null) {
                        mSubjects.add(es);
                    }
                }
                if (mSubjects.size() > 0) {
                    addSubjects();
                }
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
            String msg = "JSONException occurred while parsing server response (in SMExamScheduleActivity.java): "
                    + jex.getMessage();
            Extension.log(msg);
            showToast(msg);
        }
    }

    final void addSubjects() {
        if (mSubjects != null && mSubjects.size() >= 1) {
            for (JExamSubject subject : mSubjects) {
                addSubject(subject);
            }
        }
    }

    final void addSubject(final JExamSubject subject) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The row is inflated without a parent and then added to subjectsContainer below.
        View subjectView = inflater.inflate(resource_exam_subject, null );
        TextView textSubject = (TextView) subjectView.findViewById(R.id.textSubject);
        textSubject.setText(subject.subject);
        final TextView textDate = (TextView) subjectView.findViewById(R.id.textDate);
        Button btnSetDate = (Button) subjectView.findViewById(R.id.btnSetDate);
        final Button btnPortion = (Button) subjectView.findViewById(R.id.btnPortion);

        btnPortion.setEnabled(false);
        // Each row's listeners capture that row's own subject, date text and portion button, so a
        // save updates only the row it came from.
        btnSetDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDate(subject, textDate, btnPortion);
            }
        });
        btnPortion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tag tag = (Tag) v.getTag();
                doSelectChapter(tag);
            }
        });
        subjectsContainer.addView(subjectView);
    }

}
