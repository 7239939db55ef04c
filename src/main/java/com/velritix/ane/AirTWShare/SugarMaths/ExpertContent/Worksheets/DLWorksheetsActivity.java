/*
 * Hosts a three-step worksheet browser: classes, then subjects, then chapters, each a fragment
 * swapped into one container. The fragments call back through DLListener. onClassSelected opens
 * the subjects screen. onSubjectSelected stores the subject and runs a storage write-permission
 * check, and the chapters screen opens only once that permission is held, either at once or from
 * onRequestPermissionsResult. The back stack depth sets the title. The student id read from the
 * launching intent is exposed through getStudentId and forwarded when a new worksheet is started.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLChapter;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLClass;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLSubject;

public class DLWorksheetsActivity extends FragmentActivity implements DLListener
{
    private static final String TAG_CLASSES_FRAGMENT = "CLASSES_FRAGMENT";
    private static final String TAG_SUBJECTS_FRAGMENT = "SUBJECTS_FRAGMENT";
    private static final String TAG_CHAPTERS_FRAGMENT = "CHAPTERS_FRAGMENT";

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this activity's storage
     * request.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private boolean writePermissionGranted = false;

    /**
     * Taken from the launching intent's "stud_id" extra, and 0 when that extra is missing.
     */
    private int stud_id;
    /**
     * Holds the subject between the permission request and its result, because
     * onRequestPermissionsResult receives no subject. It is saved in onSaveInstanceState so it
     * survives recreation while the permission dialog is open.
     */
    private JDLSubject mSelectedSubject;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_dl_worksheets);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);

        // Maps back stack depth to a title. Depth 0 is the classes root, 1 means the subjects
        // screen was pushed and 2 the chapters screen. Any deeper count leaves the title
        // unchanged.
        final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
                switch (backStackCount)
                {
                    case 0:
                        setTitle("SELECT CLASS");
                        break;
                    case 1:
                        setTitle("SELECT SUBJECT");
                        break;
                    case 2:
                        setTitle("WORKSHEETS");
                        break;

                    default:
                        break;
                }
            }
        };
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // On recreation the fragment manager restores the screens and back stack itself.
        if (savedInstanceState == null)
        {
            // Only a fresh start loads the root screen. On recreation, a second load would stack a
            // duplicate over the restored fragments.
            loadClassesFragmemnt();
        }
        else
        {
            // Restoration fires no back stack change, so the listener is called directly to set
            // the title for the restored depth; one restored entry gives "SELECT SUBJECT".
            backStackListener.onBackStackChanged();
            mSelectedSubject = savedInstanceState.getParcelable("subject");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // putParcelable accepts null, so this also works before any subject has been chosen.
        outState.putParcelable("subject", mSelectedSubject);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * This replace is not added to the back stack, which makes the classes screen the root, so
     * Back from it closes the activity. The four animations are enter, exit, and the pop-enter and
     * pop-exit used when Back reverses a transaction.
     */
    private void loadClassesFragmemnt()
    {
        DLClassesFragment fragment = DLClassesFragment.createInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        transaction.replace(R.id.fragment_container, fragment, TAG_CLASSES_FRAGMENT);
        transaction.commit();

        // commit runs asynchronously, so the title is set here instead of waiting for the back
        // stack listener. For the root nothing is pushed, so the listener would not fire anyway.
        setTitle("SELECT CLASS");
    }

    private void loadSubjectsFragment(JDLClass cls)
    {
        DLSubjectsFragment fragment = DLSubjectsFragment.createInstance(cls);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        transaction.replace(R.id.fragment_container, fragment, TAG_SUBJECTS_FRAGMENT);
        // Added to the back stack so Back returns to the classes screen, and the depth of 1 gives
        // the matching title.
        transaction.addToBackStack(null);
        transaction.commit();

        setTitle("SELECT SUBJECT");
    }

    private void loadChaptersFragment(JDLSubject subject)
    {
        DLChaptersFragment fragment = DLChaptersFragment.createInstance(subject);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_right);
        transaction.replace(R.id.fragment_container, fragment, TAG_CHAPTERS_FRAGMENT);
        // Pushed as the second entry, so the depth becomes 2 and Back returns to the subjects
        // screen.
        transaction.addToBackStack(null);
        transaction.commit();

        setTitle("WORKSHEETS");
    }

    @Override
    public int getStudentId()
    {
        return stud_id;
    }

    @Override
    public void onClassSelected(JDLClass cls)
    {
        loadSubjectsFragment(cls);
    }

    @Override
    public void onSubjectSelected(JDLSubject subject)
    {
        // Stored before the check because the check may finish later, from a dialog or from
        // onRequestPermissionsResult, and loadChaptersFragment then reads this field.
        mSelectedSubject = subject;

        checkWritePermission();
    }

    @Override
    public void onChapterSelected(JDLChapter chapter)
    {

    }

    @Override
    public void onClickNewWorksheet()
    {
        // Opens a separate activity for a new worksheet. This one stays beneath it, so returning
        // lands on the same screen.
        Intent intent = new Intent(this, WorksheetsActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("action_type", WorksheetsActivity.ACTION_TYPE_WORKSHEETS);
        startActivity(intent);
    }

    /*************************************************************
     * Permissions Handling
     *************************************************************/
    // Check if WRITE_EXTERNAL_STORAGE required permission is already granted
    // If not, prompt user for permission
    final void checkWritePermission()
    {
        // If already granted, the chapters screen opens at once. Otherwise the user is asked, with
        // an explanatory dialog first when the system says a rationale is due, and the answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            writePermissionGranted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setMessage("\nIt requires this permission to save the worksheet to your local storage.\n")
                        .setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancel makes no request, so the user stays on the subjects
                                // screen.
                                writePermissionGranted = false;
                            }
                        })
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // DLWorksheetsActivity.this is needed because plain this here is
                                // the click listener.
                                ActivityCompat.requestPermissions(DLWorksheetsActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        }).create().show();
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
        else
        {
            writePermissionGranted = true;
            loadChaptersFragment(mSelectedSubject);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // Cleared first so the flag reflects only this answer.
        writePermissionGranted = false;
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    writePermissionGranted = true;
                    // This re-enters the check instead of loading directly. The check now finds
                    // the permission granted and opens the chapters screen with mSelectedSubject,
                    // so there is a single path to it.
                    checkWritePermission();
                }
                else
                {
                    // Permission denied, explain why it is needed and offer to retry.
                    new AlertDialog.Builder(this)
                            .setTitle("Permission Required")
                            .setMessage("\nIt requires this permission to save the worksheet to your local storage.\n")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Retry restarts the whole check, which may show the rationale
                                    // dialog again or request the permission directly.
                                    checkWritePermission();
                                }
                            })
                            .setNegativeButton("Not Now!", new DialogInterface.OnClickListener()
                            {
                                // Not Now! only closes the dialog, leaving the subjects screen
                                // shown with no chapters opened.
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
                break;
            default:
                break;
        }
    }
}
