/*
 * Hosts a three-tab teacher panel (students, tasks, manage students) on a FragmentTabHost and
 * serves the tab fragments through TeacherPanelListener: three identifier strings and two
 * cache-dirty flags. The identifiers come from the launching intent on a fresh start and from the
 * saved-state bundle after recreation, and onSaveInstanceState writes them back under the same
 * keys. Each options-menu item opens another activity or a URL and forwards some of the
 * identifiers as extras. An OK result for the MANAGE_STUDENTS request code makes the students tab
 * call fetchClasses.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.TeacherPanelListener;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.Locale;

public class SMTeacherPanelActivity extends FragmentActivity implements TeacherPanelListener {
    /**
     * Set up in onCreate; each tab's tag below also serves as its fragment's tag, which lets
     * onActivityResult find the students fragment with findFragmentByTag(TAG_STUDENTS).
     */
    private FragmentTabHost mTabhost;

    private static final String TAG_STUDENTS = "tab_students";

    private static final String TAG_TASKS = "tab_tasks";
    private static final String TAG_MANAGE_STUDENTS = "tab_manage_students";


    //parameters
    String teacherId;
    /**
     * These may be null when the launching intent lacks the extra, because getStringExtra returns
     * null for a missing key.
     */
    String teacherAlphaNumericId;
    String studentAlphaNumericId;

    /**
     * Only these fields hold the flags, and onSaveInstanceState does not store them, so a
     * recreated activity starts with both flags false.
     */
    boolean studentsCacheDirty = false;
    boolean taskCacheDirty = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_teacher_panel);

        // A null bundle means a fresh launch, so the ids come from the intent; otherwise they come
        // from the keys onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            teacherId = intent.getStringExtra("teacher_id");
            teacherAlphaNumericId = intent.getStringExtra("teacher_alphanumeric_id");
            studentAlphaNumericId = intent.getStringExtra("student_alphanumeric_id");
        } else {
            teacherId = savedInstanceState.getString("teacher_id");
            teacherAlphaNumericId = savedInstanceState.getString("teacher_alphanumeric_id");
            studentAlphaNumericId = savedInstanceState.getString("student_alphanumeric_id");
        }

        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);

        // setup must run before any addTab call, because FragmentTabHost needs the fragment
        // manager and the content container in place before it adds tabs.
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // The fragments get null arguments and read the identifiers through the
        // TeacherPanelListener getters at the end of this class.
        mTabhost.addTab(mTabhost.newTabSpec(TAG_STUDENTS).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_students, R.drawable.students_ico)),
                SMStudentsFragment.class, null);

        mTabhost.addTab(mTabhost.newTabSpec(TAG_TASKS).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_tasks, R.drawable.tasks_ico)),
                SMTasksFragment.class, null);

        mTabhost.addTab(mTabhost.newTabSpec(TAG_MANAGE_STUDENTS).setIndicator(getTabIndicator(mTabhost.getContext(), R.string.tab_manage_students, R.drawable.students_ico)),
                SMManageStudentsFragment.class, null);

        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);


        mTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        // With no fragment on the back stack the default back action runs and the activity
        // finishes with RESULT_CANCELED; otherwise only the top fragment is popped and the panel
        // stays open.
        if (fm.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        } else
            fm.popBackStack();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in onCreate and onRestoreInstanceState; a change in one
        // place must be made in all three.
        outState.putString("teacher_id", teacherId);
        outState.putString("teacher_alphanumeric_id", teacherAlphaNumericId);
        outState.putString("student_alphanumeric_id", studentAlphaNumericId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onStart and reloads the same values onCreate already took from this
        // bundle.
        teacherId = savedInstanceState.getString("teacher_id");
        teacherAlphaNumericId = savedInstanceState.getString("teacher_alphanumeric_id");
        studentAlphaNumericId = savedInstanceState.getString("student_alphanumeric_id");
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.teacher_panel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The do/while(false) block lets each matching branch leave with break while handled stays
        // true; only an id that matches no branch reaches the superclass call.
        boolean handled = true;

        int id = item.getItemId();

        do {

            if (id == R.id.menu_update_teacher_profile) {
                // The alphanumeric teacher id goes into the %s query parameter; Locale.getDefault
                // does not change how %s formats a string.
                final String url = String.format(Locale.getDefault(), "http://www.maths-portal.example/profile/teacherprofile_step1.php?id=%s", getTeacherAlphaNumericId());
                Utils.openUrl(this, url);
                break;
            }


            if (id == R.id.menu_points_history) {

                final Intent i = new Intent(this, SMPointsHistoryActivity.class);
                i.putExtra("teacher_id", teacherId);
                // These screens get the alphanumeric id under alphanumeric_teacher_id, not under
                // the teacher_alphanumeric_id key that this activity uses for its own state.
                i.putExtra("alphanumeric_teacher_id", teacherAlphaNumericId);
                startActivity(i);
                break;
            }

            if (id == R.id.menu_add_students) {
                final Intent i = new Intent(this, AddStudentActivity.class);
                i.putExtra("teacher_id", teacherId);
                i.putExtra("alphanumeric_teacher_id", teacherAlphaNumericId);
                startActivity(i);
                break;
            }


            if (id == R.id.menu_send_applinks) {
                Intent i = new Intent(this, SMSendAppLinkActivity.class);
                i.putExtra("teacher_id", teacherId);
                // false is passed to each contact-based screen under select_single_contact.
                i.putExtra("select_single_contact", false);
                startActivity(i);
                break;
            }

            if (id == R.id.menu_request_testimonials) {
                Intent i = new Intent(this, SMRequestTestimonialsActivity.class);
                i.putExtra("teacher_id", teacherId);
                i.putExtra("select_single_contact", false);
                startActivity(i);
                break;
            }

            if(id == R.id.menu_send_marker) {
                Intent i = new Intent(this, SMSendMarkerLinkActivity.class);
                i.putExtra("teacher_id", teacherId);
                i.putExtra("select_single_contact", false);
                startActivity(i);
                break;
            }

            if (id == R.id.menu_refer_app) {
                Intent i = new Intent(this, SMReferAppActivity.class);
                i.putExtra("teacher_id", teacherId);
                i.putExtra("select_single_contact", false);
                startActivity(i);
                break;
            }

            if (id == R.id.menu_send_msg) {
                final Intent i = new Intent(this, SMSendMsgToStudentsActivity.class);
                i.putExtra("teacher_id", teacherId);
                startActivity(i);
                break;
            }


            if (id == R.id.menu_help_contact) {
                Intent i = new Intent(this, SMContactusActivity.class);
                // The action extra holds the name of the key that carries the id, so the target
                // gets action="teacher_id" and teacher_id set to the teacher's id.
                String action = "teacher_id";
                i.putExtra("action", action);
                i.putExtra(action, teacherId);
                startActivity(i);
                break;
            }


            if (id == R.id.menu_home_screen) {
                // All three identifiers are forwarded under the same keys that this activity reads
                // from its own intent.
                Intent i = new Intent(this, SMTeacherPanelExActivity.class);
                i.putExtra("teacher_id", teacherId);
                i.putExtra("teacher_alphanumeric_id", teacherAlphaNumericId);
                i.putExtra("student_alphanumeric_id", studentAlphaNumericId);
                startActivity(i);
                break;
            }


            handled = super.onOptionsItemSelected(item);

        }
        while (false);
        return handled;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        do {
            // For RESULT_OK the break skips the superclass call, whatever the request code; any
            // other result code goes straight to super.onActivityResult.
            if (resultCode == RESULT_OK) {

                if (requestCode == MANAGE_STUDENTS) {
                    // The lookup gives null if the students tab's fragment is not attached, and
                    // the null check then skips the refresh.
                    SMStudentsFragment fragment = (SMStudentsFragment) getSupportFragmentManager().findFragmentByTag(TAG_STUDENTS);

                    if (fragment != null)
                        fragment.fetchClasses();


                }
                break;
            }
            super.onActivityResult(requestCode, resultCode, data);

        }
        while (false);
    }

    private static final int POINTS_HISTORY = 3033;
    /**
     * This is the request code that onActivityResult compares against when it decides whether to
     * refresh the students tab.
     */
    private static final int MANAGE_STUDENTS = 3043;


    private View getTabIndicator(Context context, int title, int icon) {
        // The layout is inflated with a null parent, so the view stays unattached until the tab
        // host uses it as the indicator.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        ImageView iv = (ImageView) view.findViewById(R.id.tab_icon_imageview);
        iv.setImageResource(icon);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        // title is a string resource id, so setText(int) looks up the localized text.
        tv.setText(title);
        return view;
    }


    final void showToast(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * true shows the shared Progressor dialog with an empty title and a "Please wait..." message;
     * false dismisses whatever Progressor is showing.
     */
    final void showBusy(boolean busy) {

        if (busy)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();

    }


    //region getters
    @Override
    public String getTeacherId() {
        return teacherId;
    }

    @Override
    public String getTeacherAlphaNumericId() {
        return teacherAlphaNumericId;
    }

    @Override
    public String getStudentAlphaNumericId() {
        return studentAlphaNumericId;
    }


    @Override
    public boolean isTaskCacheDirty() {
        return taskCacheDirty;
    }

    @Override
    public void setTaskCacheDirty(boolean dirty) {
        // A fragment sets this to mark its task data stale; nothing in this class clears it.
        taskCacheDirty =  dirty;
    }



    @Override
    public boolean isStudentsCacheDirty() {
        return studentsCacheDirty;
    }

    @Override
    public void setStudentsCacheDirty(boolean dirty) {
            // This works like setTaskCacheDirty but for the students data shared between the tabs.
            this.studentsCacheDirty =  dirty;
    }

    //endregion


}
