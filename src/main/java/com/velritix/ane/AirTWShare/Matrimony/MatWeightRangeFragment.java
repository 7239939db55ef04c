/*
 * Lets the user choose a weight preference, either "Any" or a from–to range in kilograms, and
 * writes the choice into a text view of the host activity. Checking "Any" hides the two spinners,
 * and picking a "from" weight rebuilds the "to" list so that it starts at that weight. Ok writes a
 * bold label plus the choice, Cancel writes nothing, and both close through the host activity's
 * back handling.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MatWeightRangeFragment extends DialogFragment {

	CheckBox cbAny;
	ViewGroup rangeControlsLayout;
	Spinner spinnerFrom, spinnerTo;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mat_weight_range, container, false);
		
		cbAny = (CheckBox) v.findViewById(R.id.cbAny);
		rangeControlsLayout = (ViewGroup) v.findViewById(R.id.layout_range_controls);
		
		cbAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				rangeControlsLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		// setChecked fires the listener only when the state changes, so visibility is also set
		// directly in case the layout already starts checked.
		cbAny.setChecked(true);
		rangeControlsLayout.setVisibility(View.GONE);
		
		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		Button btnOk= (Button) v.findViewById(R.id.btnOk);
		
		btnCancel.setOnClickListener(cancelListener);
		btnOk.setOnClickListener(okListener);
		
		spinnerFrom = (Spinner) v.findViewById(R.id.spinnerFrom);
		spinnerTo = (Spinner) v.findViewById(R.id.spinnerTo);
		
		// Both lists run inclusively, so the "from" list has 116 entries and position p stands for
		// 35 + p kg.
		int defaultMinimumWeight = 35, defaultMaximumWeight = 150;//Kg
		
		ArrayAdapter<String> adapterFrom = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, getWeightList(defaultMinimumWeight, defaultMaximumWeight));
		adapterFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFrom.setAdapter(adapterFrom);
		spinnerFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The "to" list starts at the chosen weight, e.g. position 10 gives 45 Kg to 150
				// Kg, so the upper bound is never below the lower one; the new adapter also moves
				// "to" back to its first entry.
				ArrayAdapter<String> adapterTo = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, getWeightList(position + defaultMinimumWeight, defaultMaximumWeight));
				adapterTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerTo.setAdapter(adapterTo);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// Drops the window title bar before the dialog's content is set up.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	/**
	 * Closes by calling the host activity's onBackPressed rather than dismissing this dialog
	 * directly.
	 */
	final void finishMe() {
		getActivity().onBackPressed();
	}
	
	View.OnClickListener cancelListener =  new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finishMe();
		}
	};
	
	View.OnClickListener okListener =  new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The target view belongs to the host activity's layout, not to this dialog. "Any" is
			// appended straight after the label, while a range adds a leading space, e.g. " 45 Kg
			// - 60 Kg".
			TextView tv = (TextView) getActivity().findViewById(R.id.textWeightRange);
			String title = getResources().getString(R.string.label_weight);
			String text = title;
			if (cbAny.isChecked())
				text += "Any";
			else
				text += String.format(Locale.getDefault(), " %s - %s", spinnerFrom.getSelectedItem().toString(), spinnerTo.getSelectedItem().toString());
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			// bold the label part only
			ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(ssb);
			finishMe();
		}
	};
	
	/**
	 * Returns one "N Kg" string per whole number from min to max inclusive; when min exceeds max
	 * the list is empty.
	 */
	List<String> getWeightList(int min, int max) {
		List<String> weights = new ArrayList<String>();
		for (int i = min; i <= max; i++) {
			weights.add(String.valueOf(i) + " Kg");
		}
		return weights;
	}
}
