/*
 * Loads an id/name country list from JSON and answers lookups over it by name, index or code.
 * parseJson fills this instance instead of returning a new one, so it must run before any lookup.
 * Calling it twice appends a second copy of the list. Every lookup is a linear scan that returns
 * the first match.
 */
package com.velritix.ane.AirTWShare.Models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCountriesData {
	
	public List<JCommonData> countries;
	
	
	public JCountriesData() {
		
		this.countries = new ArrayList<JCommonData>();
	}
	
	public void parseJson(String responseToParse) {
		
		try {
			
			JSONObject root = new JSONObject(responseToParse);
			
			JSONArray cast_array = root.getJSONArray("countries");
			
			for (int i = 0; i < cast_array.length(); i++) {
				
				JSONObject obj = cast_array.getJSONObject(i);
				
				int id = obj.getInt("id");
				String name = obj.getString("name");
				
				countries.add(new JCommonData(id, name));
			}
		}
		catch (JSONException je) {
			
			je.printStackTrace();
		}
		
		
		
	}
	
	/**
	 * Compares case-insensitively using the default locale and returns -1 when nothing matches.
	 * For example, "france" finds "France" at its list position.
	 */
	public final int getIndexForCountry(String country) {
		
		int index = -1;
		
		for (int i = 0; i < countries.size(); i++) {
			
			JCommonData c = countries.get(i);
			if (TextUtils.equals(c.name.toLowerCase(Locale.getDefault()), country.toLowerCase(Locale.getDefault()))) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	public final String getCountryForCode(String code) {
		
		String country = "";
		
		for (JCommonData c : countries) {
			
			// code is parsed as a decimal int on each pass, so a non-numeric code throws
			// NumberFormatException. An unknown code yields the empty string.
			if (Integer.valueOf(code) == c.id) {
				
				country = c.name;
				break;
			}
		}
		
		return country;
	}
	
	public final String getCodeForCountry(String country) {
		
		String id = "";
		
		for (JCommonData c : countries) {
			
			// Exact, case-sensitive match, unlike getIndexForCountry. The id is returned as text,
			// or "" when no name matches.
			if (TextUtils.equals(country, c.name)) {
				
				id = String.valueOf(c.id);
				break;
			}
		}
		return id;
	}
	
	public final List<String> getCountryNames() {
		
		List<String> countryNames = new ArrayList<String>();
		
		for (JCommonData c: countries) {
			
			countryNames.add(c.name);
		}
		
		return countryNames;
	}

}
