/*
 * Holds location, religion, language and caste search filters as nine strings, mirrored in a
 * private SharedPreferences file. The exists checks load from storage on first use, but
 * getProperty returns whatever is in memory and yields empty strings until something has loaded.
 * updateFilters reloads, overlays the given map through setProperty, then writes all nine keys
 * back. clearFilters blanks every field and saves.
 */
package com.velritix.ane.AirTWShare.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

public class CSearchFilter
{
	private static final String TAG = "CSearchFilter";
	
	private String _country = "";
	private String _state = "";
	private String _city = "";
	
	// religion and caste
	private String _rel_id = "";
	private String _lang_id = "";
	private String _caste_id = "";
	
	private String _rel_name = "";
	private String _lang_name = "";
	private String _caste_name = "";
	
	/**
	 * Set by loadFilters; until then, the exists checks read storage before they answer.
	 */
	private boolean _filtersLoaded = false;
	private Context _context;
	
	public static final String KEY_SEARCH_COUNTRY = "key_search_country";
	public static final String KEY_SEARCH_STATE = "key_search_state";
	public static final String KEY_SEARCH_CITY = "key_search_city";
	public static final String KEY_SEARCH_RELIGION_ID = "key_search_rel_id";
	public static final String KEY_SEARCH_LANGUAGE_ID = "key_search_lang_id";
	public static final String KEY_SEARCH_CASTE_ID = "key_sarch_caste_id";
	public static final String KEY_SEARCH_RELIGION_NAME = "key_search_religion_name";
	public static final String KEY_SEARCH_LANGUAGE_NAME = "key_search_language_name";
	public static final String KEY_SEARCH_CASTE_NAME = "key_search_caste_name";
	
	
	public CSearchFilter(Context context)
	{
		_context = context;
	}
	
	@SuppressLint("InlinedApi")
	private SharedPreferences getSharedPreferences()
	{
		// MODE_MULTI_PROCESS asks the platform to reload the file on access if another process has
		// changed it.
		return _context.getSharedPreferences("SEARCH_FILTERS", Context.MODE_MULTI_PROCESS);
	}
	
	public void loadFilters()
	{
		SharedPreferences pref = getSharedPreferences();
		
		// Missing keys fall back to empty strings, which the exists checks treat as unset.
		_country = pref.getString(KEY_SEARCH_COUNTRY, "");
		_state = pref.getString(KEY_SEARCH_STATE, "");
		_city = pref.getString(KEY_SEARCH_CITY, "");
		
		_rel_id = pref.getString(KEY_SEARCH_RELIGION_ID, "");
		_lang_id = pref.getString(KEY_SEARCH_LANGUAGE_ID, "");
		_caste_id = pref.getString(KEY_SEARCH_CASTE_ID, "");
		
		_rel_name = pref.getString(KEY_SEARCH_RELIGION_NAME, "");
		_lang_name = pref.getString(KEY_SEARCH_LANGUAGE_NAME, "");
		_caste_name = pref.getString(KEY_SEARCH_CASTE_NAME, "");
		
		_filtersLoaded = true;
	}
	
	public boolean isLocationFiltersExist()
	{
		if (!_filtersLoaded)
			loadFilters();
		
		// True only when all three location parts are non-empty; e.g. country and state set but
		// city empty gives false.
		return (!_country.isEmpty() && !_state.isEmpty() && !_city.isEmpty());
	}
	
	public boolean isCasteFiltersExist()
	{
		if (!_filtersLoaded)
			loadFilters();
		
		// Only the language id decides this; religion and caste values are not checked.
		return (!_lang_id.isEmpty());
	}
	
	/**
	 * Reads the in-memory fields without loading first; an unknown or null key returns an empty
	 * string.
	 */
	public String getProperty(String key)
	{
		String value = "";
		
		if (TextUtils.equals(key, KEY_SEARCH_COUNTRY))
			value = _country;
		else if (TextUtils.equals(key, KEY_SEARCH_STATE))
			value = _state;
		else if (TextUtils.equals(key, KEY_SEARCH_CITY))
			value = _city;
		else if (TextUtils.equals(key, KEY_SEARCH_RELIGION_ID))
			value = _rel_id;
		else if (TextUtils.equals(key, KEY_SEARCH_LANGUAGE_ID))
			value = _lang_id;
		else if (TextUtils.equals(key, KEY_SEARCH_CASTE_ID))
			value = _caste_id;
		else if (TextUtils.equals(key, KEY_SEARCH_RELIGION_NAME))
			value = _rel_name;
		else if (TextUtils.equals(key, KEY_SEARCH_LANGUAGE_NAME))
			value = _lang_name;
		else if (TextUtils.equals(key, KEY_SEARCH_CASTE_NAME))
			value = _caste_name;
		
		return value;
	}
	
	public void updateFilters(Map<String, String> hash)
	{
		// Reloading first means keys absent from the map keep their stored values rather than
		// older in-memory ones.
		loadFilters();
		
		// Keys that match no constant are ignored by setProperty.
		for(Map.Entry<String, String> entry : hash.entrySet())
			setProperty(entry.getKey(), entry.getValue());
		
		saveFilters();
	}
	
	@SuppressLint("NewApi")
	public void saveFilters()
	{
		Log.e(TAG, "saveFilters()-_rel_id: " + _rel_id);
		
		SharedPreferences pref = getSharedPreferences();
		// All nine keys are written on every save, so each stored value is replaced by its current
		// field.
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(KEY_SEARCH_COUNTRY, _country);
		editor.putString(KEY_SEARCH_STATE, _state);
		editor.putString(KEY_SEARCH_CITY, _city);
		
		editor.putString(KEY_SEARCH_RELIGION_ID, _rel_id);
		editor.putString(KEY_SEARCH_LANGUAGE_ID, _lang_id);
		editor.putString(KEY_SEARCH_CASTE_ID, _caste_id);
		
		editor.putString(KEY_SEARCH_RELIGION_NAME, _rel_name);
		editor.putString(KEY_SEARCH_LANGUAGE_NAME, _lang_name);
		editor.putString(KEY_SEARCH_CASTE_NAME, _caste_name);
		
		editor.apply();
		
		editor.commit();
	}
	
	/**
	 * Unknown keys change nothing.
	 */
	public void setProperty(String key, String value)
	{
		if (TextUtils.equals(key, KEY_SEARCH_COUNTRY))
			_country = value;
		else if (TextUtils.equals(key, KEY_SEARCH_STATE))
			_state = value;
		else if (TextUtils.equals(key, KEY_SEARCH_CITY))
			_city = value;
		else if (TextUtils.equals(key, KEY_SEARCH_RELIGION_ID))
			_rel_id = value;
		else if (TextUtils.equals(key, KEY_SEARCH_LANGUAGE_ID))
			_lang_id = value;
		else if (TextUtils.equals(key, KEY_SEARCH_CASTE_ID))
			_caste_id = value;
		else if (TextUtils.equals(key, KEY_SEARCH_RELIGION_NAME))
			_rel_name = value;
		else if (TextUtils.equals(key, KEY_SEARCH_LANGUAGE_NAME))
			_lang_name = value;
		else if (TextUtils.equals(key, KEY_SEARCH_CASTE_NAME))
			_caste_name = value;
	}
	
	/**
	 * Blanks the fields and saves at once; _filtersLoaded is left unchanged, because the empty
	 * fields now match what is stored.
	 */
	public void clearFilters()
	{		
		_country = "";
		_state = "";
		_city = "";
		_rel_id = "";
		_lang_id = "";
		_caste_id = "";
		_rel_name = "";
		_lang_name = "";
		_caste_name = "";

		saveFilters();
	}
}
