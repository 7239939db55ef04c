/*
 * Shows a dialog with a multiple-choice list of country names read from a bundled JSON resource,
 * and on OK writes the chosen names, or "Any", into a label of the host activity. The target view
 * id and title string id come from the two-argument constructor and survive recreation through the
 * saved-instance bundle. onCreateView sets up the "Any" box and the buttons, onActivityCreated
 * loads the countries and fills the list, and the OK handler reads the checked rows through
 * fetchSelections. Both buttons close the dialog by sending a back press to the host.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JCountriesData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MatCountryRangeFragment extends DialogFragment {

    /**
     * Id of the TextView in the host activity's layout that receives the summary. It stays zero
     * when the no-argument constructor is used and there is no saved state.
     */
    private int viewId;
    /**
     * String resource id of the bold title prefix that is put in front of the summary.
     */
    private int labelId;
    MatSearchDataListener mListener;

    CheckBox cbAny;
    ListView mListView;
    ArrayAdapter<String> mAdapter;

    JCountriesData countries;
    /**
     * Filled by fetchSelections. It is rebuilt on each call that finds checked rows and left
     * unchanged otherwise.
     */
    List<String> names;

    public MatCountryRangeFragment() {
    }

    /**
     * The annotation silences lint's check on fragment constructors with arguments. The ids stored
     * here are written out in onSaveInstanceState so that an instance rebuilt by the system can
     * read them back.
     */
    @SuppressLint("ValidFragment")
    public MatCountryRangeFragment(int id, int labelid) {
        viewId = id;
        labelId = labelid;
    }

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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateView, or a recreated dialog would target
        // id zero.
        outState.putInt("viewId", viewId);
        outState.putInt("labelId", labelId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) { // recreated through the no-argument constructor
            viewId = savedInstanceState.getInt("viewId");
            labelId = savedInstanceState.getInt("labelId");
        }
        View v = inflater.inflate(R.layout.fragment_mat_country_range, container, false);
        cbAny = (CheckBox) v.findViewById(R.id.cbAny);
        mListView = (ListView) v.findViewById(R.id.listView1);
        cbAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Clearing the choices means that unticking "Any" later reopens an empty list,
                    // and an OK after that sees no checked rows.
                    mListView.clearChoices();
                    mListView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        });
        cbAny.setChecked(true);
        // Hidden explicitly, because setChecked does not call the listener when the box was
        // already checked.
        mListView.setVisibility(View.GONE);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mListView is set. The countries must be loaded before
        // getCountriesList reads them.
        loadCountries();
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // simple_list_item_checked rows display the check state that CHOICE_MODE_MULTIPLE keeps in
        // the ListView.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, android.R.id.text1, getCountriesList());
        mListView.setAdapter(mAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    ///// Utilities

    final void loadCountries() {
        InputStream is = null;
        // Stays empty when reading fails, and then no data object is created.
        String json = "";
        try {
            is = getResources().openRawResource(R.raw.countries);
            json = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether or not loading threw; a failure to close is
            // only printed.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(json)) {
            countries = new JCountriesData();
            countries.parseJson(json);
        }
    }

    private List<String> getCountriesList() {
        // The names are copied into a new list, so the adapter holds its own list rather than the
        // one returned by the data object.
        List<String> list = new ArrayList<String>();
        list.addAll(countries.getCountryNames());
        return list;
    }

    final int fetchSelections() {
        // The checked count is the result. The name list is rebuilt only when the count is above
        // zero.
        int selcount = mListView.getCheckedItemCount();
        if (selcount > 0) {
            SparseBooleanArray positions = mListView.getCheckedItemPositions();
            if (positions != null) {
                names = new ArrayList<String>();
                // The sparse array can keep rows that were checked and then unchecked, with the
                // value false, so each entry's value is tested. For example, the entries {2:true,
                // 5:false, 7:true} yield the adapter items at positions 2 and 7.
                for (int i = 0; i < positions.size(); i++) {
                    if (positions.valueAt(i)) {
                        names.add(mAdapter.getItem(positions.keyAt(i)));
                    }
                }
            }
        }
        return selcount;
    }

    ///// Handlers

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishMe();
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The target view and the title both come from the ids stored at construction or
            // restored from the bundle.
            TextView tv = (TextView) getActivity().findViewById(viewId);
            String title = getResources().getString(labelId);
            String range = title;
            if (cbAny.isChecked()) {
                range = range + "Any";
            } else {
                // A count of zero means the list was shown but nothing was ticked, which is
                // treated as "Any".
                int count = fetchSelections();
                if (count > 0) {
                    boolean addcomma = false;
                    // Joins the names with commas and no spaces: Chad and Peru give the title
                    // followed directly by "Chad,Peru".
                    for (int i = 0; i < names.size(); i++) {
                        if (addcomma) {
                            range = range + ",";
                        }
                        range = range + names.get(i);
                        addcomma = true;
                    }
                } else {
                    range = range + "Any";
                }
            }
            SpannableStringBuilder str = new SpannableStringBuilder(range);
            // Only the title prefix, from 0 to its length, is bold; the country names stay plain.
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);
            finishMe();
        }
    };

    final void finishMe() {
        // Closes through the host's back-press handling rather than calling dismiss().
        getActivity().onBackPressed();
    }

}
