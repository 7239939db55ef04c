/*
 * Takes the matches JSON from the intent extra "matches" and gives it to MatMatchesFragment, which
 * is added to matches_container under the tag "matches_list". The activity does no parsing itself.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.velritix.ane.AirTWShare.R;

public class MatMatchesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String json = getIntent().getStringExtra("matches");
		
		setContentView(R.layout.activity_mat_matches);

		addFragment(json);
	}

	final void addFragment(String json) {
		MatMatchesFragment fragment = MatMatchesFragment.createInstance(json);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.matches_container, fragment, "matches_list");
		transaction.commit();
	}
}
