/*
 * Shows the subjects for one student, fetched from the server, and opens the schoolwork screen for
 * the subject the user taps. The student id, class name and class number arrive as intent extras
 * and are passed on unchanged to the next screen. An optional subject extra opens that subject's
 * screen at once. Loading starts in onPostResume, after a help popup when Utils.isFirstTime
 * reports true for the help key, and runs through a tagged Volley POST. The reply is parsed into
 * mSubjectList and copied into the adapter. When a launched screen returns RESULT_OK, this screen
 * also finishes with RESULT_OK, so success is passed back to whoever opened it.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JExamSubject;
import com.velritix.ane.AirTWShare.Models.JSubjectList;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.SugarMaths.StudentPanel.StudentSchoolworkActivity;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SMSchoolworkSubjectsActivity extends FragmentActivity implements AdapterView.OnItemClickListener
{
    /**
     * Endpoint for the subject list; requestSubjects posts stud_id, stud_class and getsubjects=yes
     * to it.
     */
    private static final String URL_get_subjects = "http://www.school-api.example/app/get_expert_subjectlist.php";
    /**
     * The same tag is used when queueing the request and when cancelling it in onStop, so a reply
     * still pending is not delivered after the screen stops.
     */
    private static final String request_tag_subjects = "get_subjects_request_tag";
    /**
     * Both launch paths, a list tap and a deep link, use this code, so onActivityResult treats
     * both the same way.
     */
    private static final int REQUEST_SCHOOLWORK = 36006;

    // Help message.
    private static final String key = "student_panel_school_work";
    /**
     * This text and the key are passed together to HelpPopupDialog; the key also decides whether
     * the popup is due on this resume.
     */
    private static final String msg = "Here you should update the Chapters that have been completed in your School on a daily basis.";

    ListView mListView;
    SubjectsAdapter mAdapter;

    /**
     * Stays null until the first reply parses. onItemClick indexes into its subjects with the
     * adapter position, which works because fillAdapter copies this list in the same order.
     */
    JSubjectList mSubjectList;
    private int stud_id;
    private String stud_class;
    private int stud_class_no;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_schoolwork_subjects);
        setTitle("SELECT A SUBJECT");

        Intent intent = getIntent();
        // Missing numeric extras default to 0, and a missing stud_class gives null; both are
        // forwarded as they are.
        stud_id = intent.getIntExtra("stud_id", 0);
        stud_class = intent.getStringExtra("stud_class");
        stud_class_no = intent.getIntExtra("stud_class_no", 0);

        // The subject extra opens its screen straight from onCreate, while the rest of the list
        // setup below still runs.
        if (intent.hasExtra("subject")) {
            JExamSubject subject = intent.getParcelableExtra("subject");
            if (subject != null) {
                executeDeepLinking(subject);
            }
        }

        // Initialize view.
        mListView = (ListView) findViewById(R.id.listSubjects);
        TextView empty = (TextView) findViewById(R.id.empty);
        mListView.setEmptyView(empty);

        // Initialize
        mAdapter = new SubjectsAdapter(this, new ArrayList<JExamSubject>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Every resume reaches checkLoadData, either now or when the help popup closes, so loading
        // never starts while the popup is open.
        if (Utils.isFirstTime(this, key)) {
            HelpPopupDialog dlg = new HelpPopupDialog();
            dlg.show(getSupportFragmentManager(), key, msg, new HelpPopupDialog.ActionListener() {
                @Override
                public void onDialogClose()
                {
                    checkLoadData();
                }
            });
        }
        else {
            checkLoadData();
        }
    }

    @Override
    protected void onStop()
    {
        // Cancels only the subject request, matched by its tag.
        Extension.cancelPendingRequests(request_tag_subjects);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // RESULT_OK from the schoolwork screen closes this list as well; any other result leaves
        // the user on the list.
        if (requestCode == REQUEST_SCHOOLWORK) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    final void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag)
    {
        if (flag) Progressor.show(this, "", "Please wait...");
        else Progressor.dismiss();
    }

    final void showMessage(String title, String msg)
    {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    final void checkLoadData()
    {
        // Requests again when nothing has parsed yet or the list is still empty. A failed request,
        // an error reply or a server list with zero subjects all leave the count at 0, so the next
        // resume retries.
        if (mSubjectList == null || mAdapter.getCount() < 1) {
            requestSubjects(stud_id);
        }
    }

    final void requestSubjects(final int studentId)
    {
        // Without a connection only a toast is shown; a later resume calls this again through
        // checkLoadData.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
        else {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_get_subjects,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response)
                        {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            subjectsLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error getting data. Check internet connection and try again.");
                        }
                    })
            {
                // Volley calls this when it builds the POST body, so stud_class is read at send
                // time and studentId is the value captured when the request was made.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", String.valueOf(studentId));
                    params.put("stud_class", stud_class);
                    params.put("getsubjects", "yes");
                    Utils.dumpParams(URL_get_subjects, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(this, req, request_tag_subjects, false); // dont set shouldCache to true.
        }
    }

    final void subjectsLoaded(String jsonResponse)
    {
        try {
            // parseJson may throw JSONException, which is handled below. mSubjectList is assigned
            // even when error is set, but the adapter stays empty in that case, so checkLoadData
            // will request again.
            mSubjectList = JSubjectList.parseJson(jsonResponse);
            // With the error flag set the list is not filled, and the user is sent to complete the
            // school info instead.
            if (mSubjectList.error) {
                noBoardError();
            }
            else {
                fillAdapter();
            }
        }
        catch (JSONException jex) {
            jex.printStackTrace();
            // The parser's message is shown to the user as well as logged; mSubjectList keeps
            // whatever it held before.
            final String msg = "JSONException occurred while parsing server response (in SMSchoolWorkActivity.java): " + jex.getMessage();
            Extension.log(msg);
            showToast(msg);
        }
    }

    final void noBoardError()
    {
        // Not cancelable, so Continue is the only way out. It sets the static Extension.studentId
        // and Extension.selectedCountry, which SMSectionsActivity later posts as stud_id and
        // ipcountry. StatesActivity is started without a result, so this list stays underneath.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("\nYour School/Class information is not complete!\nPlease select your complete school information.\n")
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Send to Edit School Info Screen.
                        Extension.studentId = String.valueOf(stud_id);
                        Extension.selectedCountry = "India";

                        Intent intent = new Intent(SMSchoolworkSubjectsActivity.this, StatesActivity.class);
                        startActivity(intent);
                    }
                })
                .create().show();
    }

    final void fillAdapter()
    {
        // Clear and then addAll replaces the rows, so each adapter position equals the index in
        // mSubjectList.subjects.
        mAdapter.clear();
        mAdapter.addAll(mSubjectList.subjects);
        mAdapter.notifyDataSetChanged();
    }

    // Handling Listitem Click event of subjects ListView.

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Forwards the three student extras plus the tapped subject; the outcome comes back
        // through REQUEST_SCHOOLWORK.
        Intent intent = new Intent(this, StudentSchoolworkActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("stud_class", stud_class);
        intent.putExtra("stud_class_no", stud_class_no);
        intent.putExtra("subject", mSubjectList.subjects.get(position));
        startActivityForResult(intent, REQUEST_SCHOOLWORK);
    }

    // Deep linking: Subject info received.
    private void executeDeepLinking(JExamSubject subject)
    {
        Extension.log("executeDeepLinking (): subject_id: " + subject.subject_id + ", subject_name: " + subject.subject);
        // Sends the same extras as a list tap, but to SMSchoolWorkActivity.
        Intent intent = new Intent(this, SMSchoolWorkActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("stud_class", stud_class);
        intent.putExtra("stud_class_no", stud_class_no);
        intent.putExtra("subject", subject);
        startActivityForResult(intent, REQUEST_SCHOOLWORK);
    }

    class SubjectsAdapter extends ArrayAdapter<JExamSubject>
    {

        public SubjectsAdapter(@NonNull Context context, @NonNull List<JExamSubject> objects)
        {
            // The base adapter inflates the row and puts the item's toString into text1; getView
            // then overwrites both text fields.
            super(context, R.layout.smli_schoolwork_subject, R.id.text1, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            View v = super.getView(position, convertView, parent);
            TextView line1 = (TextView) v.findViewById(R.id.text1);
            TextView line2 = (TextView) v.findViewById(R.id.text2);

            JExamSubject item = getItem(position);
            String subject_name = item.subject;
            // For example, a subject "Maths" with chapters_count 12 shows "Maths (12)" on the
            // first line and its book name on the second.
            String count = " (" + item.chapters_count + ")";
            line1.setText(subject_name + count);
            line2.setText(item.book_name);
            return v;
        }
    }//class
}//class
