package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for choosing education levels. Each choice is reported to the host through
 * MatSearchDataListener and shown in the host's textEducation view.
 */
public class MatEducationRangeFragment extends DialogFragment {

	CheckBox cbAny;
	ListView mListView;
	ArrayAdapter<String> mAdapter;
	MatSearchDataListener mListener;	
	List<String> names;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Fails at attach time, so a host without the listener is caught before any click.
		try {
			mListener = (MatSearchDataListener)activity;
		} catch (ClassCastException e) {
	    	String str = activity.toString() + " must implement MatSearchDataListener!";
			Extension.log(str);
			throw new ClassCastException(str);
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_mat_education_range, container, false);
	
		cbAny = (CheckBox)v.findViewById(R.id.cbAny);
		mListView = (ListView)v.findViewById(R.id.listView1);
		
		cbAny.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Checking Any clears every list choice, so hidden rows never count as selected.
				if (isChecked) {
					mListView.clearChoices();
					mListView.setVisibility(View.GONE);
				} else {
					mListView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The dialog opens on "Any"; the host's selection changes only on OK, so Cancel keeps it.
		cbAny.setChecked(true);
		mListView.setVisibility(View.GONE);
		
		Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
		Button btnOk = (Button)v.findViewById(R.id.btnOk);
		
		btnCancel.setOnClickListener(cancelListener);
		btnOk.setOnClickListener(okListener);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		String[] educations = getResources().getStringArray(
				R.array.education_array);
		mAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_checked,
				android.R.id.text1, 
				educations);
		mListView.setAdapter(mAdapter);	
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		return dialog;
	}
	
	OnClickListener cancelListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finishMe();
		}
	};
	
	OnClickListener okListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Get reference to TextView
			TextView tv = (TextView)getActivity().findViewById(R.id.textEducation);
			
			// Bold the Header
			String title = getResources().getString(R.string.label_education);
			String range = title;
			
			// The host's selection is reset before reporting, so it receives the full set rather
			// than additions.
			mListener.initEducation();
		
			if (cbAny.isChecked()) {
				range += "Any";
				mListener.onEducationSelected("Any");
			} else {
				// See how many were checked from the ListView
				int count = fetchSelections();
				// Checked items A and B give the label followed by "A,B", and each one is reported
				// to the host separately.
				if (count > 0) {
					boolean addcomma = false;
					for (int i = 0; i < names.size(); i++) {
						if (addcomma) range += ",";
						range += names.get(i);	
						mListener.onEducationSelected(names.get(i));
						addcomma = true;
					}
				} else {
					// Nothing was checked. Consider this "Any"
					range += "Any";
					mListener.onEducationSelected("Any");
				}
			}
			
			SpannableStringBuilder str = new SpannableStringBuilder(range);
			// Only the label prefix, title.length() characters long, is bold.
			str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(str);
			
			// Now dismiss
			finishMe();
		}
	};
	
	final int fetchSelections() {
		// The checked-position array can hold false entries for unchecked rows, so each value is
		// tested.
		int selcount = mListView.getCheckedItemCount();
		if (selcount > 0) {
			SparseBooleanArray positions = mListView.getCheckedItemPositions();
			
			if (positions != null) {
				names = new ArrayList<String>();
				for (int i = 0; i < positions.size(); i++) {
					if (positions.valueAt(i) == true) {
						names.add(mAdapter.getItem(positions.keyAt(i)));	
					}	
				}
			}	
		}
		
		return selcount;
	}
	
	final void finishMe() {
		// Closes through the host's back handling.
		getActivity().onBackPressed();
	}
}
