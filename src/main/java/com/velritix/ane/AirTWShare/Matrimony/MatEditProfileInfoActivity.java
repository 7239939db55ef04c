/*
 * Lets a user edit an existing matrimony profile: the profile arrives as a Parcelable extra, its
 * values are loaded into text fields, spinners, switches and pickers, and on submit the edited
 * values are posted back as a multipart form. Country names come from a raw JSON resource, while
 * the Indian state and city lists are fetched over Volley and kept in jad. State and city spinners
 * are enabled, validated and uploaded with a value only when the selected country is India.
 * populateData needs jad, so when it is missing it starts the fetch and is re-entered from
 * onAddressLoaded; dataPopulated stops onResume from running it again. A photo from camera or
 * gallery can be rotated or removed and is sent base64-encoded by an AsyncTask whose reply decides
 * whether the activity finishes with RESULT_OK.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Dialogs.DatePickerFragment;
import com.velritix.ane.AirTWShare.Dialogs.TimePickerFragment;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JAddresses;
import com.velritix.ane.AirTWShare.Models.JCity;
import com.velritix.ane.AirTWShare.Models.JCountriesData;
import com.velritix.ane.AirTWShare.Models.JMatProfileData;
import com.velritix.ane.AirTWShare.Models.JState;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class MatEditProfileInfoActivity extends Activity 
	implements 
		DatePickerFragment.DatePickerFragmentListener, 
		TimePickerFragment.TimePickerFragmentListener
{
	
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell a camera capture
	 * (2) from a gallery pick (3).
	 */
	private final int REQUEST_CAMERA = 2;
	private final int SELECT_FILE = 3;
	
	/**
	 * Profile being edited; set from the launching intent or from the saved state, and its matid
	 * is sent back with every upload.
	 */
	JMatProfileData.JMatProfile profile;
	
	NetworkImageView imageView;
	ViewGroup layoutPhotoAction;
	ImageButton btnRotate;

	/**
	 * Sentinel first entries of the state and city lists; validateInputs rejects them as "nothing
	 * chosen", and getCityList adds NOCITY_PROMPT as the only entry while the state prompt is
	 * selected.
	 */
	private final String SELECT_PROMPT_STATE = "-- Select State --";
	private final String SELECT_PROMPT_CITY = "-- Select City --";
	private final String NOCITY_PROMPT = "STATE NOT SELECTED!";
	
	EditText editFirstname;
	EditText editLastname;
	EditText editDOB;
	EditText editBirthPlace;
	EditText editTOB;
	EditText editExtra1;  //Designation
	EditText editExtra2;	//Company Name
	
	RadioButton rbMale;
	RadioButton rbFemale;
	DatePickerFragment datePicker;
	TimePickerFragment timePicker;
	
	/**
	 * Picked date of birth with a zero-based month as Calendar uses it, and picked time of birth;
	 * these, not the text fields, are what getBirthDate, getBirthTime and getAge read.
	 */
	private int dobYear, dobMonth, dobDay;
	private int tobHour, tobMinute;
	Spinner spinnerCountry;
	Spinner spinnerState;
	Spinner spinnerCity;
	Spinner spinnerProfessionType;
	Spinner spinnerMaritalStatus;
	Spinner spinnerEducation;
	Spinner spinnerComplexion;
	Spinner spinnerHeight;
	Spinner spinnerAnnualIncome;
	Spinner spinnerCurrency;
	Spinner spinnerBodyType;
	NumberPicker npWeight;
	
	TextView labelIncomeDesc;
	/**
	 * Currency code sent as income_currency; set by the currency spinner listener, so it stays
	 * empty until that listener has fired once.
	 */
	private String mCurrencyCode = "";
	
	private String gender = "";
	/**
	 * True while imageView holds a picture the user added or one loaded from the profile; rotate
	 * acts only when it is set and the upload adds a photo part only when it is set.
	 */
	private boolean picAdded = false;
	/**
	 * Set at the end of populateData, even after an error, so onResume does not reload the profile
	 * over the user's edits.
	 */
	private boolean dataPopulated = false;
	private String applyState = "";
	/**
	 * City to select once the city list for the loaded state has been built; populateCitySpinner
	 * consumes it and clears it so later state changes select the first entry instead.
	 */
	private String applyCity = "";
	
	/**
	 * Parsed state and city data; null until the address request succeeds, and fetchAddresses and
	 * the country listener use that null to decide whether to request it.
	 */
	JAddresses jad = null;
	JCountriesData countries = null;

	/**
	 * Endpoint posted to by fetchAddresses to get the address JSON.
	 */
	private static final String URL_get_addresses = "http://api.example/heads/get_addressjson.php";
	private static final String request_tag_addresses = "addresses_request_tag";
	
	/**
	 * Guards against a second address request while one is queued; cleared in both Volley
	 * callbacks and on every early return of fetchAddresses.
	 */
	private boolean isRequestActive = false;
	
	TextView labelExtra1;
	TextView labelExtra2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_edit_profile_info);
		
		// A fresh launch takes the profile from the intent, while a re-created activity takes the
		// copy written in onSaveInstanceState.
		if(savedInstanceState == null)
			profile = getIntent().getParcelableExtra("profile");
		else
			profile = savedInstanceState.getParcelable("profile");
		
		// Defaults the date picker to today until a profile or a pick replaces these values; the
		// time of birth stays at 0:0.
		Calendar c = Calendar.getInstance();
		this.dobYear = c.get(Calendar.YEAR);
		this.dobMonth = c.get(Calendar.MONTH);
		this.dobDay = c.get(Calendar.DATE);

		editFirstname = (EditText) this.findViewById(R.id.editFirstname);
		editLastname = (EditText) this.findViewById(R.id.editLastname);
		
		editDOB = (EditText) this.findViewById(R.id.editDOB);
		// The date text field and the calendar button both open the same picker, and the field
		// text is only ever written by the pick callbacks and populateData.
		editDOB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		ImageButton ibDate = (ImageButton) this.findViewById(R.id.btnCalendar);
		ibDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		
		editBirthPlace = (EditText) this.findViewById(R.id.editBirthPlace);

		editTOB = (EditText) this.findViewById(R.id.editTOB);
		editTOB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		
		ImageButton ibTime = (ImageButton) this.findViewById(R.id.btnTime);
		ibTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		
		spinnerCountry = (Spinner) findViewById(R.id.spinner_country);
		
		spinnerState = (Spinner) this.findViewById(R.id.spinner_state);
		
		spinnerCity = (Spinner) this.findViewById(R.id.spinner_city);
		
		spinnerProfessionType = (Spinner) this.findViewById(R.id.spinner_profession_type);
		
		spinnerMaritalStatus = (Spinner) this.findViewById(R.id.spinner_marital_status);
		
		spinnerEducation = (Spinner) this.findViewById(R.id.spinner_education);
		
		labelIncomeDesc = (TextView) this.findViewById(R.id.label_income_desc);
		spinnerCurrency = (Spinner) this.findViewById(R.id.spinner_currency);
		spinnerAnnualIncome = (Spinner) this.findViewById(R.id.spinner_annual_income);
		
		spinnerHeight = (Spinner) this.findViewById(R.id.spinner_height);
		spinnerComplexion = (Spinner) this.findViewById(R.id.spinner_complexion);
		spinnerBodyType = (Spinner) this.findViewById(R.id.spinner_body_type);
		
		// Weight range in kilograms; getPersonWeight sends the picker value as a plain number.
		npWeight = (NumberPicker) this.findViewById(R.id.numberPickerWeight);
		npWeight.setMinValue(35);
		npWeight.setMaxValue(150);
		
		rbMale = (RadioButton) this.findViewById(R.id.rbtn_male);
		rbFemale = (RadioButton) this.findViewById(R.id.rbtn_female);
		
		editExtra1 = (EditText) this.findViewById(R.id.edit_extra_1);
		editExtra2 = (EditText) this.findViewById(R.id.edit_extra_2);

		labelExtra1 = (TextView) this.findViewById(R.id.label_extra_1);
		labelExtra2 = (TextView) this.findViewById(R.id.label_extra_2);
		
		imageView = (NetworkImageView) this.findViewById(R.id.imageview1);
		layoutPhotoAction = (ViewGroup) this.findViewById(R.id.layout_photo_action);
		btnRotate = (ImageButton) this.findViewById(R.id.btn_rotate);
		btnRotate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickRotate();
			}
		});
		
		// Rotate and delete only make sense with a picture, so the action bar starts hidden and
		// photoAdded or populateData shows it.
		this.showPhotoActionLayout(false);	//hide
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The country list is parsed from the raw resource once; later onStart calls reuse it and
		// only rebuild the adapter, which is then skipped below.
		if(countries == null)
			loadCountries();
		// Listeners are attached on every start; setting a listener replaces the earlier one, so
		// they do not pile up.
		spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> spinner, View view,
					int position, long id) {
				// Position 0 is treated as rupees with income counted in lakhs; any other entry
				// counts in thousands.
				if(position == 0) {
					labelIncomeDesc.setText("(in Lakhs per annum)");
					MatEditProfileInfoActivity.this.mCurrencyCode = "INR";
				}
				else {
					labelIncomeDesc.setText("(in Thousands per annum)");
					String str = MatEditProfileInfoActivity.this.spinnerCurrency.getSelectedItem().toString();
					// The code is the last three characters of the entry, so an entry such as "US
					// Dollar USD" yields "USD"; every entry past the first must end in a
					// three-letter code.
					str = str.substring(str.length() - 3);
					MatEditProfileInfoActivity.this.mCurrencyCode = str;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
					
		});
		
		// The adapter is built each time but only installed when the spinner has none, so a
		// restart keeps the current selection.
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countries.getCountryNames());
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Selecting a country fires the listener below, including the initial selection Android
		// makes after the adapter is set.
		if(spinnerCountry.getAdapter() == null)
			spinnerCountry.setAdapter(countryAdapter);
		spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// India is matched by name, ignoring case; only then are states and cities loaded
				// and the two spinners enabled.
				boolean india = spinnerCountry.getSelectedItem().toString().equalsIgnoreCase("india");
				if(india) {
					// The address data is requested at most once at a time and never again once it
					// has been parsed.
					if(jad == null) {
						//only if Addresses not already loaded
						if(!isRequestActive)
							fetchAddresses();
					}
				}
				else {
					invalidateLocalitiesSpinner();
				}
				// Disabled spinners make getSelectedState and getSelectedCity return empty
				// strings, which is what a non-Indian profile uploads.
				spinnerState.setEnabled(india);
				spinnerCity.setEnabled(india);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// profile can be null if the intent carried none; in that case the form stays on its
		// defaults and populateData never runs.
		if(profile != null && !dataPopulated)
		{
			populateData();
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving the profile lets onCreate rebuild the form from the same data after the activity
		// is re-created.
		if(profile != null)
			outState.putParcelable("profile", profile);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// onCreate usually restores it already; this only covers the case where it is still null.
		if(profile == null)
			profile = savedInstanceState.getParcelable("profile");
	}
	
	/**
	 * A new picker opens at the last picked or loaded date; its result comes back through
	 * onDatePicked.
	 */
	public void showDatePicker() {
		datePicker = new DatePickerFragment(dobYear, dobMonth, dobDay);
		datePicker.show(getFragmentManager(), "datePicker");
	}

	/**
	 * Opens at the last picked or loaded time and reports back through onTimePicked.
	 */
	public void showTimePicker() {
		timePicker = new TimePickerFragment(tobHour, tobMinute);
		timePicker.show(getFragmentManager(), "timePicker");
	}

	final EditText getEditDOB() {
		return (EditText) this.findViewById(R.id.editDOB);
	} 

	final EditText getEditTOB() {
		return (EditText) this.findViewById(R.id.editTOB);
	}
	
	/**
	 * monthOfYear is zero-based: picking 17 May 1990 shows "17/5/1990 (N years)" with the age from
	 * Utils.getAge and stores dobMonth = 4.
	 */
	@Override
	public void onDatePicked(DialogFragment dialog, DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {
		dialog.dismiss();
		
		EditText editDOB = this.getEditDOB();
		editDOB.setText(dayOfMonth + "/" + (monthOfYear+1) + "/" + year + " (" + Utils.getAge(year, monthOfYear, dayOfMonth) + " years)");
		
		this.dobDay = dayOfMonth;
		this.dobMonth = monthOfYear;
		this.dobYear = year;
	}

	/**
	 * Shows hour and minute without zero padding, so 9:05 appears as "9:5"; getBirthTime sends the
	 * same form.
	 */
	@Override
	public void onTimePicked(DialogFragment dialog, TimePicker view,
			int hourOfDay, int minute) {
		dialog.dismiss();
		EditText editTOB = this.getEditTOB();
		editTOB.setText(hourOfDay + ":" + minute);
		
		this.tobHour = hourOfDay;
		this.tobMinute = minute;
	}
	
	/**
	 * Only warns; callers still check connectivity themselves before sending anything.
	 */
	final void checkInternet()
	{
		if(!Utils.isInternetConnected(this))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Shows or hides the shared Progressor dialog; each show is paired with a dismiss in the
	 * request callbacks or in onPostExecute.
	 */
	final void showBusy(boolean flag)
	{
		if(flag)
			Progressor.show(this, "", "Please wait...");
		else
			Progressor.dismiss();
	}
	
	final void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Each tap turns the shown bitmap a further 90 degrees clockwise by drawing it into a new
	 * bitmap; if that fails the error is logged and the old image stays.
	 */
	final void onClickRotate()
	{
		if(picAdded)
		{
			Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
			
			Matrix matrix = new Matrix();
			
			matrix.postRotate(90);
			
			Bitmap rotatedBitmap = null;
			try {
				rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			catch(Exception e) {
				Extension.log("Error while rotating bitmap: " + e.getMessage());
			}

			if(rotatedBitmap != null)
				imageView.setImageBitmap(rotatedBitmap);

		}
	}
	
	/**
	 * Reads the countries JSON from raw resources through Utils.loadTextFile; when reading fails
	 * or yields empty text, countries stays null.
	 */
	final void loadCountries()
	{
		InputStream is = null;
		String json = "";
		try {
			is = getResources().openRawResource(R.raw.countries);
			json = Utils.loadTextFile(is);	
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			if(is != null)
				try {is.close();} catch (IOException e) {e.printStackTrace();}
		}
		if(!TextUtils.isEmpty(json))
		{
			countries = new JCountriesData();
			countries.parseJson(json);
		}
	}
	
	/**
	 * Builds the state spinner entries: the state prompt first, then every state name from jad in
	 * its stored order, so index 0 always means "no state".
	 */
	private List<String> getStatesList()
	{
		List<String> states = new ArrayList<String>();
		states.add(SELECT_PROMPT_STATE);
		for(JState state: jad.states) {
			states.add(state.state_name);
		}
		return states;
	}
	
	/**
	 * A prompt state gives just NOCITY_PROMPT; a state found by case-insensitive name gives the
	 * city prompt followed by its cities; an unknown state gives an empty list.
	 */
	private List<String> getCityList(String selected_state)
	{
		List<String> cities = new ArrayList<String>();
		if(selected_state.equalsIgnoreCase(SELECT_PROMPT_STATE))
			cities.add(NOCITY_PROMPT);
		else
		{
			for(int i=0; i<jad.states.size(); i++) 
			{
				JState state = jad.states.get(i);
				if(state.state_name.equalsIgnoreCase(selected_state)) 
				{
					cities.add(SELECT_PROMPT_CITY);
					for(JCity city: state.cities) {
						cities.add(city.city_name);
					}
					break;
				}
			}
		}
		return cities;
	}
	
	/**
	 * Refills the existing city adapter in place, so initStateCityAdapters must have installed it
	 * before any state is selected.
	 */
	private void populateCitySpinner(String state)
	{
		spinnerCity.setEnabled(true);
		invalidateLocalitiesSpinner();
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerCity.getAdapter();
		adapter.clear();
		adapter.addAll(getCityList(state));
		adapter.notifyDataSetChanged();
		// When a profile is being loaded, applyCity selects its city once; the string must match a
		// city entry exactly or the selection stays at index 0.
		if(!applyCity.isEmpty())
		{
			populateSpinner(spinnerCity, applyCity);
			applyCity = "";
		}
		else
			spinnerCity.setSelection(0);	//select the first item
	}
	
	/**
	 * Selects the first entry equal to data, case-sensitive; with no match, no adapter or null
	 * data the spinner keeps its current selection, so unknown profile values leave defaults in
	 * place.
	 */
	void populateSpinner(Spinner spinner, String data)
	{
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
		if(adapter != null)
		{
			boolean found = false;
			int index = 0;
			for(int i=0; i<adapter.getCount(); i++) {
				if(TextUtils.equals(data, adapter.getItem(i))) {
					found = true;
					index = i;
					break;
				}
			}
			if(found)
				spinner.setSelection(index, true);
		}
	}
	
	void popEditText(EditText edit, String data)
	{
		edit.setText(data);
	}

	/**
	 * Looks up the field by id; a missing view is skipped rather than failing.
	 */
	void popEditText(int id, String data)
	{
		EditText et = (EditText) this.findViewById(id);
		if(et != null)
			popEditText(et, data);
	}
	
	/**
	 * Copies every profile value into the form in one pass; dob must be "year-month-day" and time
	 * of birth "hour:minute", and the weight text has " Kg" stripped before being parsed for the
	 * picker. Any exception stops the remaining fields, shows an error dialog and still marks the
	 * data as populated.
	 */
	final void populateData()
	{
		// The state list must exist before the profile's state can be selected, so the fetch runs
		// first and onAddressLoaded calls back into this method when it succeeds.
		if(jad == null) {
			//Addresses not yet loaded...
			fetchAddresses();
			return;
		}
		
		try {
			popEditText(editFirstname, profile.firstname);
			popEditText(editLastname, profile.lastname);
			
			// dob
			StringTokenizer tokens = new StringTokenizer(profile.dob, "-");
			// For "1990-05-17" the tokens give year 1990, month 5 and day 17; a value with fewer
			// than three parts throws and lands in the catch below.
			String syear = tokens.nextToken();
			String smonth = tokens.nextToken();
			String sdate = tokens.nextToken();
			int year = Integer.valueOf(syear);
			int month = Integer.valueOf(smonth);
			int date = Integer.valueOf(sdate);
			dobDay = date;
			dobMonth = month - 1;	//Calendar months are zero-based
			dobYear = year;
			editDOB.setText(date + "/" + month + "/" + year + " (" + Utils.getAge(year, dobMonth, date) + " years)");
			
			// birth place
			popEditText(editBirthPlace, profile.place_of_birth);
			
			// birth time
			StringTokenizer timeTokens = new StringTokenizer(profile.time_of_birth, ":");
			// "14:30" gives hour 14 and minute 30; the stored values also seed the next time
			// picker.
			String shours = timeTokens.nextToken();
			String sminutes = timeTokens.nextToken();
			int hours = Integer.valueOf(shours);
			int minutes = Integer.valueOf(sminutes);
			tobHour = hours;
			tobMinute = minutes;
			editTOB.setText("" + hours + ":" + minutes);

			// gender
			gender = profile.gender;
			// Any gender other than exactly "M", including null, checks the female button; gender
			// itself keeps the profile value, which validateInputs then checks.
			if(TextUtils.equals(gender, "M"))
				rbMale.setChecked(true);
			else
				rbFemale.setChecked(true);
			
			// mobile no
			popEditText(R.id.editMobileNo, profile.phonenumber);
			
			//populate states & city spinners
			applyState = profile.state;
			// The state is selected right after the country; its listener then rebuilds the city
			// list and uses applyCity, which is why applyCity must be set before this call.
			applyCity = profile.city;
			populateSpinner(spinnerCountry, profile.country);
			populateSpinner(spinnerState, profile.state);
			
			// gothram
			popEditText(R.id.editGothram, profile.gotram);

			// sub_caste
			popEditText(R.id.editSubCaste, profile.sub_caste);

			// star
			popEditText(R.id.editStar, profile.star);

			// raasi
			popEditText(R.id.editRaasi, profile.raasi);

			// zodiac sign
			popEditText(R.id.editZodiacSign, profile.zodiac_sign);
			
			// kuja dosham
			Switch kujaDosham = (Switch)this.findViewById(R.id.switchKujaDosham);
			// The switch is looked up here each time rather than kept in a field; the getters read
			// it the same way.
			kujaDosham.setChecked(profile.kuja_dosham);
			
			// marital_status
			populateSpinner(spinnerMaritalStatus, profile.marital_status);
			
			// education
			populateSpinner(spinnerEducation, profile.education);

			// profession_type
			populateSpinner(spinnerProfessionType, profile.profession_type);
			
			// designation: EXTRA1
			popEditText(R.id.edit_extra_1, profile.designation);

			// company_name: EXTRA2
			popEditText(R.id.edit_extra_2, profile.companyname);
			
			// income currency & annual income
			if(TextUtils.equals(profile.income_currency, "INR"))
				spinnerCurrency.setSelection(0);
			else {
				// For non-rupee currencies the entry whose text ends with the stored code is
				// selected, matching how the currency listener cuts the code off the end.
				@SuppressWarnings("unchecked")
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerCurrency.getAdapter();
				if(adapter != null)
				{
					for(int i=0; i<adapter.getCount(); i++) {
						String str = adapter.getItem(i);
						if(str.endsWith(profile.income_currency)) {
							spinnerCurrency.setSelection(i, true);
							break;
						}
					}
				}
			}
			
			// Runs after the currency selection so the income spinner is set once its entries are
			// in place.
			populateSpinner(spinnerAnnualIncome, profile.annual_income);
			
			// height
			populateSpinner(spinnerHeight, profile.height);
			
			// weight
			npWeight.setValue(Integer.valueOf(profile.weight.replace(" Kg", "")));
			
			// complexion
			populateSpinner(spinnerComplexion, profile.complexion);

			// body_type
			populateSpinner(spinnerBodyType, profile.body_type);
			
			// settle_abroad
			Switch settleAbroad = (Switch)findViewById(R.id.switchSettleAbroad);
			settleAbroad.setChecked(profile.settle_abroad);
	
			//photo
			picAdded = !TextUtils.isEmpty(profile.profileimage);
			// A non-empty image URL means the profile already has a photo; it is loaded through
			// Volley's image loader and marks picAdded so rotate and upload use it.
			if(picAdded)
			{
				imageView.setImageUrl(profile.profileimage, Extension.getImageLoader(this));
				showPhotoActionLayout(true);	//show
			}
		}
		catch(Exception e) {
			// Any failure while filling fields is logged and reported in a dialog, leaving the
			// fields filled so far in place.
			e.printStackTrace();
			Extension.log("Exception occurred while populating data in MatEditProfileInfoActivity: " + e.getMessage());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Data error occurred!\n\nPlease check your internet connection and try again.");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create().show();
		}
		
		dataPopulated = true;
	}
	
	/**
	 * Installs fresh adapters for both spinners; the city adapter starts empty and is filled by
	 * populateCitySpinner when the state listener fires for the initial selection.
	 */
	final void initStateCityAdapters()
	{
		ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getStatesList());
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerState.setAdapter(stateAdapter);
		spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String selState = spinnerState.getSelectedItem().toString();
				populateCitySpinner(selState);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});

		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new ArrayList<String>());
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCity.setAdapter(cityAdapter);
		spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		invalidateLocalitiesSpinner();
	}

	private void invalidateLocalitiesSpinner()
	{
	}
	
	/**
	 * A parse result of null leaves jad unset, so the next India selection or populateData call
	 * requests the addresses again.
	 */
	final void onAddressLoaded(String json)
	{
		this.jad = JAddresses.parseJson(json);
		if(this.jad != null)
		{
			initStateCityAdapters();
			// With a profile present the form is filled now that the state list exists.
			if(this.profile != null)
				populateData();
		}
	}
	
	final void fetchAddresses()
	{
		// Re-entry while a request is queued is ignored; the flag is set before any other step so
		// every path below must clear it.
		if(isRequestActive)
			return;
		isRequestActive = true;
		
		// Data already parsed with at least one state only needs its adapters rebuilt, without a
		// network round trip.
		if(jad != null && jad.states.size() > 0)
		{
			initStateCityAdapters();
			isRequestActive = false;
			return;
		}
		
		// Offline, the warning dialog is shown and no request is queued; the flag is cleared so a
		// later selection can try again.
		if(!Utils.isInternetConnected(this))
		{
			isRequestActive = false;
			checkInternet();
			return;
		}
		
		showBusy(true);
		
		// POST with a single form field get=address; the response body is handed to
		// onAddressLoaded on the main thread.
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_addresses,
				new Response.Listener<String>() 
				{
					@Override
					public void onResponse(String response) 
					{
						// The busy dialog is dismissed and the guard cleared before parsing, so a
						// nested fetch from populateData can proceed if parsing left jad null.
						showBusy(false);
						Extension.log("SUCCESS RESPONSE.");
						isRequestActive = false;
						onAddressLoaded(response);
					}
				},
				new Response.ErrorListener() 
				{
					@Override
					public void onErrorResponse(VolleyError error) 
					{
						// On failure jad stays null; the user gets a toast and can retry by
						// reselecting India.
						showBusy(false);
						Extension.log("ERROR RESPONSE: " + error.getMessage());
						isRequestActive = false;
						showToast("Error connecting to server!\nPlease check your internet connection and try again.");
					}
				}) 
		{
			@Override
			protected Map<String, String> getParams() throws AuthFailureError 
			{
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("get", "address");
				
				Utils.dumpParams(URL_get_addresses, params);
				
				return params;
			}
		};
		// Volley timeout of 10 seconds, up to 3 retries, backoff multiplier 2, so each retry
		// allows roughly double the previous timeout.
		req.setRetryPolicy(new DefaultRetryPolicy(
				10000 /*10-seconds*/, 
				3, 
				2f)
		);
		
		// Adding request to request queue
		Extension.addToRequestQueue(this, req, request_tag_addresses);
	}
	
	/**
	 * Checks stop at the first failure, each showing its own toast: names, date of birth, gender,
	 * state and city for India only, profession type, then annual income.
	 */
	final boolean validateInputs()
	{
		boolean valid = true;
		
		String name = editFirstname.getText().toString().trim();
		if(name == null || name.isEmpty()) {
			this.showToast("Please enter Your First Name!");
			return false;
		}

		name = editLastname.getText().toString().trim();
		if(name == null || name.isEmpty()) {
			this.showToast("Please enter Your Last Name!");
			return false;
		}
		
		String dob = this.editDOB.getText().toString().trim();
		// The date field is only filled by a pick or populateData, so an empty field means no date
		// has been chosen.
		if(dob == null || dob.isEmpty() || dob.length() < 1) {
			this.showToast("Please select Date of Birth");
			return false;
		}
		
		// gender is set only by the radio button handlers or from the profile, so an untouched
		// form fails here.
		if(gender.isEmpty() || (!gender.equalsIgnoreCase("M") && !gender.equalsIgnoreCase("F"))) {
			this.showToast("Please select your Gender");
			return false;
		}

		if(spinnerCountry.getSelectedItem().toString().trim().equalsIgnoreCase("india")) {
			//additional checks for INDIA...
			Object stateItem = spinnerState.getSelectedItem(); // none when the states did not load
			// A null selection, when no states are loaded, becomes an empty string so it fails the
			// same test as the prompt.
			String state = stateItem == null ? "" : stateItem.toString().trim();
			if(state == null || state.isEmpty() || 
					state.equalsIgnoreCase(SELECT_PROMPT_STATE)){
				this.showToast("Please select a state!");
				return false;
			}
			String city = spinnerCity.getSelectedItem().toString().trim();
			if(city == null || city.isEmpty() || city.equalsIgnoreCase(SELECT_PROMPT_CITY) 
					|| city.equalsIgnoreCase(NOCITY_PROMPT))
			{
				this.showToast("Please select a city!");
				return false;
			}
		}

		String profession_type = spinnerProfessionType.getSelectedItem().toString();
		// The profession list's own prompt is compared literally, so the spinner's first entry
		// must be exactly this text.
		if(TextUtils.equals(profession_type, "-- Select --")) {
			this.showToast("Please select Profession Type!");
			return false;
		}
		
		String income = spinnerAnnualIncome.getSelectedItem().toString().trim();
		// Entries that equal "INR" or "USD:" are rejected as not being an income value, as is an
		// empty entry.
		if(income.isEmpty() || income.length() < 1 || 
				(TextUtils.equals(income, "INR") || TextUtils.equals(income, "USD:")))
		{
			this.showToast("Please select Annual Income");
			return false;
		}
		
		return valid;
	}
	
	public void onClickAddPhoto(View v)
	{
		selectImage();
	}

	/**
	 * The chosen option starts the camera or a gallery chooser; both results return to
	 * onActivityResult with their request code, and Cancel just closes the dialog.
	 */
	private void selectImage() {
		final CharSequence[] items = { "Take Photo", "Choose from Library", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add Photo!");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Take Photo")) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, REQUEST_CAMERA);
				} else if (items[item].equals("Choose from Library")) {
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(
							Intent.createChooser(intent, "Select File"),
							SELECT_FILE);
				} else if (items[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picks and captures return a different result code and leave the current photo
		// untouched.
		if (resultCode == RESULT_OK) {
			
			if (requestCode == SELECT_FILE)
			{
				Uri selectedImageUri = data.getData();
				
				try {
					// The gallery image is loaded through Utils with a size of 512; a null bitmap
					// or a read error shows the same toast and keeps the old photo.
					Bitmap bitmap = Utils.getCorrectlyOrientedImage(this, 
							selectedImageUri, 512);
					if(bitmap == null) 
						Toast.makeText(this, "Error loading image!", Toast.LENGTH_SHORT).show();
					else
						photoAdded(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(this, "Error loading image!", Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, "Error loading image!", Toast.LENGTH_SHORT).show();
				}
				
			} else if (requestCode == REQUEST_CAMERA)
			{
				// The camera result is read from the "data" extra of the returned intent.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				photoAdded(bitmap);
			}
		}
	}
	
	/**
	 * Passes 512 by 512 bounds to Utils.rescaleBitmapForDimension; picAdded is cleared first so a
	 * null result leaves no photo flagged for rotate or upload.
	 */
	final void photoAdded(Bitmap picked)
	{
		Bitmap bitmap = Utils.rescaleBitmapForDimension(picked
				, 512f, 512f);
		picAdded = false;
		if(bitmap != null) {
			imageView.setImageBitmap(bitmap);
			picAdded = true;
			showPhotoActionLayout(true);
		}
		
	}
	
	/**
	 * Clearing picAdded makes the upload omit the photo part.
	 */
	public void onClickDeletePhoto(View v)
	{
		imageView.setImageDrawable(null);
		picAdded = false;
		showPhotoActionLayout(false);
	}
	
	final void showPhotoActionLayout(boolean show)
	{
		int i = show ? View.VISIBLE : View.GONE;
		layoutPhotoAction.setVisibility(i);
	}
	
	final String getSelectedCountry()
	{
		return spinnerCountry.getSelectedItem().toString();
	}
	
	/**
	 * Returns the shown state only while the spinner is enabled, that is while India is selected;
	 * otherwise an empty string is uploaded.
	 */
	final String getSelectedState()
	{
		String state = "";
		if(spinnerState.isEnabled())
			state = spinnerState.getSelectedItem().toString();
		return state;
	}

	/**
	 * Same rule as the state: empty unless India is selected.
	 */
	final String getSelectedCity()
	{
		String city = "";
		if(spinnerCity.isEnabled())
			city = spinnerCity.getSelectedItem().toString();
		return city;
	}

	/**
	 * Maps the selected country name to its code through the list loaded from resources.
	 */
	final String getSelectedCountryCode()
	{
		return countries.getCodeForCountry(getSelectedCountry());
	}
	
	public final void genderSelected(String selection) {
		gender = selection;	
	}
	
	final String getGothram()
	{
		String gothram = "";
		EditText et = (EditText) this.findViewById(R.id.editGothram);
		if(et != null)
			gothram = et.getText().toString().trim();
		return gothram;
	}

	/**
	 * Counts whole calendar years only, so someone born in December 2000 is 24 in January 2024.
	 */
	final String getAge()
	{	
		int curyear = Calendar.getInstance().get(Calendar.YEAR);
		return String.valueOf(curyear - dobYear);
	}

	final String getEducation()
	{
		return spinnerEducation.getSelectedItem().toString();
	}
	
	final String getBirthPlace() {
		return editBirthPlace.getText().toString().trim();
	}
	
	/**
	 * Sends year-month-day with a one-based month and no padding, for example 1990-5-17 for
	 * dobMonth 4.
	 */
	final String getBirthDate() {
		return String.format(Locale.getDefault(), "%d-%d-%d", dobYear, dobMonth+1, dobDay);
	}
	
	final String getBirthTime() {
		return tobHour + ":" + tobMinute;
	}
	
	final String getIncomeCurrency() {
		return mCurrencyCode;
	}
	
	final String getCompanyName() {
		return editExtra2.getText().toString().trim();
	}
	
	final String getDesignation() {
		return editExtra1.getText().toString().trim();
	}
	
	final String getProfessionType() {
		return spinnerProfessionType.getSelectedItem().toString();
	}
	
	final String getUserId_2()
	{
		return Utils.getMemberId(this);
	}
	
	final String getBodyType() {
		return spinnerBodyType.getSelectedItem().toString();
	}

	/**
	 * Returns the literal strings "true" or "false"; a missing switch also gives "false".
	 */
	final String getSettleAbroad()
	{
		String abroad = "false";
		
		Switch sw = (Switch)findViewById(R.id.switchSettleAbroad);
		
		if(sw != null)
		{
			if(sw.isChecked())
				abroad = "true";
			else
				abroad = "false";
		}
		return abroad;
	}
	
	final String getMobileNo() {
		String mobileno = "";
		EditText et = (EditText) this.findViewById(R.id.editMobileNo);
		if(et != null)
			mobileno = et.getText().toString().trim();
		return mobileno;
	}

	final String getComplexion() {
		return spinnerComplexion.getSelectedItem().toString();
	}
	
	final String getPersonWeight() {
		return String.valueOf(npWeight.getValue());
	}
	
	final String getPersonHeight() {
		return spinnerHeight.getSelectedItem().toString();
	}
	
	final String getAnnualIncome() {
		return spinnerAnnualIncome.getSelectedItem().toString();
	}

	final String getMaritalStatus() {
		return spinnerMaritalStatus.getSelectedItem().toString();
	}
	
	/**
	 * Same literal "true"/"false" encoding as getSettleAbroad.
	 */
	final String getKujaDosham()
	{
		String dosham = "false";
		
		Switch sw = (Switch)findViewById(R.id.switchKujaDosham);
		
		if(sw != null)
		{
			if(sw.isChecked())
				dosham = "true";
			else
				dosham = "false";
		}
		return dosham;
	}
	
	final String getZodiacSign()
	{
		String zodiac = "";
		EditText et = (EditText) this.findViewById(R.id.editZodiacSign);
		if(et != null)
			zodiac = et.getText().toString().trim();
		return zodiac;
	}
	
	final String getRaasi()
	{
		String raasi = "";
		EditText et = (EditText) this.findViewById(R.id.editRaasi);
		if(et != null)
			raasi = et.getText().toString().trim();
		return raasi;
	}

	final String getStar()
	{
		String star = "";
		EditText et = (EditText) this.findViewById(R.id.editStar);
		if(et != null)
			star = et.getText().toString().trim();
		return star;
	}
	
	final String getSubCaste()
	{
		String subcaste = "";
		EditText et = (EditText) this.findViewById(R.id.editSubCaste);
		if(et != null)
			subcaste = et.getText().toString().trim();
		return subcaste;
	}

	/**
	 * Validation runs first; checkInternet only warns, so connectivity is tested again before the
	 * upload task starts.
	 */
	public void onClickSubmit(View v)
	{
		if(validateInputs())	//validate the input fields
		{
			checkInternet();
			if(Utils.isInternetConnected(this)) {
				new UploadAsyncTask().execute();
			}
		}
	}
	
	/**
	 * Runs the blocking HTTP upload off the main thread and hands its reply string back to
	 * onDataSubmitted, with the busy dialog shown for the whole upload.
	 */
	private class UploadAsyncTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// The returned string is whatever the server sent, or empty when the upload threw.
			String result = uploadDataToServer(URL_update_matrimone_profile);
			Extension.log("uploadDataToServer():result: " + result);
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showBusy(true);
		}
		
		@Override
		protected void onPostExecute(String result) {
			showBusy(false);
			onDataSubmitted(result);
		}
	}

	public void onClick_RB_Male(View v)
	{
		this.genderSelected("M");
	}
	
	public void onClick_RB_Female(View v)
	{
		this.genderSelected("F");
	}
	
	/**
	 * Only the exact reply "success" counts as saved; it returns RESULT_OK to the caller and
	 * closes the screen, while any other reply, including an empty one, shows a blocking error
	 * dialog.
	 */
	final void onDataSubmitted(String response)
	{
		if(TextUtils.equals(response, "success")) {
			this.showToast("Profile saved successfully!");
			this.setResult(Activity.RESULT_OK);
			this.finish();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("Error occurred while saving data to server!\nYour changes may not be saved!");
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
	private static final String URL_update_matrimone_profile = "https://api.example/heads/update_matrimony_userinfo.php";

	/**
	 * Builds a multipart/form-data body by hand with boundary "*****" and chunked streaming in
	 * 1024-byte chunks, writing one part per profile field and then an optional photo. Returns the
	 * server body read as text, or an empty or partial string when anything throws, since every
	 * exception is caught and printed.
	 */
	public String uploadDataToServer(String targetUrl) {
		String responseString = "";
		String urlServer = targetUrl;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		InputStream is = null;
		try {
			URL url = new URL(urlServer);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setChunkedStreamingMode(1024);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("ENCTYPE", "multipart/form-data");
			connection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);

			// Every part below starts after a "--*****" line and ends with the value followed by
			// CRLF; the boundary line written after each value opens the next part.
			outputStream = new DataOutputStream(connection.getOutputStream());

			//
			// write params
			//
			
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			// Free-text fields are written as UTF-8 bytes and their Content-Length is the UTF-8
			// byte count, so a name with non-ASCII letters declares more bytes than characters.
			String firstname = editFirstname.getText().toString().trim();
			Extension.log("firstname=" + firstname);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"firstname\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + firstname.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((firstname + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 

			String lastname = editLastname.getText().toString().trim();
			Extension.log("lastname=" + lastname);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"lastname\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + lastname.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((lastname + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			// Date of birth in the getBirthDate form, for example 1990-5-17.
			String dob = getBirthDate();
			Extension.log("dob=" + dob);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"dob\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + dob.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(dob + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			// "M" or "F", as validateInputs already required before the upload could start.
			String gender = this.gender;
			Extension.log("gender=" + gender);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"gender\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + gender.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(gender + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////
			
			String countrycode = getSelectedCountryCode();
			Extension.log("countrycode=" + countrycode);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"countrycode\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + countrycode.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(countrycode + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 

			/////
			
			String state = getSelectedState();
			Extension.log("state=" + state);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"state\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + state.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(state + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 

			/////
			
			String city = getSelectedCity();
			Extension.log("city=" + city);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"city\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + city.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(city + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 

			/////
		
			String gotram = getGothram();
			Extension.log("gotram=" + gotram);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"gotram\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + gotram.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((gotram + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////

			String sub_caste = getSubCaste();
			Extension.log("sub_caste=" + sub_caste);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"sub_caste\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + sub_caste.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((sub_caste + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////
			
			String star = getStar();
			Extension.log("star=" + star);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"star\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + star.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((star + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////

			String raasi = getRaasi();
			Extension.log("raasi=" + raasi);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"raasi\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + raasi.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((raasi + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////

			String zodiac_sign = getZodiacSign();
			Extension.log("zodiac_sign=" + zodiac_sign);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"zodiac_sign\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + zodiac_sign.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((zodiac_sign + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////

			String kuja_dosham = getKujaDosham();
			Extension.log("kuja_dosham=" + kuja_dosham);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"kuja_dosham\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + kuja_dosham.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(kuja_dosham + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////

			String marital_status = getMaritalStatus();
			Extension.log("marital_status=" + marital_status);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"marital_status\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + marital_status.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(marital_status + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
		
			/////

			String height = getPersonHeight();
			Extension.log("height=" + height);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"height\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + height.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(height + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////
			
			String weight = getPersonWeight();
			Extension.log("weight=" + weight);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"weight\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + weight.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(weight + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 

			/////
			
			String complexion = getComplexion();
			Extension.log("complexion=" + complexion);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"complexion\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + complexion.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(complexion + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////
			
			String settle_abroad = getSettleAbroad();
			Extension.log("settle_abroad=" + settle_abroad);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"settle_abroad\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + settle_abroad.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(settle_abroad + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////
			
			String body_type = getBodyType();
			Extension.log("body_type=" + body_type);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"body_type\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + body_type.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(body_type + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////
			
			String profession_type = getProfessionType();
			Extension.log("profession_type=" + profession_type);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"profession_type\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + profession_type.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(profession_type + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////

			String designation = getDesignation();
			Extension.log("designation=" + designation);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"designation\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + designation.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((designation + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////

			String companyname = getCompanyName();
			Extension.log("companyname=" + companyname);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"companyname\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + companyname.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((companyname + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////

			String education = getEducation();
			Extension.log("education=" + education);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"education\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + education.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(education + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////

			String place_of_birth = getBirthPlace();
			Extension.log("place_of_birth=" + place_of_birth);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"place_of_birth\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + place_of_birth.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((place_of_birth + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////

			String time_of_birth = getBirthTime();
			Extension.log("time_of_birth=" + time_of_birth);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"time_of_birth\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + time_of_birth.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(time_of_birth + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 

			/////

			String income_currency = getIncomeCurrency();
			Extension.log("income_currency=" + income_currency);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"income_currency\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + income_currency.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(income_currency + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 

			/////

			String annual_income = getAnnualIncome();
			Extension.log("annual_income=" + annual_income);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"annual_income\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + annual_income.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(annual_income + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 

			/////

			String matid = profile.matid;
			// Identifies which profile the server updates; it comes from the profile passed in,
			// not from any field on the form.
			Extension.log("matid=" + matid);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"matid\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + matid.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(matid + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
			
			/////

			String phonenumber = getMobileNo();
			// The last text part writes no boundary after it: the photo part opens with its own
			// boundary line, or the closing boundary follows directly.
			Extension.log("phonenumber=" + phonenumber);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"phonenumber\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + phonenumber.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(phonenumber + lineEnd);

			//IMAGE
			
			Bitmap bitmap = null;
			
			// The photo is read back from the image view, so a rotation done with the rotate
			// button is what gets sent.
			if(picAdded)
			{
				Drawable d = imageView.getDrawable();
				BitmapDrawable bd = (BitmapDrawable) d;
				bitmap = bd.getBitmap();
			}
						
			if(bitmap != null)
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// JPEG at quality 70 is base64-encoded with DEFAULT flags, which insert line
				// breaks, and sent as a text part whose length is the encoded string's length.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
				byte[] bitmapdata = stream.toByteArray();
				
				String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);

				outputStream.writeBytes(twoHyphens + boundary + lineEnd); 
				outputStream.writeBytes("Content-Disposition: form-data; name=\"photo\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(base64_image_string + lineEnd);
			}
			// The closing delimiter "--*****--" ends the multipart body.
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			
			outputStream.flush();

			// Reading the response code sends the request and waits for the server's status.
			int serverResponseCode = connection.getResponseCode();
			String serverResponseMessage = connection.getResponseMessage();
			Extension.log("Server Response Code  " + serverResponseCode);
			Extension.log("Server Response Message " + serverResponseMessage);
			
			is = connection.getInputStream();
			
			// The read loop is limited to about 30 seconds from its start, checked between bytes,
			// so a slow reply is cut off and only the part received so far is returned.
			Calendar cal = Calendar.getInstance();
			long start_time = cal.getTime().getTime();
			StringBuffer b = new StringBuffer();
			int ch;

			// Each byte becomes one char, so a reply of plain ASCII such as "success" comes
			// through unchanged.
			while( (ch = is.read()) !=  -1){
				long now_time = Calendar.getInstance().getTime().getTime();
				if(now_time - start_time > 30000)	//allow 30 seconds max
					break;     
				b.append((char)ch);
			}
			responseString = b.toString();
			Extension.log("responseString: " + responseString);	
			
			outputStream.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(outputStream != null)
				try {outputStream.close();} catch (IOException e) {e.printStackTrace();}
			if(is != null)
				try {is.close();} catch (IOException e) {e.printStackTrace();}
			if(connection != null)
				connection.disconnect();
		}
		// Empty when the connection or write failed before any reply was read.
		return responseString;
	}

}
