/*
 * Hosts the forum question list and swaps it, in the same container, with a form for posting a
 * question. Neither swap uses the back stack, so a flag alone decides whether Back returns to the
 * list or leaves the activity.
 */
package com.velritix.ane.AirTWShare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class ViewForumActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener
{

	/**
	 * True while the list is in the container; onClickPostQuestion sets it false and onBackPressed
	 * sets it true again.
	 */
	boolean showingQuestions = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_forum);

		// On a fresh start the list is shown; after recreation the flag is false only if the
		// restored fragment manager still holds the form.
		showingQuestions = savedInstanceState == null || getFragmentManager().findFragmentByTag("POST_QUESTION") == null;
		if (savedInstanceState == null) {
			// Added only on a fresh start, because after recreation the fragment manager restores
			// whichever fragment was showing.
			getFragmentManager().beginTransaction().replace(R.id.questions_list, new ViewForumFragment(), "QUESTIONS_LIST").commit();
		}

		getFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	public void onBackPressed()
	{
		if (showingQuestions) {
			super.onBackPressed();
			// Reports a cancelled result to the caller before finishing.
			setResult(RESULT_CANCELED);
			finish();
		}
		else {
			// The form was never put on the back stack, so a new list fragment has to replace it
			// by hand.
			FragmentManager mgr = getFragmentManager();
			ListFragment questionsFragment = new ViewForumFragment();

			FragmentTransaction ft = mgr.beginTransaction();
			ft.replace(R.id.questions_list, questionsFragment, "QUESTIONS_LIST");
			ft.commit();

			showingQuestions = true;
		}

	}

	@Override
	public void onBackStackChanged()
	{

	}

	public void onClickPostQuestion(View v)
	{
		FragmentManager fm = getFragmentManager();

		Fragment postQuestionFragment = new PostQuestionFragment();

		FragmentTransaction ft = fm.beginTransaction();
		// Replaces the list in the shared container, tagged so onCreate can detect the form after
		// recreation.
		ft.replace(R.id.questions_list, postQuestionFragment, "POST_QUESTION");
		ft.commit();

		showingQuestions = false;
	}
}
