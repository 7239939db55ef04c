/*
 * Lets the user manage the relatives of one profile, identified by matid, by stacking fragments in
 * R.id.container. The relatives list sits at the bottom; add, edit and detail fragments are pushed
 * over it onto the back stack. The matid and show_next values come from the launching intent,
 * survive recreation through the saved state, and are read by the fragments through getMatId and
 * getShowNext. Button handlers forward to the add fragment, and a contact chosen in
 * ContactsListActivity comes back through onActivityResult to fill that form. Back pops the top
 * fragment, or closes the activity once only the list is left.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velritix.ane.AirTWShare.ContactsListActivity;
import com.velritix.ane.AirTWShare.Models.JMatRelative;
import com.velritix.ane.AirTWShare.R;

public class MatManageRelativesActivity extends Activity {

	/**
	 * These tags are used later with findFragmentByTag to find the fragments. Add and edit share
	 * ADD_RELATIVE_FRAGMENT, so the save and contact callbacks reach whichever form is showing.
	 */
	private static final String RELATIVES_LIST_FRAGMENT = "relatives_list_fragment";
	private static final String ADD_RELATIVE_FRAGMENT = "add_relative_fragment";
	private static final String RELATIVE_DETAIL_FRAGMENT = "relative_detail_fragment";
	
	public static final String KEY_ARGUMENT_RELATIVE = "key_argument_relative";
	public static final String KEY_ISEDITING = "key_is_editing_relative";
	/**
	 * This code is matched in onActivityResult to recognise the result of the contact picker.
	 */
	private static final int REQUEST_CONTACT = 34;
	
	String matid;
	boolean showNext = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_manage_relatives);
		
		// The list fragment is added only on first creation. After recreation the FragmentManager
		// restores it, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			matid = getIntent().getStringExtra("matid");
			showNext = getIntent().getBooleanExtra("show_next", false);
			
			getFragmentManager()
					.beginTransaction()
					.add(R.id.container, new MatManageRelativesFragment(),
							RELATIVES_LIST_FRAGMENT).commit();
		} else {
			matid = savedInstanceState.getString("matid");
			showNext = savedInstanceState.getBoolean("show_next");
		}
	}

	@Override
	public void onBackPressed() {
		FragmentManager mgr = getFragmentManager();
		// An empty back stack means only the list is showing, so back leaves the activity with
		// RESULT_CANCELED. Otherwise the top add or detail fragment is popped and the list's title
		// is set again.
		if (mgr.getBackStackEntryCount() == 0) {
			super.onBackPressed();
			setResult(RESULT_CANCELED);
			finish();
		} else {
			mgr.popBackStack();
			setTitle(R.string.title_activity_mat_relatives);
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Both values are written before super, so onCreate or onRestoreInstanceState can read
    	// them back under the same keys.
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
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Only a successful contact pick is handled. Its name and number are passed on only if the
    	// add or edit form is still present.
    	if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
    		String name = data.getStringExtra("contact_name");
    		String number = data.getStringExtra("contact_number");
    		
    		MatAddRelativeFragment fragment = (MatAddRelativeFragment)getFragmentManager().findFragmentByTag(ADD_RELATIVE_FRAGMENT);
    		if (fragment != null) {
    			fragment.populateData(name, number);
    		}
    	}

    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * Opens the contact list in single-selection mode; the choice returns under REQUEST_CONTACT.
	 */
	public void onClickBtnContacts(View v) {
		Intent i = new Intent(this, ContactsListActivity.class);
		i.putExtra("select_single_contact", true);
		i.putExtra("return_to_android", true);
		startActivityForResult(i, REQUEST_CONTACT);
	}
	
	/**
	 * Submitting is left to the add or edit form; if no form is shown, nothing happens.
	 */
	public void onClickBtnSave(View v) {
		MatAddRelativeFragment fragment = (MatAddRelativeFragment)getFragmentManager().findFragmentByTag(ADD_RELATIVE_FRAGMENT);
		if (fragment != null) {
			fragment.submitForm();
		}
	}
	
	/**
	 * Pushes an empty form (no relative, not editing) with add rather than replace. The list
	 * fragment stays underneath and shows again on back.
	 */
	public void onClickAddRelative(View v) {
		FragmentManager fm = getFragmentManager();
		
		MatAddRelativeFragment fragment = MatAddRelativeFragment.createInstance(null, false);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.container, fragment, ADD_RELATIVE_FRAGMENT);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * Moves on to picture management with the same matid and forces show_next to true, so that
	 * screen also offers Next.
	 */
	public void onClickBtnNext(View v) {
		Intent i = new Intent(this, MatManagePicsActivity.class);
		i.putExtra("matid", getMatId());
		i.putExtra("show_next", true);
		startActivity(i);
	}
	
	public String getMatId() {
		return matid;
	}
	
	public boolean getShowNext() {
		return showNext;
	}
	
	/**
	 * Reloads the whole list from the server instead of inserting the relative that was passed in.
	 */
	public void onRelativeAdded(JMatRelative relative) {
		MatManageRelativesFragment fragment = (MatManageRelativesFragment)getFragmentManager().findFragmentByTag(RELATIVES_LIST_FRAGMENT);
		fragment.fetchMatRelatives();
	}
	
	public void onClickRelative(JMatRelative relative) {
		FragmentManager fm = getFragmentManager();
		
		MatRelativeDetailFragment fragment = MatRelativeDetailFragment.createInstance(relative);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.container, fragment, RELATIVE_DETAIL_FRAGMENT);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	public void onClickEditRelative(JMatRelative relative) {
		FragmentManager fm = getFragmentManager();
		
		// Passing true with an existing relative opens the same form in edit mode under the shared
		// tag.
		MatAddRelativeFragment fragment = MatAddRelativeFragment.createInstance(relative, true);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.container, fragment, ADD_RELATIVE_FRAGMENT);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * First leaves the detail screen through the back path, then reloads the list from the server.
	 */
	public void onRelativeDeleted(JMatRelative relative) {
		onBackPressed();
		MatManageRelativesFragment fragment = (MatManageRelativesFragment)getFragmentManager().findFragmentByTag(RELATIVES_LIST_FRAGMENT);
		fragment.fetchMatRelatives();
	}
}
