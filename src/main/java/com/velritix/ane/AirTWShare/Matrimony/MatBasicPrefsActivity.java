package com.velritix.ane.AirTWShare.Matrimony;

import android.text.TextUtils;
import android.view.View;
import android.widget.Spinner;

import com.velritix.ane.AirTWShare.Models.JCommonData;
import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the basic partner preferences of a matrimony profile (extras "prefs" and "matid"): age
 * and height ranges, body type, language, complexion and marital status (the last two in their
 * range fragments). Saving posts all the preferences and hands the new ones back as "newprefs".
 */
public class MatBasicPrefsActivity extends MatPrefsBaseActivity {
	public MatBasicPrefsActivity() {
		super(R.layout.activity_mat_basic_prefs, R.id.basic_prefs_container, "tag_save_basic_prefs");
	}

	Spinner spinnerAgeFrom, spinnerAgeTo, spinnerHeightFrom, spinnerHeightTo, spinnerBodyType, spinnerLanguage;

	@Override
	final void initViews(boolean firstTime) {
		spinnerAgeFrom = (Spinner)findViewById(R.id.spinner_age_from);
		spinnerAgeTo = (Spinner)findViewById(R.id.spinner_age_to);
		spinnerHeightFrom = (Spinner)findViewById(R.id.spinner_height_from);
		spinnerHeightTo = (Spinner)findViewById(R.id.spinner_height_to);
		spinnerBodyType = (Spinner)findViewById(R.id.spinner_body_type);
		spinnerLanguage = (Spinner)findViewById(R.id.spinner_language);

		String[] age = splitRange(prefs.age);
		setSpinnerItems(spinnerAgeFrom, getAgeList(), age[0]);
		setSpinnerItems(spinnerAgeTo, getAgeList(), age[1]);
		String[] height = splitRange(prefs.height);
		setSpinnerItems(spinnerHeightFrom, getHeightList(), height[0]);
		setSpinnerItems(spinnerHeightTo, getHeightList(), height[1]);

		List<String> bodyTypes = new ArrayList<String>();
		bodyTypes.add("Any");
		for(String b : getResources().getStringArray(R.array.body_type_array)) bodyTypes.add(b);
		setSpinnerItems(spinnerBodyType, bodyTypes, prefs.body_type);

		List<String> languages = new ArrayList<String>();
		languages.add("Any");
		for(JCommonData lang : getLanguageData().languages) languages.add(lang.name);
		setSpinnerItems(spinnerLanguage, languages, prefs.language);

		formatTitle(R.id.textComplexion, R.string.label_complexion, prefs.complexion);
		formatTitle(R.id.textMaritalStatus, R.string.label_marital_status, prefs.marital_status);
		findViewById(R.id.textComplexion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRangeFragment(new MatComplexionRangeFragment());
			}
		});
		findViewById(R.id.textMaritalStatus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRangeFragment(new MatMaritalRangeFragment());
			}
		});
	}

	static List<String> getAgeList() {
		List<String> ages = new ArrayList<String>();
		ages.add("Any");
		for(int i = 18; i <= 70; i++) ages.add(String.valueOf(i));
		return ages;
	}

	static List<String> getHeightList() {
		List<String> heights = new ArrayList<String>();
		heights.add("Any");
		for(int inches = 4 * 12; inches <= 7 * 12; inches++) heights.add((inches / 12) + "ft " + (inches % 12) + "in");
		return heights;
	}

	/** The rows show the preference until a range fragment replaces it with a new choice. */
	@Override
	final void applyChanges(JPartnerPrefs p) {
		p.age = rangeOf(getSpinnerValue(spinnerAgeFrom), getSpinnerValue(spinnerAgeTo));
		p.height = rangeOf(getSpinnerValue(spinnerHeightFrom), getSpinnerValue(spinnerHeightTo));
		p.body_type = getSpinnerValue(spinnerBodyType);
		p.language = getSpinnerValue(spinnerLanguage);
		p.complexion = getRangeValue(R.id.textComplexion, R.string.label_complexion);
		p.marital_status = getRangeValue(R.id.textMaritalStatus, R.string.label_marital_status);
	}

	/** "from - to", or "Any" when either end is "Any". */
	static String rangeOf(String from, String to) {
		if(TextUtils.equals(from, "Any") || TextUtils.equals(to, "Any")) return "Any";
		return from + " - " + to;
	}

	/** The ends of a "from - to" value; both "Any" for any other value. */
	static String[] splitRange(String range) {
		String[] ends = {"Any", "Any"};
		if(range != null) {
			String[] parts = range.split(" - ");
			if(parts.length == 2) {
				ends[0] = parts[0].trim();
				ends[1] = parts[1].trim();
			}
		}
		return ends;
	}
}
