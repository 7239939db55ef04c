package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.LessonPlan;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets.DLClassesFragment;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets.DLListener;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets.DLSubjectsFragment;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLChapter;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLClass;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLSubject;

/**
 * Manages selection of Class->Subject->Chapter.
 * Navigating these fragments uses Android 'fragment-backstack' feature.
 */
public class LessonPlanChapterActivity extends FragmentActivity implements DLListener {

    // Tags of the fragments shown in the single fragment container.
    // To show a sub-fragment in place of parent fragment, we replace the same container with
    // a different fragment and add the change to the back stack.
    private static final String TAG_CLASSES_FRAGMENT = "CLASSES_FRAGMENT";
    private static final String TAG_SUBJECTS_FRAGMENT = "SUBJECTS_FRAGMENT";
    private static final String TAG_CHAPTERS_FRAGMENT = "CHAPTERS_FRAGMENT";

    // Data
    private int stud_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout must hold R.id.fragment_container, the single container replaced at each
        // level.
        setContentView(R.layout.smac_dl_worksheets);
        // get params
        stud_id = getIntent().getIntExtra("stud_id", 0);
        // Setup stack listener
        // on change we modify the title of Activity
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Update Title
                int count = getSupportFragmentManager().getBackStackEntryCount();
                // The classes fragment is never on the back stack, so count 0 means classes, 1
                // subjects and 2 chapters.
                switch (count) {
                    case 0:
                        setTitle("SELECT CLASS");
                        break;
                    case 1:
                        setTitle("SELECT SUBJECT");
                        break;
                    case 2:
                        setTitle("SELECT CHAPTER");
                        break;
                }
            }
        });
        // Load initial fragment
        if (savedInstanceState == null) {
            loadClassesFragmemnt();
        } else {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            setTitle(count == 0 ? "SELECT CLASS" : count == 1 ? "SELECT SUBJECT" : "SELECT CHAPTER");
        }
    }

    @Override
    public void onBackPressed() {
        // Pops one back stack entry. At count 0 the activity finishes.
        super.onBackPressed();
    }

    //
    // FRAGMENTS
    //

    private void loadClassesFragmemnt() {
        // This fragment is not added to the back stack, so Back from here leaves the activity.
        DLClassesFragment f = DLClassesFragment.createInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Setup custom animations for this change
        transaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left,
                R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        // replace() because we have only one fragment in activity, so it is a stack anyways
        transaction.replace(R.id.fragment_container, f, TAG_CLASSES_FRAGMENT);
        // The title is set here because this first commit changes no back stack entry, so the
        // listener does not fire for it.
        transaction.commit();
        // Set the title
        setTitle("SELECT CLASS");
    }

    private void loadSubjectsFragment(JDLClass clazz) {
        DLSubjectsFragment f = DLSubjectsFragment.createInstance(clazz);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left,
                R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        // replace() because we have only one fragment in activity, so it is a stack anyways
        transaction.replace(R.id.fragment_container, f, TAG_SUBJECTS_FRAGMENT);
        // Each level adds one entry, which the back stack listener maps to a title.
        transaction.addToBackStack(null);
        transaction.commit();
        // Set the title
        setTitle("SELECT SUBJECT");
    }

    private void loadChaptersFragment(JDLSubject subject) {
        ChaptersFragment f = ChaptersFragment.createInstance(subject);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left,
                R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        // replace() because we have only one fragment in activity, so it is a stack anyways
        transaction.replace(R.id.fragment_container, f, TAG_CHAPTERS_FRAGMENT);
        transaction.addToBackStack(null);
        transaction.commit();
        // Set the title
        setTitle("SELECT CHAPTER");
    }

    //
    // DLListener
    // Implement the sub-fragment activity interactions
    //

    @Override
    public int getStudentId() {
        return stud_id;
    }

    @Override
    public void onClassSelected(JDLClass clazz) {
        loadSubjectsFragment(clazz);
    }

    @Override
    public void onSubjectSelected(JDLSubject subject) {
        loadChaptersFragment(subject);
    }

    @Override
    public void onChapterSelected(JDLChapter chapter) {
        startLessonPlanActivity(chapter);
    }

    @Override
    public void onClickNewWorksheet() {
        // Not Implemented
    }

    final void startLessonPlanActivity(JDLChapter chapter) {
        // Start the Lesson Plan activity
        Intent in = new Intent(this, LessonPlanActivity.class);
        // These extra keys must match those read in LessonPlanActivity.onCreate. A missing one
        // becomes 0 there.
        in.putExtra("stud_id", stud_id);
        in.putExtra("chapter_id", chapter.chapter_id);
        startActivity(in);
    }
}
