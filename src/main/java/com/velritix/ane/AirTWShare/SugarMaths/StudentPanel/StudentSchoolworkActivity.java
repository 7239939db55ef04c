/*
 * Shows a student's completed chapters for one subject and lets them pick a book and add new
 * chapters, using POST requests sent through Volley. onCreate reads the student and subject from
 * the intent and adds the completed-chapters fragment. It then loads data through checkLoadData,
 * requestData and dataLoaded, which fill the shared fields and pass the chapter list to that
 * fragment. Adding a chapter either goes through the help screen and then the book list (when no
 * book is set), or through a name dialog, a confirmation and a server call that reloads
 * everything. Hosted fragments read the shared state and report choices back through
 * SchoolworkListener; choosing to learn a chapter or create a worksheet dispatches a status event
 * and finishes with RESULT_OK.
 */
package com.velritix.ane.AirTWShare.SugarMaths.StudentPanel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JExamSubject;
import com.velritix.ane.AirTWShare.Models.JPublisher;
import com.velritix.ane.AirTWShare.Models.JSMChapterEx1;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.SingleEditDialog;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.SchoolworkListener;
import com.velritix.ane.AirTWShare.SugarMaths.SMPublisherHelpActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMSchoolWorkPublisherChaptersFragment;
import com.velritix.ane.AirTWShare.SugarMaths.SMSchoolWorkPublishersFragment;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the SchoolworkListener for every fragment it hosts. Values from the server response in
 * dataLoaded overwrite or add to the values taken from the intent.
 */
public class StudentSchoolworkActivity extends FragmentActivity implements SchoolworkListener {
    /**
     * Endpoint for addChapterToServer; requestData posts to the chapters endpoint on the next
     * line.
     */
    private static final String URL_add_chapter_expert = "https://www.learnapp.example/api/add_publisher_chapter_expert.php";
    private static final String URL_get_expert_chapters = "https://www.learnapp.example/api/get_expert_chaptersdata.php";
    private static final String URL_submit = "https://learnapp.example/api/save_school_chaptersdata.php";
    /**
     * Tags for fragments that replace the container. Only TAG_COMPLETED_CHAPTERS is looked up
     * again, in dataLoaded.
     */
    private static final String TAG_PUBLISHERS = "PUBLISHERS";
    private static final String TAG_PUBLISHER_CHAPTERS = "PUBLISHER_CHAPTERS";

    private static final String URL_get_subjects ="https://www.learnapp.example/api/get_subjectlist.php";

    /**
     * Tags given to Extension.addToRequestQueue so that onStop can cancel queued requests by
     * group.
     */
    private static final String request_tag_submit = "assign_request_tag";
    private static final String request_tag_chapters = "chapters_request_tag";
    private static final String request_tag_subjects = "get_subjects_request_tag";
    private static final String request_tag_add_chapter = "add_chapter";

    private static final String TAG_ALL_CHAPTERS = "ALL_CHAPTERS";
    private static final String TAG_COMPLETED_CHAPTERS = "COMPLETED_CHAPTERS";

    /**
     * Matched in onActivityResult to open the book list once the help screen returns.
     */
    private static final int REQUEST_CODE_PUBLISHER_HELP = 36003;

    /**
     * Defaults to 0 when the intent has no "stud_id" extra; it is sent with every request.
     */
    private int stud_id;

    Handler mHandler;
    ListView mListView;
    private String mSubject = "";
    /**
     * Rebuilt as a new list on each dataLoaded call, so it stays null until the first response
     * arrives, and getCompletedData returns null before then.
     */
    List<JSMChapterEx1> completedChapters;
    List<JSMChapterEx1> availableChapters;

    /**
     * mClass comes from the server response; stud_class comes from the intent and is sent as a
     * request parameter.
     */
    private String mClass;
    private String stud_class;
    /**
     * Starts from the intent and is replaced in dataLoaded when the server's class string is all
     * digits; updateTitle compares it with 5.
     */
    private int stud_class_no;

    private String mSchoolId;
    private String mPublisherName;
    private int mSubjectId;
    /**
     * 0 means no book is chosen yet, and onClickAddChapters tests for that. It is set from the
     * response only when "book_id" is present, or by onPublisherSelected, so a value from earlier
     * stays when the key is absent.
     */
    private int mBookId;

    /**
     * Passed to the completed-chapters fragment's updateButtons after each load.
     */
    private boolean mChapterAddition;
    private boolean updateCycle = false;

    /**
     * While true, checkLoadData skips its request. It is set when the help dialog is confirmed,
     * and within this file only onCreate sets it back to false.
     */
    private boolean loadingPublishersActivity = false;

    private JExamSubject mExamSubject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_student_schoolwork);
        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);
        stud_class = intent.getStringExtra("stud_class");
        stud_class_no = intent.getIntExtra("stud_class_no", 0);

        // Subject info, also shown in the title bar
        mExamSubject = intent.getParcelableExtra("subject");
        // If the "subject" extra is missing, getParcelableExtra returns null and these field reads
        // throw.
        mSubject = mExamSubject.subject;
        mSubjectId = mExamSubject.subject_id;
        // For example, subject "Maths" and book_name "Part 1" give the title "Maths (Part 1)".
        setTitle(mSubject + " (" + mExamSubject.book_name + ")");

        loadingPublishersActivity = false;
        mHandler = new Handler();
        // Added only on first creation. After recreation the fragment manager restores it under
        // the same tag, and adding it again would put a second copy in the container.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, new SchoolworkCompletedChaptersFragment(), TAG_COMPLETED_CHAPTERS).commit();
        // Runs on every creation, recreation included, so the chapter list is fetched again.
        checkLoadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.schoolwork, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With fragments on the back stack, back returns to the previous screen instead of
        // closing; with none left, the activity closes with RESULT_CANCELED.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            updateTitle();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /* Do not change title manually, call this method to set the correct title. */
    final void updateTitle () {
        FragmentManager fm = getSupportFragmentManager();
        String title = "";
        switch (fm.getBackStackEntryCount()) {
            case 1: title = "SCHOOL WORK"; break;
            case 2: title = stud_class_no > 5 ? "SELECT CHAPTERS" : "SELECT BOOK"; break;
            default: title = "School Work"; break;
        }

        // The comparison ignores case, so both the depth-1 "SCHOOL WORK" and the default "School
        // Work" get the subject suffix; an empty subject gives " (No Subject)".
        if (title.equalsIgnoreCase("school work"))
            title += (mSubject.isEmpty() ? " (No Subject)" : " (" + mSubject + ")");

        setTitle(title);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPostResume() {
        Extension.log("onPostResume ()");
        super.onPostResume();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result code from the help screen, including a cancel, opens the book list after 250
        // ms. The work is posted to the handler made in onCreate and then run through
        // runOnUiThread. Results for other request codes go to the superclass.
        if (requestCode == REQUEST_CODE_PUBLISHER_HELP) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadPublishersFragment();
                        }
                    });
                }
            }, 250);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    final void checkLoadData () {
        Extension.log("checkLoadData ()");
        // Skips the load while the help screen flow is active, so that flow isn't interrupted by a
        // reload.
        if (!loadingPublishersActivity) {
            requestData(mSubject);
        }
    }

    @Override
    protected void onStop() {
        // Cancels the chapters, subjects and add-chapter requests so their callbacks don't run
        // against a stopped activity.
        Extension.cancelPendingRequests(request_tag_chapters);
        Extension.cancelPendingRequests(request_tag_subjects);
        Extension.cancelPendingRequests(request_tag_add_chapter);
        super.onStop();
    }

    final void showMessage(String title, String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(title).setMessage(msg).setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        b.create().show();
    }

    final void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Each request shows this before it is queued, and both its success and error callbacks hide
     * it again.
     */
    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    /**
     * Without a connection it shows a toast and returns before the busy indicator appears.
     * Otherwise it posts form parameters, passes the raw reply to dataLoaded, and on error only
     * hides the indicator and shows a toast. The request tag lets onStop cancel it.
     */
    final void requestData (final String subject) {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);
        StringRequest req = new StringRequest (Request.Method.POST, URL_get_expert_chapters,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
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
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("subject", subject);
                params.put("stud_id", String.valueOf(stud_id));
                params.put("stud_class", stud_class);
                params.put("get", "chaptersdata");

                Utils.dumpParams(URL_get_expert_chapters, params);

                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag_chapters, false);
    }

    /**
     * Parses the load reply. "stud_class", "schoolID", "subject_id" and "chapters" are required,
     * and a missing one throws a JSONException that is logged. In that case the fragment isn't
     * updated and the lists are left as the empty ones made above, although fields assigned before
     * the failure keep their new values.
     */
    final void dataLoaded (final String jsonResponse) {
        completedChapters = new ArrayList<>();
        availableChapters = new ArrayList<>();

        try {
            JSONObject root = new JSONObject(jsonResponse);
            mClass = root.getString ("stud_class");
            mSchoolId = root.getString ("schoolID");
            mSubjectId = root.getInt("subject_id");
            if (root.has("book_id"))
                mBookId = root.getInt("book_id");
            if (root.has("publisher"))
                mPublisherName = root.getString("publisher");
            if (root.has("chapter_addition"))
                mChapterAddition = root.getBoolean("chapter_addition");

            // Each chapter is marked completed. Entries for which parseJsonObject returns null are
            // skipped.
            JSONArray ar = root.getJSONArray("chapters");
            for (int i=0; i<ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JSMChapterEx1 chap = JSMChapterEx1.parseJsonObject(obj);
                if (chap != null) {
                    chap.chapter_completed = true;
                    completedChapters.add(chap);
                }
            }

            // Take the class number from the class string when it is numeric
            if (mClass.trim().length() > 0 && TextUtils.isDigitsOnly(mClass))
            {
                // A digits-only string too large for an int, such as "99999999999", throws here;
                // the exception is caught and the old class number is kept.
                try {
                    stud_class_no = Integer.valueOf(mClass);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }

            // Button state and data are passed on only if a fragment is found under the
            // completed-chapters tag; the title is refreshed together with them.
            SchoolworkCompletedChaptersFragment cfr = (SchoolworkCompletedChaptersFragment)
                    getSupportFragmentManager().findFragmentByTag(TAG_COMPLETED_CHAPTERS);
            if (cfr != null) {
                cfr.updateButtons(mChapterAddition);
                cfr.setData(completedChapters);
                updateTitle();
                if (completedChapters.size() > 0) {
                }
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing server response (in SMSchoolWorkActivity.java): " + jex.getMessage());
        }
    }

    /**
     * With no book set (mBookId 0), the student is sent through the help screen to pick a book.
     * Otherwise they are asked for a chapter name for the current book.
     */
    public void onClickAddChapters(View view) {
        Extension.log("onClickAddChapters(): stud_class_no: " + stud_class_no);
        if (mBookId == 0) {
            showPublisherHelpDialog();
        } else {
            addChapter();
        }
    }

    final void showPublisherHelpDialog() {
        String msg = "\nSelect a book from the list that will be shown next. \n\nYou can also add a new book by tapping on \"Add Book\" button at the bottom.\n";
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setCancelable(true).setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the help activity starts, so that checkLoadData does not
                        // start a reload while that flow is active.
                        loadingPublishersActivity = true;
                        dialog.cancel();
                        loadPublisherHelpActivity();
                    }
                });

        b.create().show();
    }

    private void loadPublisherHelpActivity () {
        final Intent intent = new Intent (this, SMPublisherHelpActivity.class);
        startActivityForResult(intent, REQUEST_CODE_PUBLISHER_HELP);
    }

    /**
     * Builds the book list from the student, subject, school and class. It replaces the container
     * and goes on the back stack, so back returns to the completed chapters. The four animations
     * are for enter, exit, pop-enter and pop-exit.
     */
    private void loadPublishersFragment() {
        SMSchoolWorkPublishersFragment fragment = new SMSchoolWorkPublishersFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("stud_id", stud_id);
        bundle.putInt("subject_id", mSubjectId);
        bundle.putString("school_id", mSchoolId);
        bundle.putString("stud_class", stud_class);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left,
                R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        transaction.replace(R.id.container, fragment, TAG_PUBLISHERS);
        transaction.addToBackStack(null);
        transaction.commit();
        setTitle("SELECT BOOK");
    }

    @Override
    public List<JSMChapterEx1> getAvailableData() {
        return availableChapters;
    }

    @Override
    public List<JSMChapterEx1> getCompletedData() {
        return completedChapters;
    }

    @Override
    public int getStudentId() {
        return stud_id;
    }

    /**
     * Index 0 acts like the back key. Index -1 pops every back stack entry immediately, back to
     * the completed-chapters screen, without updating the title. Other values do nothing.
     */
    @Override
    public void setActiveTab(int pageIndex) {
        if (pageIndex == 0) {
            onBackPressed();
        }

        if (pageIndex == -1) {
            FragmentManager fm = getSupportFragmentManager();
            while (fm.getBackStackEntryCount() > 0)
                fm.popBackStackImmediate();
        }
    }

    @Override
    public String getStudentClass() {
        // Returns the class string from the server, not the intent's stud_class, so it is null
        // until the first response is parsed.
        return mClass;
    }

    @Override
    public int getStudentClassNo() {
        return stud_class_no;
    }

    @Override
    public String getSchoolId() {
        return mSchoolId;
    }

    @Override
    public int getSubjectId() {
        return mSubjectId;
    }

    @Override
    public String getSubjectName() {
        return mSubject;
    }

    @Override
    public int getBookId() {
        return mBookId;
    }

    /**
     * Reloads after 250 ms on the UI thread, and only when a subject name is set.
     */
    @Override
    public void postUpdateData() {
        if (mSubject != null && !mSubject.isEmpty())
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCycle = true;
                            Extension.log("postUpdateData ()");
                            requestData(mSubject);
                        }
                    });
                }
            }, 250);
    }

    /**
     * Stores the chosen book and its chapter-addition flag, so a later add-chapter tap goes
     * straight to the name dialog. The flag is also copied into the publisher before the chapters
     * fragment is built from it.
     */
    @Override
    public void onPublisherSelected(JPublisher publisher, int bookId, boolean chapterAddition) {
        mBookId = bookId;
        mChapterAddition = chapterAddition;
        publisher.chapter_addition = chapterAddition;
        SMSchoolWorkPublisherChaptersFragment fragment =
                SMSchoolWorkPublisherChaptersFragment.newInstance(publisher, mSubject);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left,
                R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        transaction.replace(R.id.container, fragment, TAG_PUBLISHER_CHAPTERS);
        transaction.addToBackStack(null);
        transaction.commit();
        setTitle("SELECT CHAPTERS");
    }

    @Override
    public void onLearnChapter(JSMChapterEx1 chapter) {
        // The payload joins the values with "-$-". For example, chapter 12, subject 3 and "Maths"
        // give "12-$-3-$-Maths".
        String chapId = String.valueOf(chapter.chapter_id);
        String subjId = String.valueOf(mExamSubject.subject_id);
        String subjName = mExamSubject.subject;
        Extension.getContext().dispatchStatusEventAsync("LEARN_CHAPTER", chapId + "-$-" + subjId + "-$-" + subjName);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreateWorksheet(JSMChapterEx1 chapter) {
        // Only the chapter id is sent; the activity then closes with RESULT_OK so the caller can
        // take over.
        Extension.getContext().dispatchStatusEventAsync("ON_CREATE_WORKSHEET", String.valueOf(chapter.chapter_id));
        setResult(RESULT_OK);
        finish();
    }

    final void addChapter() {
        SingleEditDialog dlg = SingleEditDialog.createInstance("Add Chapter", "Type chapter name here...");
        dlg.show(getSupportFragmentManager(), "ADD_CHAPTER_DIALOG", new SingleEditDialog.SingleEditDialogListener() {
            @Override
            public void onClickAddButton(DialogFragment dialogFragment, String text) {
                // An empty name is ignored and nothing is sent; any other text goes to the
                // confirmation dialog.
                if (!text.isEmpty())
                    confirmAddChapter(text);
            }
        });
    }

    /**
     * "No" closes the dialog without sending anything; "Yes, Add!" closes it and sends the chapter
     * name to the server.
     */
    final void confirmAddChapter(final String chapterName) {
        String msg = "\nChapter Name: " + chapterName + " \n\n(Note: Once chapter is added, cannot be deleted later!)\n\nAre you sure to add this chapter?\n";
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(msg).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton("Yes, Add!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        addChapterToServer(chapterName);
                    }
                });

        b.create().show();
    }

    /**
     * Follows the same pattern as requestData, but a network error is shown in a dialog instead of
     * a toast. The book id sent is the current mBookId, which is non-zero when this is reached
     * through onClickAddChapters.
     */
    final void addChapterToServer (final String chapterName) {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);
        StringRequest req = new StringRequest (Request.Method.POST, URL_add_chapter_expert,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onChapterAdded(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showMessage ("Internet Error", "Error connecting to server." +
                                "\n\nCheck your internet connection and try again.");
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(stud_id));
                params.put("chapter", chapterName);
                params.put("book_id", String.valueOf(mBookId));
                params.put("subject_id", String.valueOf(mSubjectId));
                params.put("addchapter", "yes");
                params.put("stud_class", stud_class);

                Utils.dumpParams(URL_add_chapter_expert, params);

                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag_add_chapter, false);
    }

    /**
     * The reply body is not parsed here; the success callback only logs it, and any successful
     * reply leads to a full reload.
     */
    final void onChapterAdded (final String jsonResponse) {
        requestData(mSubject); // Reload the data so the changes are shown, as SMSchoolWorkActivity does
    }
}
