/*
 * Hosts one container in which a list of family members is shown, and stacks detail and add/edit
 * screens over that list on the fragment back stack. The "matid" id and the "show_next" flag come
 * from the launching intent on first creation and from the saved bundle after that. Fragments read
 * them back through getMatId and getShowNext. The list fragment is found again by its tag, so that
 * the add, update and delete callbacks can refresh it. Next passes matid on to the relatives
 * screen.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velritix.ane.AirTWShare.Models.JFamilyMember;
import com.velritix.ane.AirTWShare.R;

public class MatManageFamilyMembersActivity extends Activity  {
    /**
     * Tag given to the list fragment in onCreate and used by every onMember callback to find it
     * again, so both places must use this same constant.
     */
    private static final String MEMBERS_LIST_FRAGMENT = "members_list_fragment";
    public static final String KEY_ISEDITING = "is_family_member_editing";
    public static final String KEY_ARGUMENT_MEMBER = "member";

    String matid;
    boolean showNext = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_manage_family_members);

        // The list is added only on first creation, because after recreation the framework
        // restores the fragment it already had and a second add would stack a duplicate list.
        if (savedInstanceState == null) {
            matid = getIntent().getStringExtra("matid");
            showNext = getIntent().getBooleanExtra("show_next", false);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.container, new MatManageFamilyMembersFragment(), MEMBERS_LIST_FRAGMENT);
            transaction.commit();
        }
        else
        {
            matid = savedInstanceState.getString("matid");
            showNext = savedInstanceState.getBoolean("show_next");
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // With no add, edit or detail screen stacked, back leaves the activity with a canceled
        // result. Otherwise the top screen is popped and the list title is set again, since the
        // list stays resumed under added fragments and its onResume does not run to set the title.
        if (fm.getBackStackEntryCount() == 0) {

            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        }
        else
        {
            fm.popBackStack();
            setTitle(R.string.title_activity_mat_family_members);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys that onCreate and onRestoreInstanceState read back.
        outState.putString("matid", matid);
        outState.putBoolean("show_next", showNext);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        matid = savedInstanceState.getString("matid");
        showNext = savedInstanceState.getBoolean("show_next");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Uses add, not replace, so the list and its loaded rows stay alive under the form. The
     * back-stack entry lets back or onBackPressed pop it; the form is created with no member and
     * editing off.
     */
    public void onClickAddFamilyMember(View v) {
        FragmentManager fm = getFragmentManager();
        MatAddFamilyMembersFragment fragment = MatAddFamilyMembersFragment.createInstance(null, false);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickEditFamilyMember(JFamilyMember member) {
        FragmentManager fm = getFragmentManager();
        // Same push as for adding, but the chosen member and the editing flag true are handed to
        // the form.
        MatAddFamilyMembersFragment fragment = MatAddFamilyMembersFragment.createInstance(member, true);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onClickFamilyMember(JFamilyMember member) {
        FragmentManager fm = getFragmentManager();
        MatFamilyMemberDetailFragment fragment = MatFamilyMemberDetailFragment.createInstance(member);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Forwards this screen's matid and sets show_next to true, whatever this screen itself was
     * launched with.
     */
    public void onClickBtnNext(View v) {
        Intent i = new Intent(this, MatManageRelativesActivity.class);
        i.putExtra("matid", getMatId());
        i.putExtra("show_next", true);
        startActivity(i);
    }

    public String getMatId() {
        return matid;
    }

    public boolean getShowNext()
    {
        return showNext;
    }

    public void onMemberAdded(JFamilyMember member) {
        // The new member is appended to the list in place and the add form is not popped here,
        // unlike the update and delete paths.
        MatManageFamilyMembersFragment fragment = (MatManageFamilyMembersFragment)getFragmentManager().findFragmentByTag(MEMBERS_LIST_FRAGMENT);
        fragment.onMemberAdded(member);
    }

    // an edited member is shown by reloading the list (the list only appends new members)
    public void onMemberUpdated(JFamilyMember member) {
        // Pops the edit form before the list is reloaded; if nothing is stacked, this call
        // finishes the activity instead.
        onBackPressed();
        MatManageFamilyMembersFragment fragment = (MatManageFamilyMembersFragment)getFragmentManager().findFragmentByTag(MEMBERS_LIST_FRAGMENT);
        fragment.fetchMatFamilyMembers();
    }

    public void onMemberDeleted(JFamilyMember member) {
        // The detail screen is popped and the whole list is fetched again, since the adapter has
        // no way to remove a single row.
        onBackPressed();
        MatManageFamilyMembersFragment fragment = (MatManageFamilyMembersFragment)getFragmentManager().findFragmentByTag(MEMBERS_LIST_FRAGMENT);
        fragment.fetchMatFamilyMembers();
    }
}
