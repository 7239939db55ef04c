/*
 * Shows which chapters a student has completed in one subject and lets the user add a chapter or
 * pick a book, using a server reached through Volley POST requests. On creation the activity reads
 * the student and subject from the launching Intent, adds the completed-chapters fragment, and
 * calls requestData. The server response goes to dataLoaded, which fills the shared fields (class,
 * school, subject, book, chapter-addition flag) and the chapter list, then pushes them to that
 * fragment. Adding a chapter runs onClickAddChapters, then either the help activity and publishers
 * fragment when no book is known, or a name dialog, a confirmation dialog and addChapterToServer,
 * which reloads on success. Fragments read the shared fields through the SchoolworkListener
 * getters and call back through onPublisherSelected, onLearnChapter, onCreateWorksheet and
 * postUpdateData; the learn and worksheet callbacks send a status event through Extension and
 * finish.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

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
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSchoolWorkActivity extends FragmentActivity implements SchoolworkListener {

    /**
     * Request code passed to startActivityForResult for the help activity; onActivityResult
     * matches it to open the publishers fragment.
     */
    private static final int REQUEST_CODE_PUBLISHER_HELP = 36003;

    /**
     * Volley request tags; onStop cancels pending requests by these tags so no callback arrives
     * after the activity has stopped.
     */
    private static final String request_tag_subjects = "get_subjects_request_tag";
    private static final String request_tag_chapters = "chapters_request_tag";
    private static final String request_tag_submit = "assign_request_tag";
    private static final String request_tag_add_chapter = "add_chapter";

    /**
     * Endpoints; each is sent a POST with form parameters built in the request's getParams
     * override.
     */
    private static final String URL_get_expert_chapters = "https://www.edu-app.example/api/get_expert_chaptersdata.php";
    private static final String URL_get_subjects = "https://www.edu-app.example/api/get_subjectlist.php";
    private static final String URL_add_chapter_expert = "https://www.edu-app.example/api/add_publisher_chapter_expert.php";
    private static final String URL_submit = "https://edu-app.example/api/save_school_chaptersdata.php";

    /**
     * Fragment tags; dataLoaded looks up TAG_COMPLETED_CHAPTERS to hand over fresh data, the
     * others only label fragments that are placed in the container.
     */
    private static final String TAG_COMPLETED_CHAPTERS = "COMPLETED_CHAPTERS";
    private static final String TAG_PUBLISHERS = "PUBLISHERS";
    private static final String TAG_PUBLISHER_CHAPTERS = "PUBLISHER_CHAPTERS";
    private static final String TAG_ALL_CHAPTERS = "ALL_CHAPTERS";

    /**
     * Starts empty and is replaced in onCreate by the subject name from the Intent; it is sent as
     * the "subject" parameter on every data request.
     */
    private String mSubject = "";
    private JExamSubject mExamSubject;

    /**
     * Rebuilt as new lists on every dataLoaded call and returned to fragments by the listener
     * getters; both stay null until the first response has been parsed.
     */
    List<JSMChapterEx1> completedChapters;
    List<JSMChapterEx1> availableChapters;

    Handler mHandler;
    ListView mListView;

    /**
     * Filled from Intent extras in onCreate; stud_class_no can be overwritten by dataLoaded when
     * the server's class string is all digits.
     */
    private int stud_id;
    private String stud_class;
    private int stud_class_no;
    private String mClass;

    /**
     * mSchoolId comes only from the server response and is handed to the publishers fragment;
     * mSubjectId starts from the Intent and is overwritten by the response.
     */
    private String mSchoolId;
    private int mSubjectId;


    /**
     * A book id of 0 means no book is known yet, which makes onClickAddChapters open the help flow
     * instead of the add-chapter dialog. It is set by the response when it has "book_id" or by
     * onPublisherSelected.
     */
    private int mBookId;
    private String mPublisherName;
    private boolean mChapterAddition;

    private boolean updateCycle = false;
    /**
     * True while the help activity is being opened, so the reload in onRestart is skipped; apart
     * from onCreate nothing in this class sets it back to false.
     */
    private boolean loadingPublishersActivity = false;

    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.smac_school_work_ex1);

        // The "subject" extra must be present, otherwise reading its fields in the next lines
        // throws a NullPointerException.
        Intent data = getIntent();
        stud_id = data.getIntExtra ("stud_id", 0);
        stud_class = data.getStringExtra ("stud_class");
        stud_class_no = data.getIntExtra ("stud_class_no", 0);

        mExamSubject = data.getParcelableExtra ("subject");
        mSubject = mExamSubject.subject;
        mSubjectId = mExamSubject.subject_id;

        setTitle (mSubject + " (" + mExamSubject.book_name + ")");
        loadingPublishersActivity = false;

        mHandler = new Handler ();
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // it, and adding it again would put a second copy in the container.
        if ( savedInstanceState == null )
            getSupportFragmentManager().beginTransaction().add (R.id.container, new SMSchoolWorkCompletedChaptersFragment(), TAG_COMPLETED_CHAPTERS).commit();
        checkLoadData();
    }


    @Override
    public boolean onCreateOptionsMenu ( Menu menu )
    {
        getMenuInflater().inflate (R.menu.schoolwork, menu);
        return super.onCreateOptionsMenu (menu);
    }


    @Override
    public boolean onOptionsItemSelected ( MenuItem item )
    {
        return super.onOptionsItemSelected (item);
    }


    @Override
    public void onBackPressed ()
    {
        // Pops one fragment level and recomputes the title while the back stack has entries; only
        // with an empty stack does the activity finish, with RESULT_CANCELED.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if ( count > 0 )
        {
            getSupportFragmentManager().popBackStackImmediate();
            updateTitle();
        }
        else
        {
            setResult (RESULT_CANCELED);
            super.onBackPressed();
        }
    }


    /**
     * Chooses the title from the back stack depth. Depth 2 gives "SELECT CHAPTERS" when
     * stud_class_no is 7 and "SELECT BOOK" when it is 4. Depth 1 gives "SCHOOL WORK", any other
     * depth "School Work", and both get the subject appended by the case-insensitive check, e.g.
     * "School Work (Maths)".
     */
    final void updateTitle ()
    {
        FragmentManager fm = getSupportFragmentManager();

        String title = "";

        switch ( fm.getBackStackEntryCount() )
        {
            case 1:
                title = "SCHOOL WORK";
                break;

            case 2:
                title = stud_class_no > 5 ? "SELECT CHAPTERS" : "SELECT BOOK";
                break;

            default:
                title = "School Work";
                break;
        }

        // Depends on mSubject being non-null, which onCreate ensures only when the subject's name
        // is non-null.
        if ( title.equalsIgnoreCase ("school work") )
            title = title + (mSubject.isEmpty() ? " (No Subject)" : " (" + mSubject + ")");

        setTitle (title);
    }


    @Override
    protected void onStart ()
    {
        super.onStart ();
    }


    @Override
    protected void onRestart ()
    {
        super.onRestart ();
        // Reloads the chapters whenever the activity returns from the background, unless the help
        // activity flow is in progress.
        checkLoadData();
    }


    @Override
    protected void onPostResume ()
    {
        Extension.log ("onPostResume ()");
        super.onPostResume ();
    }


    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
        // Any result from the help activity opens the publishers fragment, whatever the result
        // code. The transaction runs 250 ms later on the UI thread via the handler.
        if (requestCode == REQUEST_CODE_PUBLISHER_HELP)
        {
            mHandler.postDelayed (new Runnable() {
                @Override
                public void run() {
                    runOnUiThread (new Runnable() {
                        @Override
                        public void run() {
                            loadPublishersFragment ();
                        }
                    });
                }
            }, 250);
        }
        else
            super.onActivityResult (requestCode, resultCode, data);
    }


    final void checkLoadData ()
    {
        Extension.log ("checkLoadData ()");
        // Central reload gate used by onCreate and onRestart; requestData is skipped only while
        // the help activity flag is set.
        if ( !loadingPublishersActivity )
            requestData (mSubject);
    }


    @Override
    protected void onStop ()
    {
        // The add-chapter request is cancelled too, so its refresh cannot run after stop; the
        // progress indicator is dismissed because no callback will do it.
        Extension.cancelPendingRequests (request_tag_chapters);
        Extension.cancelPendingRequests (request_tag_subjects);
        Extension.cancelPendingRequests (request_tag_add_chapter);
        showBusy (false);

        super.onStop ();
    }


    final void showMessage ( String title, String message )
    {
        new AlertDialog.Builder (this)
                .setTitle (title)
                .setMessage (message)
                .setCancelable (true)
                .setPositiveButton ("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick ( DialogInterface dialog, int which ) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }


    final void showToast ( String message )
    {
        Toast.makeText (this, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Progress display is delegated to Progressor, so every showBusy(true) must be matched by a
     * showBusy(false) in both the success and error callbacks.
     */
    final void showBusy ( boolean busy )
    {
        if ( busy )
            Progressor.show (this, "", "Please wait...");
        else
            Progressor.dismiss();
    }


    /**
     * Checks connectivity first and returns after a toast when offline. Otherwise it shows
     * progress and posts the subject and student to the chapters endpoint; success goes to
     * dataLoaded, failure only logs and toasts.
     */
    final void requestData ( final String subject )
    {
        if ( !Utils.isInternetConnected (this) )
        {
            showToast ("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy (true);
        StringRequest req = new StringRequest ( Request.Method.POST, URL_get_expert_chapters,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse ( String response ) {
                        showBusy (false);

                        Extension.log ("SUCCESS.RESPONSE: " + response);
                        dataLoaded (response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse ( VolleyError error ) {
                        showBusy (false);
                        Extension.log ("ERROR.RESPONSE: " + error.getMessage());
                        showToast ("Error getting data. Check internet connection and try again.");
                    }
                })
        {
            @Override
            protected Map<String, String> getParams () throws AuthFailureError {

                // Built when Volley asks for the body, so stud_id and stud_class are read at send
                // time rather than when the request is created.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put ("subject", subject);
                params.put ("stud_id", String.valueOf (stud_id));
                params.put ("stud_class", stud_class);
                params.put ("get", "chaptersdata");

                Utils.dumpParams (URL_get_expert_chapters, params);

                return params;
            }
        };

        // Queued under the chapters tag so onStop can cancel it.
        Extension.addToRequestQueue (this, req, request_tag_chapters, false);
    }


    /**
     * Parses the chapters response into the shared fields and the completed list. "stud_class",
     * "schoolID", "subject_id" and "chapters" are required; a missing one throws JSONException,
     * leaving the fields assigned before it changed. Optional keys keep their previous values when
     * absent.
     */
    final void dataLoaded ( String jData )
    {
        completedChapters = new ArrayList<JSMChapterEx1>();
        availableChapters = new ArrayList<JSMChapterEx1>();

        try {

            JSONObject jObj = new JSONObject (jData);
            mClass = jObj.getString ("stud_class");
            mSchoolId = jObj.getString ("schoolID");
            mSubjectId = jObj.getInt ("subject_id");

            if ( jObj.has ("book_id") )
            {
                mBookId = jObj.getInt ("book_id");
            }

            if ( jObj.has ("publisher") )
            {
                mPublisherName = jObj.getString ("publisher");
            }

            if ( jObj.has ("chapter_addition") )
            {
                mChapterAddition = jObj.getBoolean ("chapter_addition");
            }

            JSONArray jArray = jObj.getJSONArray ("chapters");
            for ( int i = 0; i < jArray.length(); i++ )
            {
                JSONObject jO = jArray.getJSONObject (i);
                // Entries the model parser rejects with null are skipped, so the list can be
                // shorter than the JSON array.
                JSMChapterEx1 chap = JSMChapterEx1.parseJsonObject (jO);
                if ( chap != null )
                {
                    // Every chapter returned by this endpoint is marked completed.
                    chap.chapter_completed = true;
                    completedChapters.add (chap);
                }
            }

            // Try parse class number
            if ( mClass.trim().length() > 0 && TextUtils.isDigitsOnly (mClass) )
            {
                // isDigitsOnly does not bound the length, so a digit string beyond int range still
                // throws here; the catch then keeps the earlier class number. For example "10"
                // gives 10.
                try {
                    stud_class_no = Integer.valueOf (mClass);
                } catch ( NumberFormatException nfe ) {
                    nfe.printStackTrace();
                }
            }

            // When the fragment is not found under its tag, the parsed data stays in the fields
            // but is not shown and the title is not updated.
            SMSchoolWorkCompletedChaptersFragment completedChaptersFragment = (SMSchoolWorkCompletedChaptersFragment) getSupportFragmentManager().findFragmentByTag (TAG_COMPLETED_CHAPTERS);
            if ( completedChaptersFragment != null )
            {
                completedChaptersFragment.updateButtons (mChapterAddition);
                completedChaptersFragment.setData (completedChapters);
                updateTitle();

                if ( completedChapters.size() > 0 )
                {
                }
            }


        } catch ( JSONException jex ) {

            jex.printStackTrace();
            Extension.log ("JSONException occurred while parsing server response (in SMSchoolWorkActivity.java): " + jex.getMessage());
            showToast ("Error getting data. Please try again.");
        }
    }


    /**
     * Its public View parameter matches the signature of a layout onClick handler. With book id 0
     * the user is sent to pick a book first; any other id goes straight to the chapter-name
     * dialog.
     */
    public void onClickAddChapters ( View view )
    {
        Extension.log ("onClickAddChapters(): stud_class_no: " + stud_class_no);

        if ( mBookId == 0 )
        {
            showPublisherHelpDialog ();
        }
        else
            addChapter();
    }


    final void showPublisherHelpDialog ()
    {
        String message = "\nSelect a book from the list that will be shown next. " +
                         "\n\nYou can also add a new book by tapping on \"Add Book\" button at the bottom.\n";

        new AlertDialog.Builder (this)
                .setCancelable (true)
                .setMessage (message)
                .setPositiveButton ("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick ( DialogInterface dialog, int which ) {
                        // The flag is set before the help activity starts, so the onRestart that
                        // follows its return does not reload over the publishers fragment.
                        loadingPublishersActivity = true;
                        dialog.cancel();
                        loadPublisherHelpActivity ();
                    }
                })
                .create().show();
    }


    private void loadPublisherHelpActivity ()
    {
        Intent intent = new Intent (this, SMPublisherHelpActivity.class);
        startActivityForResult (intent, REQUEST_CODE_PUBLISHER_HELP);
    }


    /**
     * Passes the student, subject, school and class as arguments. replace plus addToBackStack lets
     * back return to the completed chapters, and raises the back stack depth that updateTitle
     * reads.
     */
    private void loadPublishersFragment ()
    {
        SMSchoolWorkPublishersFragment fragment = new SMSchoolWorkPublishersFragment();
        android.os.Bundle data = new android.os.Bundle();
        data.putInt ("stud_id", stud_id);
        data.putInt ("subject_id", mSubjectId);
        data.putString ("school_id", mSchoolId);
        data.putString ("stud_class", stud_class);
        fragment.setArguments (data);

        FragmentTransaction ftran = getSupportFragmentManager().beginTransaction();

        ftran.setCustomAnimations (R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left,
                                   R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);

        ftran.replace (R.id.container, fragment, TAG_PUBLISHERS);
        ftran.addToBackStack (null);
        ftran.commit();

        setTitle ("SELECT BOOK");
    }



    final void addChapter ()
    {
        // The callback ignores an empty name, so nothing is confirmed or sent for blank input.
        SingleEditDialog dialog = SingleEditDialog.createInstance ("Add Chapter", "Type chapter name here...");

        dialog.show (getSupportFragmentManager(), "ADD_CHAPTER_DIALOG", new SingleEditDialog.SingleEditDialogListener() {
            @Override
            public void onClickAddButton(DialogFragment dialog, String editText) {
                if ( !editText.isEmpty() )
                {
                    confirmAddChapter (editText);
                }
            }
        });
    }


    /**
     * Sends nothing unless "Yes, Add!" is chosen; "No" only closes the dialog.
     */
    final void confirmAddChapter ( final String chapterName )
    {
        String message = "\nChapter Name: " + chapterName + " \n\n" +
                         "(Note: Once chapter is added, cannot be deleted later!)\n" +
                         "\nAre you sure to add this chapter?\n";

        new AlertDialog.Builder (this)
                .setMessage (message)
                .setNegativeButton ("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick ( DialogInterface dialog, int which ) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton ("Yes, Add!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick ( DialogInterface dialog, int which ) {
                        dialog.dismiss();
                        addChapterToServer (chapterName);
                    }
                })
                .create().show();
    }


    /**
     * Posts the chapter name with the current book, subject, student and class. A failure shows a
     * dialog instead of a toast, and success triggers a full reload through onChapterAdded.
     */
    final void addChapterToServer ( final String chapterName )
    {
        if ( !Utils.isInternetConnected (this) )
        {
            showToast ("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy (true);
        StringRequest req = new StringRequest ( Request.Method.POST, URL_add_chapter_expert,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse ( String response ) {
                        showBusy (false);

                        Extension.log ("SUCCESS.RESPONSE: " + response);
                        onChapterAdded (response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse ( VolleyError error ) {
                        showBusy (false);
                        Extension.log ("ERROR.RESPONSE: " + error.getMessage());

                        showMessage ("Internet Error", "Error connecting to server.\n\nCheck your internet connection and try again.");
                    }
                })
        {
            @Override
            protected Map<String, String> getParams () throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put ("stud_id", String.valueOf (stud_id));
                params.put ("chapter", chapterName);
                params.put ("book_id", String.valueOf (mBookId));
                params.put ("subject_id", String.valueOf (mSubjectId));
                params.put ("addchapter", "yes");
                params.put ("stud_class", stud_class);
                Utils.dumpParams (URL_add_chapter_expert, params);
                return params;
            }
        };

        Extension.addToRequestQueue (this, req, request_tag_add_chapter, false);
    }


    final void onChapterAdded ( String jData )
    {
        // The response body is not inspected. The refresh calls requestData directly, so
        // loadingPublishersActivity does not skip it.
        requestData (mSubject); // Refresh data
    }


    @Override
    public List<JSMChapterEx1> getAvailableData () {
        return availableChapters;
    }


    @Override
    public List<JSMChapterEx1> getCompletedData () {
        return completedChapters;
    }


    @Override
    public int getStudentId () {
        return stud_id;
    }


    /**
     * Index 0 behaves like the back button, which finishes the activity when no fragment is
     * stacked; -1 pops every stacked fragment back to the completed list. Other values do nothing.
     */
    @Override
    public void setActiveTab ( int index )
    {
        if ( index == 0 )
            onBackPressed();

        if ( index == -1 )
        {
            FragmentManager fm = getSupportFragmentManager();
            while ( fm.getBackStackEntryCount() > 0 )
                fm.popBackStackImmediate();
        }
    }


    /**
     * Returns the class from the server response, not the Intent extra, so it is null before the
     * first successful load.
     */
    @Override
    public String getStudentClass () {
        return mClass;
    }


    @Override
    public int getStudentClassNo () {
        return stud_class_no;
    }


    @Override
    public String getSchoolId () {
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
    public int getBookId()
    {
        return mBookId;
    }


    /**
     * Storing the book id and flag here lets a later onClickAddChapters skip the help flow. The
     * flag is also written onto the passed publisher before the chapters fragment is built from
     * it.
     */
    @Override
    public void onPublisherSelected ( JPublisher publisher, int book_id, boolean chapterAddition )
    {
        mBookId = book_id;
        mChapterAddition = chapterAddition;
        publisher.chapter_addition = chapterAddition;

        SMSchoolWorkPublisherChaptersFragment fragment = SMSchoolWorkPublisherChaptersFragment.newInstance (publisher, mSubject);

        FragmentTransaction ftran = getSupportFragmentManager().beginTransaction();
        ftran.setCustomAnimations (R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left,
                                   R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        ftran.replace (R.id.container, fragment, TAG_PUBLISHER_CHAPTERS);
        ftran.addToBackStack (null);
        ftran.commit();

        setTitle ("SELECT CHAPTERS");
    }

    /**
     * Joins chapter id, subject id and subject name with "-$-", e.g. chapter 12 of subject 3
     * "Maths" gives "12-$-3-$-Maths". The string goes out as a "LEARN_CHAPTER" event, then the
     * activity finishes with RESULT_OK.
     */
    @Override
    public void onLearnChapter(JSMChapterEx1 chapter) {
        String ret = String.valueOf(chapter.chapter_id) + "-$-" +
                     String.valueOf(mExamSubject.subject_id) + "-$-" +
                     mExamSubject.subject;

        Extension.getContext().dispatchStatusEventAsync ("LEARN_CHAPTER", ret);
        setResult (RESULT_OK);
        finish();
    }

    /**
     * Sends only the chapter id as an "ON_CREATE_WORKSHEET" event, then finishes with RESULT_OK.
     */
    @Override
    public void onCreateWorksheet(JSMChapterEx1 chapter) {
        Extension.getContext().dispatchStatusEventAsync ("ON_CREATE_WORKSHEET", String.valueOf(chapter.chapter_id));
        setResult (RESULT_OK);
        finish();
    }

    /**
     * Does nothing without a subject name. Otherwise it reloads after 250 ms on the UI thread, and
     * this reload bypasses the help activity flag.
     */
    @Override
    public void postUpdateData()
    {
        if ( mSubject == null || mSubject.isEmpty() )
            return;

        mHandler.postDelayed (new Runnable()
        {
            @Override
            public void run() {
                runOnUiThread (new Runnable() {
                    @Override
                    public void run() {
                        updateCycle = true;
                        Extension.log ("postUpdateData ()");
                        requestData (mSubject);
                    }
                });
            }
        }, 250);
    }


}
