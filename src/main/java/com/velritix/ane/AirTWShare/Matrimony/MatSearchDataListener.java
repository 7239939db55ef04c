package com.velritix.ane.AirTWShare.Matrimony;

import com.velritix.ane.AirTWShare.Models.JAddresses;
import com.velritix.ane.AirTWShare.Models.JLanguageData;
import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.Models.JReligionData;

/**
 * Implemented by the screens that host the matrimony range fragments (search and partner
 * preferences). A range fragment resets a multi-choice selection with initX(), reports each
 * chosen value with onXSelected() ("Any" when nothing narrows it), and the host reads the
 * collected selection back with getX().
 */
public interface MatSearchDataListener {
	// income currency
	public void onCurrencySelected(String currency);
	public String getSelectedCurrency();

	// education
	public void initEducation();
	public void onEducationSelected(String education);
	public String getEducation();

	// location
	public void onCountrySelected(String countryCode);
	public String getSelectedCountryCode();
	public void onStateSelected(String state);
	public String getSelectedState();
	public void onCitySelected(String city);
	public String getSelectedCity();

	// body type
	public void initBodyType();
	public void onBodytypeSelected(String bodytype);
	public String getBodyType();

	// complexion
	public void initComplexion();
	public void onComplexionSelected(String complexion);
	public String getComplexion();

	// marital status
	public void initMaritalStatus();
	public void onMaritalStatusSelected(String status);
	public String getMaritalStatus();

	// whose profiles are searched: "M" or "F"
	public String getSearchGender();
	public String getMatId();

	// partner preferences
	public void onPrefsSaved(JPartnerPrefs preferences);
	public JPartnerPrefs getPartnerPrefs();

	// lookup data
	public JReligionData getReligionData();
	public JLanguageData getLanguageData();
	public JAddresses getAddresses();
}
