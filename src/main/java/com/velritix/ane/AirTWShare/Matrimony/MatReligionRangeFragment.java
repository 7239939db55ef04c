/*
 * A title-less dialog-style picker that lists "Any" followed by the religion names from the host
 * listener's JReligionData. It writes the chosen name, under a bold label, into the activity's
 * textReligion view. The list view is found in onCreateView and filled in onActivityCreated, once
 * the listener has been attached. Choosing an item or pressing Cancel closes the picker by calling
 * the activity's onBackPressed.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JCommonData;
import com.velritix.ane.AirTWShare.Models.JReligionData;
import com.velritix.ane.AirTWShare.R;

import java.util.ArrayList;
import java.util.List;

public class MatReligionRangeFragment extends DialogFragment {
	/**
	 * Host activity, cast in onAttach; onActivityCreated reads the religion data from it.
	 */
	MatSearchDataListener mListener;
	/**
	 * Set in onActivityCreated; getReligionList iterates its religions list, so the host must
	 * return non-null data.
	 */
	JReligionData rd;
	ListView mListView;
	ArrayAdapter<String> mAdapter;

	public MatReligionRangeFragment() {
		// Empty constructor is required for DialogFragment
		// Make sure not to add arguments to the constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (MatSearchDataListener) activity;
		} catch(ClassCastException cce) {
			String str = activity.toString() + " must implement MatSearchDataListener!";
			Extension.log(str);
			throw new ClassCastException(str);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mat_religion_range, container, false);
		mListView = (ListView)v.findViewById(R.id.listView1);

		Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(cancelListener);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rd = mListener.getReligionData();
		// The adapter's items are the strings shown, so a click passes the displayed text, such as
		// "Any" at position 0.
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, getReligionList());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				religionSelected(mAdapter.getItem(position));
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Used when the fragment is shown as a dialog; removing the title bar leaves only the
		// inflated layout.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	// ============================================================
	// Private
	// ============================================================

	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finishMe();
		}
	};

	/**
	 * "Any" comes first, so each religion sits one position after its index in rd.religions.
	 */
	private List<String> getReligionList() {
		List<String> rels = new ArrayList<String>();
		rels.add("Any");
		for(JCommonData rel : rd.religions) {
			rels.add(rel.name);
		}
		return rels;
	}

	final void religionSelected(String religion) {
		// The view is looked up in the activity, so the host layout must contain textReligion.
		TextView tv = (TextView)getActivity().findViewById(R.id.textReligion);
		String title = getResources().getString(R.string.label_religion);
		// The label followed directly by the choice, for example the label plus "Any", with only
		// the label's range bold.
		String range = title; range += religion;
		SpannableStringBuilder str = new SpannableStringBuilder(range);
		str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(str);
		finishMe();
	}

	final void finishMe() {
		// Closes the picker through the host's back handling rather than by dismissing the dialog
		// directly.
		getActivity().onBackPressed();
	}
}
