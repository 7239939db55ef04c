package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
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

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dialog for picking an annual income range. Indian Rupee incomes are in Lakhs per annum, other
 * currencies in Thousands per annum (as on the signup form). OK writes the range into the host
 * activity's textIncomeRange view and reports the currency code to the host.
 */
public class MatIncomeRangeFragment extends DialogFragment {

	MatSearchDataListener mListener;

	CheckBox cbAny;
	ViewGroup rangeControlsLayout;
	Spinner spinnerCurrency, spinnerFrom, spinnerTo;
	TextView labelIncomeDesc;

	private String mCurrencyCode = "INR";
	private String mUnit = "Lakhs";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (MatSearchDataListener) activity;
		} catch (ClassCastException e) {
			final String str = activity.toString() + " must implement MatSearchDataListener!";
			Extension.log(str);
			throw new ClassCastException(str);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mat_income_range, container, false);

		cbAny = (CheckBox) v.findViewById(R.id.cbAny);
		rangeControlsLayout = (ViewGroup) v.findViewById(R.id.layout_range_controls);
		cbAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rangeControlsLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		cbAny.setChecked(true);
		rangeControlsLayout.setVisibility(View.GONE);

		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		Button btnOk = (Button) v.findViewById(R.id.btnOk);
		btnCancel.setOnClickListener(cancelListener);
		btnOk.setOnClickListener(okListener);

		labelIncomeDesc = (TextView) v.findViewById(R.id.label_income_desc);
		spinnerCurrency = (Spinner) v.findViewById(R.id.spinner_currency);
		spinnerFrom = (Spinner) v.findViewById(R.id.spinnerFrom);
		spinnerTo = (Spinner) v.findViewById(R.id.spinnerTo);

		ArrayAdapter<CharSequence> currencyAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.currency_array, android.R.layout.simple_spinner_item);
		currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCurrency.setAdapter(currencyAdapter);
		spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					// Indian Rupee
					mCurrencyCode = "INR";
					mUnit = "Lakhs";
					labelIncomeDesc.setText("(in Lakhs per annum)");
				} else {
					// the currency code is the last three characters
					String str = spinnerCurrency.getSelectedItem().toString();
					mCurrencyCode = str.substring(str.length() - 3);
					mUnit = "Thousands";
					labelIncomeDesc.setText("(in Thousands per annum)");
				}
				setFromList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The "To" list starts at the chosen "From" income, so the range cannot be inverted.
				ArrayAdapter<String> adapterTo = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, getIncomeList(position));
				adapterTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerTo.setAdapter(adapterTo);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setFromList();

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	final void setFromList() {
		ArrayAdapter<String> adapterFrom = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, getIncomeList(0));
		adapterFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFrom.setAdapter(adapterFrom);
	}

	/**
	 * Income steps from the given index on: 1..100 Lakhs for INR, 10..1000 Thousands (steps of
	 * 10) otherwise.
	 */
	List<String> getIncomeList(int startIndex) {
		List<String> list = new ArrayList<String>();
		int step = "Lakhs".equals(mUnit) ? 1 : 10;
		for (int i = startIndex; i < 100; i++) {
			list.add(String.valueOf((i + 1) * step) + " " + mUnit);
		}
		return list;
	}

	final void finishMe() {
		getActivity().onBackPressed();
	}

	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finishMe();
		}
	};

	View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView tv = (TextView) getActivity().findViewById(R.id.textIncomeRange);
			String title = getResources().getString(R.string.label_annual_income);
			String text = title;
			if (cbAny.isChecked()) {
				text += "Any";
				mListener.onCurrencySelected("Any");
			} else {
				text += String.format(Locale.getDefault(), " %s - %s", spinnerFrom.getSelectedItem().toString(), spinnerTo.getSelectedItem().toString());
				mListener.onCurrencySelected(mCurrencyCode);
			}
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			// bold the label part only
			ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(ssb);
			finishMe();
		}
	};
}
