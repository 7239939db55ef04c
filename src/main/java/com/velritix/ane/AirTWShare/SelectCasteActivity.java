package com.velritix.ane.AirTWShare;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.view.View;
import android.widget.ListView;

import com.velritix.ane.AirTWShare.Models.JCommonData;
import com.velritix.ane.AirTWShare.Models.JLanguageData;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the community (mother tongue) to search members in, from the languages list of the raw
 * resources, with "All" (id 0) first. Returns key_search_lang_id and key_search_language_name.
 */
public class SelectCasteActivity extends ListActivity {

	List<JCommonData> mLanguages = new ArrayList<JCommonData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Select Mother Tongue");

		mLanguages.add(new JCommonData(0, "All"));
		mLanguages.addAll(loadLanguages().languages);

		List<String> names = new ArrayList<String>();
		for (JCommonData cd : mLanguages) names.add(cd.name);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	final JLanguageData loadLanguages() {
		String json = "";
		InputStream is = null;
		try {
			is = getResources().openRawResource(R.raw.languages);
			json = Utils.loadTextFile(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
		}
		return JLanguageData.parseJson(json);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		JCommonData cd = mLanguages.get(position);
		Intent data = new Intent();
		data.putExtra("key_search_lang_id", String.valueOf(cd.id));
		data.putExtra("key_search_language_name", cd.name);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
