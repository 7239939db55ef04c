package com.velritix.ane.AirTWShare.Matrimony;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the religious partner preferences of a matrimony profile (extras "prefs" and "matid"):
 * religion (in MatReligionRangeFragment), community, sub-caste, star, gothram and kuja dosham.
 * Saving posts all the preferences and hands the new ones back as "newprefs".
 */
public class MatReligiousPrefsActivity extends MatPrefsBaseActivity {
	public MatReligiousPrefsActivity() {
		super(R.layout.activity_mat_religious_prefs, R.id.religious_prefs_container, "tag_save_religious_prefs");
	}

	EditText editCommunity, editSubCaste, editStar, editGothram;
	Spinner spinnerKujaDosham;

	@Override
	final void initViews(boolean firstTime) {
		editCommunity = (EditText)findViewById(R.id.edit_community);
		editSubCaste = (EditText)findViewById(R.id.edit_sub_caste);
		editStar = (EditText)findViewById(R.id.edit_star);
		editGothram = (EditText)findViewById(R.id.edit_gothram);
		spinnerKujaDosham = (Spinner)findViewById(R.id.spinner_kuja_dosham);

		if(firstTime) {
			editCommunity.setText(anyToEmpty(prefs.community));
			editSubCaste.setText(anyToEmpty(prefs.sub_caste));
			editStar.setText(anyToEmpty(prefs.star));
			editGothram.setText(anyToEmpty(prefs.gotram));
		}
		List<String> dosham = new ArrayList<String>();
		dosham.add("Any");
		dosham.add("Yes");
		dosham.add("No");
		setSpinnerItems(spinnerKujaDosham, dosham, prefs.kuja_dosham);

		formatTitle(R.id.textReligion, R.string.label_religion, prefs.religion);
		findViewById(R.id.textReligion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRangeFragment(new MatReligionRangeFragment());
			}
		});
	}

	static String anyToEmpty(String value) {
		return TextUtils.equals(value, "Any") ? "" : value;
	}

	static String emptyToAny(EditText edit) {
		String value = edit.getText().toString().trim();
		return TextUtils.isEmpty(value) ? "Any" : value;
	}

	@Override
	final void applyChanges(JPartnerPrefs p) {
		p.religion = getRangeValue(R.id.textReligion, R.string.label_religion);
		p.religion_id = getReligionData().getReligionId(p.religion);
		p.community = emptyToAny(editCommunity);
		p.sub_caste = emptyToAny(editSubCaste);
		p.star = emptyToAny(editStar);
		p.gotram = emptyToAny(editGothram);
		p.kuja_dosham = getSpinnerValue(spinnerKujaDosham);
	}
}
