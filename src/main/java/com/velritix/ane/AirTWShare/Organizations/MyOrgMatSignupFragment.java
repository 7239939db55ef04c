/*
 * Collects a matrimony profile (names, birth date, time and place, location, profession, income,
 * physical details and an optional photo), checks it and posts it to a server as a hand-built
 * multipart body on a background thread. Countries come from a raw JSON resource. When India is
 * the chosen country, the state and city lists are fetched once with a Volley POST, and picking a
 * state refills the city spinner. A submit runs validateInputs, then the internet check, then
 * UploadAsyncTask, which calls uploadDataToServer off the UI thread and passes the reply to
 * onDataSubmitted. That method finishes the host activity when the reply starts with "success".
 * The birth date, birth time and gender are kept in fields that outlive recreation through the
 * saved-state bundle, and pending Volley requests are cancelled when the fragment stops.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JAddresses;
import com.velritix.ane.AirTWShare.Models.JCity;
import com.velritix.ane.AirTWShare.Models.JCountriesData;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.Models.JState;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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

/**
 * Form state lives in the view references bound in onCreateView plus the dob, tob and gender
 * fields. The host must be a MyOrgMatSignupActivity, because several methods cast getActivity() to
 * it.
 */
public class MyOrgMatSignupFragment extends Fragment {

	/**
	 * The state spinner always lists this prompt first, and validateInputs rejects it as a choice.
	 */
	private final String SELECT_PROMPT_STATE = "-- Select State --";
	/**
	 * Heads the city list once a real state is chosen; validateInputs rejects it as a choice.
	 */
	private final String SELECT_PROMPT_CITY = "-- Select City --";
	/**
	 * The only city entry while the state prompt is selected; validateInputs rejects it as a city.
	 */
	private final String NOCITY_PROMPT = "STATE NOT SELECTED!";
	/**
	 * Set by the currency spinner listener: INR for position 0, otherwise the last three
	 * characters of the chosen item. Sent as income_currency, and empty until that listener first
	 * fires.
	 */
	private String mCurrencyCode = "";
	/**
	 * Starts as "M" in onCreate and changes through genderSelected; validateInputs accepts only
	 * "M" or "F", ignoring case.
	 */
	private String gender = "";
	
	EditText editFirstname;
	EditText editLastname;
	EditText editMobileNo;
	/**
	 * Only a tap target and a non-empty check; the date that is sent is built from dobYear,
	 * dobMonth and dobDay, not from this text.
	 */
	EditText editDOB;
	EditText editBirthPlace;
	/**
	 * Tap target for the time picker; the time that is sent comes from tobHour and tobMinute.
	 */
	EditText editTOB;
		
	Spinner spinnerState;
	Spinner spinnerCity;
	Spinner spinnerCountry;
	Spinner spinnerProfessionType;
	Spinner spinnerMaritalStatus;
	Spinner spinnerEducation;
	Spinner spinnerCurrency;
	Spinner spinnerAnnualIncome;
	/**
	 * Sent as the selected item text, with no check in validateInputs.
	 */
	Spinner spinnerHeight;
	Spinner spinnerComplexion;
	Spinner spinnerBodyType;
	
	/**
	 * Shows the income unit: lakhs for the first currency, thousands for any other.
	 */
	TextView labelIncomeDesc;
	
	/**
	 * Bounded to 35..150 in onCreateView, so getPersonWeight always yields a whole number in that
	 * range.
	 */
	NumberPicker npWeight;
	
	/**
	 * Read by getDesignation and sent as designation.
	 */
	EditText editExtra1;
	/**
	 * Read by getCompanyName and sent as companyname.
	 */
	EditText editExtra2;
	TextView labelExtra1;
	TextView labelExtra2;
	
	/**
	 * Holds the picked photo. Once a photo is added its drawable is a BitmapDrawable, which
	 * onClickRotate and the upload cast to.
	 */
	ImageView imageView;
	/**
	 * Hidden in onCreateView and shown only after photoAdded has set a bitmap.
	 */
	ImageButton btnRotate;
	
	/**
	 * These default to the current moment in onCreate, so an untouched form still sends a full
	 * date and time.
	 */
	public int dobYear;
	/**
	 * Zero-based, as Calendar.MONTH is: January is 0, and getBirthDate adds 1 before sending.
	 */
	public int dobMonth;
	public int dobDay;
	/**
	 * 24-hour value taken from HOUR_OF_DAY, so 0..23.
	 */
	public int tobHour;
	public int tobMinute;
	
	/**
	 * Cancelled in onStop together with the addresses tag.
	 */
	private static final String request_tag = "mat_signup_request_tag";
	/**
	 * Endpoint that UploadAsyncTask posts the multipart form to.
	 */
	private static final String URL_submit_individual = "https://api.example/heads/save_matrimony_userinfo.php";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Default the birth date and time to now; a saved bundle below overrides them.
		Calendar c = Calendar.getInstance();
		dobYear = c.get(Calendar.YEAR);
		dobMonth = c.get(Calendar.MONTH);
		dobDay = c.get(Calendar.DAY_OF_MONTH);
		tobHour = c.get(Calendar.HOUR_OF_DAY);
		tobMinute = c.get(Calendar.MINUTE);
		
		// set default gender
		gender = "M";

		if (savedInstanceState != null) { // the form is rebuilt (the device turned): what was picked stays
			// The array holds year, month and day in that order, matching what onSaveInstanceState
			// writes.
			int[] dob = savedInstanceState.getIntArray("dob");
			dobYear = dob[0];
			dobMonth = dob[1];
			dobDay = dob[2];
			tobHour = savedInstanceState.getInt("tob_hour");
			tobMinute = savedInstanceState.getInt("tob_minute");
			gender = savedInstanceState.getString("gender");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Key names and array order must match the reads in onCreate, or the restored date would
		// be shifted.
		outState.putIntArray("dob", new int[] { dobYear, dobMonth, dobDay });
		outState.putInt("tob_hour", tobHour);
		outState.putInt("tob_minute", tobMinute);
		outState.putString("gender", gender);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(
				R.layout.fragment_myorg_mat_signup, container, false);
		
		editFirstname = (EditText)rootView.findViewById(R.id.editFirstname);
		editLastname = (EditText)rootView.findViewById(R.id.editLastname);
		editDOB = (EditText)rootView.findViewById(R.id.editDOB);
		// The date text box and the calendar button both open the same picker, so the text field
		// behaves as a button.
		editDOB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		ImageButton ibDate = (ImageButton)rootView.findViewById(R.id.btnCalendar);
		ibDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		editBirthPlace = (EditText)rootView.findViewById(R.id.editBirthPlace);
		editTOB = (EditText)rootView.findViewById(R.id.editTOB);
		// The time text box and the clock button both open the time picker.
		editTOB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		ImageButton ibTime = (ImageButton)rootView.findViewById(R.id.btnTime);
		ibTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		
		editMobileNo = (EditText)rootView.findViewById(R.id.editMobileNo);
		spinnerCountry = (Spinner)rootView.findViewById(R.id.spinner_country);
		spinnerState = (Spinner)rootView.findViewById(R.id.spinner_state);
		spinnerCity = (Spinner)rootView.findViewById(R.id.spinner_city);
		
		spinnerProfessionType = (Spinner)rootView.findViewById(R.id.spinner_profession_type);
		spinnerMaritalStatus = (Spinner)rootView.findViewById(R.id.spinner_marital_status);
		spinnerEducation = (Spinner)rootView.findViewById(R.id.spinner_education);
		labelIncomeDesc = (TextView)rootView.findViewById(R.id.label_income_desc);
		spinnerCurrency = (Spinner)rootView.findViewById(R.id.spinner_currency);
		spinnerAnnualIncome = (Spinner)rootView.findViewById(R.id.spinner_annual_income);
		spinnerHeight = (Spinner)rootView.findViewById(R.id.spinner_height);
		spinnerComplexion = (Spinner)rootView.findViewById(R.id.spinner_complexion);
		spinnerBodyType = (Spinner)rootView.findViewById(R.id.spinner_body_type);
		
		npWeight = (NumberPicker)rootView.findViewById(R.id.numberPickerWeight);
		// Weight picker bounds; the sent weight is always between 35 and 150.
		npWeight.setMinValue(35);
		npWeight.setMaxValue(150);
		
		editExtra1 = (EditText)rootView.findViewById(R.id.edit_extra_1);
		editExtra2 = (EditText)rootView.findViewById(R.id.edit_extra_2);
		labelExtra1 = (TextView)rootView.findViewById(R.id.label_extra_1);
		labelExtra2 = (TextView)rootView.findViewById(R.id.label_extra_2);
		
		imageView = (ImageView) rootView.findViewById(R.id.imageview1);
		btnRotate = (ImageButton) rootView.findViewById(R.id.btn_rotate);
		btnRotate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickRotate();
			}
		});
		// Stays hidden until a photo exists, so rotation is never offered on the placeholder
		// image.
		btnRotate.setVisibility(View.GONE);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The org item may be null; then organisation_id is sent empty, and a successful save
		// stores the returned id through Utils.setMatId.
		mOrgItem = ((MyOrgMatSignupActivity) getActivity()).getOrgItem();
		// The country adapter below needs countries to be non-null; it stays null when the raw
		// resource reads as empty.
		if (countries == null) {
			loadCountries();
		}
		
		spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is taken to be rupees; any other item must end with its three-letter
				// code.
				if (position == 0) {
					// Indian Rupee
					labelIncomeDesc.setText("(in Lakhs per annum)");
					mCurrencyCode = "INR";
				} else {
					labelIncomeDesc.setText("(in Thousands per annum)");
					// the currency code is the last three characters
					String str = spinnerCurrency.getSelectedItem().toString();
					// For an item whose text ends in "USD" this keeps "USD". A text shorter than
					// three characters would throw here.
					str = str.substring(str.length() - 3);
					mCurrencyCode = str;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		// Country names come from the parsed raw resource, in its order.
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, countries.getCountryNames());
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(countryAdapter);
		// Defaults to India. The selection listener below then fetches states and cities when the
		// spinner first reports its selection.
		spinnerCountry.setSelection(countries.getIndexForCountry("India"));
		spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Matches on the displayed text, ignoring case. Any other country disables state
				// and city, so getSelectedState and getSelectedCity return "" and validateInputs
				// skips the location checks.
				boolean india = spinnerCountry.getSelectedItem().toString().equalsIgnoreCase("india");
				if (india) {
					fetchAddresses();
				} else {
					invalidateLocalitiesSpinner();
				}
				spinnerState.setEnabled(india);
				spinnerCity.setEnabled(india);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		// City stays disabled until populateCitySpinner enables it after a state selection.
		spinnerCity.setEnabled(false);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each time the fragment starts, the currency resets to the first entry, which sets INR
		// and the lakhs label through the listener.
		spinnerCurrency.setSelection(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume warns with a dialog if the device is offline; nothing else is blocked.
		checkInternet();
	}

	@Override
	public void onStop() {
		// requestQ is created lazily in fetchAddresses, so it may be null. Cancelling stops Volley
		// from delivering responses after the fragment has stopped.
		if (requestQ != null) {
			requestQ.cancelAll(request_tag);
			requestQ.cancelAll(request_tag_addresses);
		}
		super.onStop();
	}
	
	final void onClickRotate() {
		// picAdded is set only when photoAdded placed a bitmap, so the cast below sees a
		// BitmapDrawable.
		if (picAdded) {
			Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
			Matrix matrix = new Matrix();
			// Each tap turns the image 90 degrees clockwise, so four taps restore the original
			// orientation.
			matrix.postRotate(90);
			Bitmap rotated = null;
			try {
				// The new bitmap has width and height swapped, for example 512x384 becomes
				// 384x512. If creation fails, the image is left unchanged.
				rotated = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} catch (Exception e) {
				Extension.log("Error while rotating bitmap: " + e.getMessage());
			}
			if (rotated != null) {
				imageView.setImageBitmap(rotated);
			}
		}
	}
	
	final void checkInternet() {
		// Only warns through a dialog; callers must check connectivity again themselves, as
		// submitForm does.
		if (!Utils.isInternetConnected(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
	 * The picker lives in the host activity, which is why the cast to MyOrgMatSignupActivity is
	 * required.
	 */
	final void showDatePicker() {
		((MyOrgMatSignupActivity) getActivity()).showDatePicker();
	}
	
	final void showTimePicker() {
		((MyOrgMatSignupActivity) getActivity()).showTimePicker();
	}
	
	/**
	 * Reads the raw countries JSON into one string and parses it into countries. If the read
	 * fails, json stays "" and countries keeps its previous value.
	 */
	final void loadCountries() {
		InputStream is = null;
		String json = "";
		try {
			is = this.getResources().openRawResource(R.raw.countries);
			json = Utils.loadTextFile(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally so a failed read does not leave it open.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Only non-empty text is parsed, so an unreadable resource leaves countries null rather
		// than empty.
		if (!TextUtils.isEmpty(json)) {
			countries = new JCountriesData();
			countries.parseJson(json);
		}
	}
	
	/**
	 * Loads countries on demand and returns the fixed code "263" when they still cannot be loaded.
	 */
	final String getCodeForCountry(String country) {
		if (countries == null) {
			loadCountries();
		}
		return countries != null ? countries.getCodeForCountry(country) : "263";
	}
	
	final String getGothram() {
		String gothram = "";
		// Looked up through the activity's view tree; when the view is absent the method returns
		// "" instead of failing.
		EditText et = (EditText)getActivity().findViewById(R.id.editGothram);
		if (et != null) {
			gothram = et.getText().toString().trim();
		}
		return gothram;
	}
	
	final String getAge() {
		// Age comes from Utils.getAge using the stored year, zero-based month and day.
		return String.valueOf(Utils.getAge(dobYear, dobMonth, dobDay));
	}

	final String getEducation() {
		return spinnerEducation.getSelectedItem().toString(); 
	}
	
	final String getBirthPlace() {
		return editBirthPlace.getText().toString().trim();
	}
	
	final String getBirthDate() {
		// No zero padding: year 1990, dobMonth 4 and day 7 give "1990-5-7".
		return String.format(Locale.getDefault(), "%d-%d-%d", dobYear, dobMonth + 1, dobDay);
	}

	final String getBirthTime() {
		// No zero padding: hour 9 and minute 5 give "9:5".
		return String.valueOf(tobHour) + ":" + String.valueOf(tobMinute);
	}
	
	final String getMobileNo() {
		return editMobileNo.getText().toString().trim();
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
	
	final String getBodyType() {
		return spinnerBodyType.getSelectedItem().toString();
	}
	
	final String getSettleAbroad() {
		String abroad = "false";
		// A missing switch gives "false"; otherwise the checked state is sent as the text "true"
		// or "false".
		Switch sw = (Switch)getActivity().findViewById(R.id.switchSettleAbroad);
		if (sw != null) {
			if (sw.isChecked()) {
				abroad = "true";
			} else {
				abroad = "false";
			}
		}
		return abroad;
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
	
	final String getKujaDosham() {
		String dosham = "false";
		// Same rule as getSettleAbroad: absent switch gives "false", else the checked state as
		// text.
		Switch sw = (Switch)getActivity().findViewById(R.id.switchKujaDosham);
		if (sw != null) {
			if (sw.isChecked()) {
				dosham = "true";
			} else {
				dosham = "false";
			}
		}
		return dosham;
	}
	
	final String getZodiacSign() {
		String zodiac = "";
		EditText et = (EditText)getActivity().findViewById(R.id.editZodiacSign);
		if (et != null) {
			zodiac = et.getText().toString().trim();
		}
		return zodiac;
	}

	final String getRaasi() {
		String raasi = "";
		EditText et = (EditText)getActivity().findViewById(R.id.editRaasi);
		if (et != null) {
			raasi = et.getText().toString().trim();
		}
		return raasi;
	}

	final String getStar() {
		String star = "";
		EditText et = (EditText)getActivity().findViewById(R.id.editStar);
		if (et != null) {
			star = et.getText().toString().trim();
		}
		return star;
	}

	final String getSubCaste() {
		String subcaste = "";
		EditText et = (EditText)getActivity().findViewById(R.id.editSubCaste);
		if (et != null) {
			subcaste = et.getText().toString().trim();
		}
		return subcaste;
	}

	/**
	 * The prompt comes first, then the state names in the order of jad.states. jad must already be
	 * loaded.
	 */
	private List<String> getStatesList() {
		List<String> states = new ArrayList<String>();
		states.add(SELECT_PROMPT_STATE);
		for (JState state : jad.states) {
			states.add(state.state_name);
		}
		return states;
	}
	
	/**
	 * For the state prompt, returns the single NOCITY_PROMPT entry. For a state matched ignoring
	 * case, returns the city prompt followed by its cities. When no state matches, the list is
	 * empty.
	 */
	private List<String> getCityList(String selected_state) {
		List<String> cities = new ArrayList<String>();
		if (!selected_state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
			for (int i=0; i< jad.states.size(); i++) {
				JState state = jad.states.get(i);
				if (state.state_name.equalsIgnoreCase(selected_state)) {
					cities.add(SELECT_PROMPT_CITY);
					for (JCity city : state.cities) {
						cities.add(city.city_name);
					}
					break;
				}
			}
		} else {
			cities.add(NOCITY_PROMPT);
		}
		return cities;
	}
	
	/**
	 * Called from the state listener on every state selection, the prompt included, so the city
	 * spinner is enabled even while it shows only NOCITY_PROMPT.
	 */
	private void populateCitySpinner(String state) {
		spinnerCity.setEnabled(true);
		invalidateLocalitiesSpinner();
		// Relies on the adapter that initStateCityAdapters installed; its growable list allows
		// clear and addAll.
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerCity.getAdapter();
		adapter.clear();
		adapter.addAll(getCityList(state));
		adapter.notifyDataSetChanged();
		// Position 0 is always a prompt entry, so the user must choose a city explicitly.
		spinnerCity.setSelection(0);
	}
	
	private void invalidateLocalitiesSpinner() {}

	final String getSelectedCountry() {
		return spinnerCountry.getSelectedItem().toString();
	}
	
	final String getSelectedState() {
		String state = "";
		// A disabled state spinner (a non-India country) yields "", which is sent as an empty
		// state.
		if (spinnerState.isEnabled()) {
			state = spinnerState.getSelectedItem().toString();
		}
		return state;
	}
	
	final String getSelectedCity() {
		String city = "";
		if (spinnerCity.isEnabled()) {
			city = spinnerCity.getSelectedItem().toString();
		}
		return city;
	}
	
	final String getSelectedCountryCode() {
		// Needs countries to be loaded; the code is looked up by the displayed country name.
		return countries.getCodeForCountry(getSelectedCountry());
	}
	
	/**
	 * Stores the gender chosen outside the fragment; validateInputs accepts only "M" or "F".
	 */
	public final void genderSelected(String selection) {
		gender = selection;
	}
	
	/***
	 * Networking code starts
	 ***/

	JOrgItem mOrgItem;
    /**
     * Created on the first address fetch and cancelled in onStop.
     */
    RequestQueue requestQ;

    final void setupRequestQueue() {
        // Built on the application context, so the queue does not hold a reference to the
        // activity.
        requestQ = Volley.newRequestQueue(getActivity().getApplicationContext());
    }
	
    final void showBusy(boolean flag) {
		if (flag) {
			// Progressor is shown and dismissed through static calls, so every show(true) needs a
			// matching show(false) on each path.
			Progressor.show(getActivity(), "", "Please wait...");
		} else {
			Progressor.dismiss();
		}
	}
    
    final void showToast(String msg) {
    	Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Checks run in order and stop at the first failing field, with one toast naming it. State and
     * city failures return at once; the others set valid to false and fall through to the final
     * return.
     */
    final boolean validateInputs() {
    	boolean valid = true;
    	
    	// check firstname
		String name = editFirstname.getText().toString().trim();
		if (name == null || name.isEmpty()) {
			showToast("Please enter Your First Name!");
			valid = false;
		} else {
			// check lastname
			name = editLastname.getText().toString().trim();
			if (name == null || name.isEmpty()) {
				showToast("Please enter Your Last Name!");
				valid = false;
			} else {
				String dob = editDOB.getText().toString().trim();
				// Only the DOB text box is checked; the dob fields always hold some date, because
				// onCreate sets them to today.
				if (dob == null || dob.isEmpty() || dob.length() < 1) {
					showToast("Please select Date of Birth");
					valid = false;
				} else if (gender.isEmpty() || (!gender.equalsIgnoreCase("M") && !gender.equalsIgnoreCase("F"))) {
					showToast("Please select your Gender");
					valid = false;
				} else {
					// State and city are required only when the country is India, matching when
					// those spinners are enabled.
					if (spinnerCountry.getSelectedItem().toString().trim().equalsIgnoreCase("india")) {
						Object stateItem = spinnerState.getSelectedItem(); // none when the states did not load
						String state = stateItem == null ? "" : stateItem.toString().trim();
						if (state == null || state.isEmpty() || state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
							showToast("Please select a state!");
							return false;
						}
						String city = spinnerCity.getSelectedItem().toString().trim();
						// Both prompt strings count as no selection, so a city must be picked
						// after choosing a state.
						if (city == null || city.isEmpty() || city.equalsIgnoreCase(SELECT_PROMPT_CITY) || city.equalsIgnoreCase(NOCITY_PROMPT)) {
							showToast("Please select a city!");
							return false;
						}
					}
					// The "-- Select --" entry counts as no profession chosen.
					if (TextUtils.equals(spinnerProfessionType.getSelectedItem().toString(), "-- Select --")) {
						showToast("Please select Profession Type!");
						valid = false;
					} else {
						// Annual Income
						String income = spinnerAnnualIncome.getSelectedItem().toString().trim();
						// The entries "INR" and "USD:" are treated as not chosen, as is an empty
						// entry.
						if (income.isEmpty() || income.length() < 1
								|| TextUtils.equals(income, "INR") || TextUtils.equals(income, "USD:")) {
							showToast("Please select Annual Income");
							valid = false;
						}
					}
				}
			}
		}
		return valid;
    }
    
    /**
     * True only while the image view holds a picked photo; both the rotation and the photo part of
     * the upload depend on it.
     */
    boolean picAdded = false;
    final  public void photoAdded(Bitmap picked) {
		
		// The picked bitmap is rescaled through Utils to 512x512 limits before it is shown and
		// later uploaded.
		Bitmap bitmap = Utils.rescaleBitmapForDimension(picked, 512, 512);
		
		// Reset first so that a rescale returning null leaves the flag false, and the upload omits
		// the photo.
		picAdded = false;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			picAdded = true;
			btnRotate.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * The reply is split on commas. For "success,42" parts is ["success","42"], and 42 is stored
	 * as the mat id when there is no org item. Any other reply, including "" from a failed upload,
	 * which splits to an empty array, shows the error dialog.
	 */
	final void onDataSubmitted(String response) {
		String[] parts = TextUtils.split(response, ",");
		if (parts.length >= 1 && TextUtils.equals(parts[0], "success")) {
			showToast("Profile saved successfully!");
			// "success,<matid>": the member's own profile (signup outside an organisation)
			// becomes the one the matrimony screens open by default (Utils.getMatId)
			if (mOrgItem == null && parts.length >= 2)
				Utils.setMatId(getActivity(), parts[1].trim());

			// Closes the host screen only after a success reply; on error the form stays open so
			// it can be submitted again.
			getActivity().finish();
			
		} else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle("Error");
	        builder.setIcon(android.R.drawable.ic_dialog_alert);
	        builder.setMessage("Error occurred while saving data to server!\nYour changes may not be saved!");
	        builder.setCancelable(false);
	        builder.setPositiveButton("Ok",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                    }
	                });
	        builder.create().show();
		}
	}
    
    /**
     * checkInternet only warns through a dialog; the second connectivity check decides whether the
     * upload actually starts.
     */
    public final void submitForm() {
		if (validateInputs()) {
			// Check Internet Connection
			checkInternet();
				
			if (Utils.isInternetConnected(getActivity())) {
				// Each submit builds a new task, because an AsyncTask instance can run only once.
				new MyOrgMatSignupFragment.UploadAsyncTask().execute();
			}
		}
	}
    
    /**
     * Non-static inner class, so the background work reads this fragment's views and fields
     * directly.
     */
    private class UploadAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			
			// Returns the server's reply text, or "" when the request threw.
			String result = uploadDataToServer(URL_submit_individual);
			Extension.log("uploadDataToServer():result: " + result);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the busy dialog shows before any
			// network work begins.
			showBusy(true);
		}

		@Override
		protected void onPostExecute(String result) {
			// The busy dialog is dismissed before the attachment check, so it never stays up after
			// the screen has gone.
			showBusy(false);
			if (!isAdded()) return; // the screen was left (or turned) while saving
			onDataSubmitted(result);
		}
	}
	
    /**
     * Re-reads the UTF-8 bytes as ISO-8859-1 so that each char holds exactly one byte. writeBytes
     * then sends the real UTF-8 bytes. For example, "é" becomes two chars (C3 A9), so the part's
     * Content-Length counts 2 bytes.
     */
    private static String utf8(String s) throws IOException {
    	return new String(s.getBytes("UTF-8"), "ISO-8859-1");
    }

    /**
     * Writes each field as a multipart part (boundary line, disposition, content type, length,
     * blank line, value), then reads the whole reply. Any exception is printed and the method
     * returns "".
     */
    public String uploadDataToServer(String targetUrl) {
    	String responseString = "";
    	
		String urlServer = targetUrl;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// Each part opens with "--*****". The body ends with "--*****--", which is written before
		// the photo or after it.
		String boundary = "*****";
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		InputStream is = null;
    	
    	try {
		        URL url = new URL(urlServer);
		        connection = (HttpURLConnection) url.openConnection();
		        connection.setDoInput(true);
		        connection.setDoOutput(true);
		        connection.setUseCaches(false);
	
		        // Chunked mode streams the body in 1024-byte chunks, so the total length need not
		        // be known before writing.
		        connection.setChunkedStreamingMode(1024);
	
		        connection.setRequestMethod("POST");
		        connection.setRequestProperty("Connection", "Keep-Alive");
		        // Only Content-Type carries the boundary the server parses; it must match the
		        // boundary written between parts.
		        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
		        connection
		                .setRequestProperty("Content-Type", "multipart/form-data; boundary="
		                        + boundary);
	
		        outputStream = new DataOutputStream(
		                connection.getOutputStream());
		        
		        // firstname
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        // Free-text fields go through utf8 because writeBytes keeps only the low byte of
		        // each char.
		        String firstname = utf8(editFirstname.getText().toString().trim());
		        
		        Extension.log("firstname=" + firstname);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"firstname\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        // The per-part length equals the value's byte count, since after utf8 each char is
		        // one byte.
		        outputStream.writeBytes("Content-Length: " + firstname.length() + lineEnd); 
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(firstname + lineEnd);
	
		        // lastname
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String lastname = utf8(editLastname.getText().toString().trim());
		        Extension.log("lastname=" + lastname);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"lastname\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + lastname.length() + lineEnd); 
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(lastname + lineEnd);
	
		        // dob
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        // Built from the dob fields in year-month-day form without padding, not from the
		        // date text box.
		        String dob = getBirthDate();
		        Extension.log("dob=" + dob);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"dob\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + dob.length() + lineEnd); 
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(dob + lineEnd);
		        
		        // age
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String age = getAge();
		        Extension.log("age=" + age);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"age\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + age.length() + lineEnd); 
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(age + lineEnd);
		        
		        // gender
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        Extension.log("gender=" + gender);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"gender\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + gender.length() + lineEnd); 
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(gender + lineEnd);
		        
		        // countrycode
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        // Looked up from the parsed countries by the selected country name.
		        String countrycode = getSelectedCountryCode();
		        Extension.log("countrycode=" + countrycode);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"countrycode\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + countrycode.length() + lineEnd); 
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(countrycode + lineEnd);
	
		        // state
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        // Empty when the state spinner is disabled, so a non-India profile sends an empty
		        // state part.
		        String state = utf8(getSelectedState());
		        Extension.log("state=" + state);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"state\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + state.length() + lineEnd); 
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(state + lineEnd);
	
		        // city
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        // Empty when the city spinner is disabled, as with the state.
		        String city = utf8(getSelectedCity());
		        Extension.log("city=" + city);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"city\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + city.length() + lineEnd); 
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(city + lineEnd);
		        
		        // gothram
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String gotram = utf8(getGothram());
		        Extension.log("gotram=" + gotram);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"gotram\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + gotram.length() + lineEnd); 
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(gotram + lineEnd);
		        
		        // sub_caste
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String sub_caste = utf8(getSubCaste());
		        Extension.log("sub_caste=" + sub_caste);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"sub_caste\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + sub_caste.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(sub_caste + lineEnd);
		        
		        // star
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String star = utf8(getStar());
		        Extension.log("star=" + star);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"star\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + star.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(star + lineEnd);
		        
		        // raasi
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String raasi = utf8(getRaasi());
		        Extension.log("raasi=" + raasi);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"raasi\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + raasi.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(raasi + lineEnd);
		        
		        // zodiac_sign
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String zodiac_sign = utf8(getZodiacSign());
		        Extension.log("zodiac_sign=" + zodiac_sign);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"zodiac_sign\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + zodiac_sign.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(zodiac_sign + lineEnd);
		        
		        // kuja_dosham
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        // Sent as the text "true" or "false" from the switch.
		        String kuja_dosham = getKujaDosham();
		        Extension.log("kuja_dosham=" + kuja_dosham);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"kuja_dosham\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + kuja_dosham.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(kuja_dosham + lineEnd);
		        
		        // marital_status
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String marital_status = getMaritalStatus();
		        Extension.log("marital_status=" + marital_status);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"marital_status\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + marital_status.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(marital_status + lineEnd);
		        
		        // height
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String height = getPersonHeight();
		        Extension.log("height=" + height);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"height\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + height.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(height + lineEnd);
		        
		        // weight
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        // Whole number from the weight picker, within 35..150.
		        String weight = getPersonWeight();
		        Extension.log("weight=" + weight);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"weight\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + weight.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(weight + lineEnd);
		        
		        // complexion
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String complexion = getComplexion();
		        Extension.log("complexion=" + complexion);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"complexion\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + complexion.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(complexion + lineEnd);
		        
		        // settle_abroad
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String settle_abroad = getSettleAbroad();
		        Extension.log("settle_abroad=" + settle_abroad);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"settle_abroad\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + settle_abroad.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(settle_abroad + lineEnd);

		        // body_type
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String body_type = getBodyType();
		        Extension.log("body_type=" + body_type);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"body_type\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + body_type.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(body_type + lineEnd);
		        
		        // user_id
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        // The member id comes from Utils for the signed-in user; every upload sends it.
		        String user_id = Utils.getMemberId(getActivity());
		        Extension.log("user_id=" + user_id);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + user_id.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(user_id + lineEnd);

		        // organisation_id (empty for a signup made outside an organisation, MatSignupActivity)
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String organisation_id = (mOrgItem != null) ? String.valueOf(mOrgItem.organisation_id) : "";
		        Extension.log("organisation_id=" + organisation_id);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"organisation_id\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + organisation_id.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(organisation_id + lineEnd);
		        
		        // profession_type
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String profession_type = getProfessionType();
		        Extension.log("profession_type=" + profession_type);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"profession_type\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + profession_type.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(profession_type + lineEnd);

		        // designation
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String designation = utf8(getDesignation());
		        Extension.log("designation=" + designation);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"designation\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + designation.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(designation + lineEnd);
		        
		        // companyname
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String companyname = utf8(getCompanyName());
		        Extension.log("companyname=" + companyname);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"companyname\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + companyname.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(companyname + lineEnd);

		        // education
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String education = getEducation();
		        Extension.log("education=" + education);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"education\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + education.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(education + lineEnd);

		        // place_of_birth
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String place_of_birth = utf8(getBirthPlace());
		        Extension.log("place_of_birth=" + place_of_birth);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"place_of_birth\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + place_of_birth.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(place_of_birth + lineEnd);

		        // time_of_birth
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String time_of_birth = getBirthTime();
		        Extension.log("time_of_birth=" + time_of_birth);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"time_of_birth\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + time_of_birth.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(time_of_birth + lineEnd);

		        // income_currency
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        // Holds whatever the currency listener last set; it is "" if that listener has not
		        // fired.
		        String income_currency = getIncomeCurrency();
		        Extension.log("income_currency=" + income_currency);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"income_currency\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + income_currency.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(income_currency + lineEnd);
		        
		        // annual_income
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        String annual_income = getAnnualIncome();
		        Extension.log("annual_income=" + annual_income);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"annual_income\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + annual_income.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(annual_income + lineEnd);
		        
		        // phonenumber
		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        // Phone number is sent without the utf8 step and is not checked by validateInputs.
		        String phonenumber = getMobileNo();
		        Extension.log("phonenumber=" + phonenumber);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"phonenumber\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
		        outputStream.writeBytes("Content-Length: " + phonenumber.length() + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        outputStream.writeBytes(phonenumber + lineEnd);
		        
		        // photo
		        outputStream.writeBytes(twoHyphens + boundary + (picAdded ? "" : twoHyphens) + lineEnd);
		        Bitmap bitmap = null;
		        // The image view's drawable is a BitmapDrawable whenever picAdded is true, because
		        // photoAdded and onClickRotate set it through setImageBitmap.
		        if (picAdded) {
		        	Drawable d = imageView.getDrawable();
	    			BitmapDrawable bd = (BitmapDrawable) d;
		            bitmap = bd.getBitmap();
		        }
		        if (bitmap != null) {
		        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
			        // JPEG at quality 70, then Base64 text. Base64.DEFAULT inserts line breaks,
			        // and the Content-Length below counts them.
			        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
			        byte[] bitmapdata = stream.toByteArray();
			        String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);
			        
			        outputStream.writeBytes("Content-Disposition: form-data; name=\"photo\"" + lineEnd);
			        outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			        outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
			        outputStream.writeBytes(lineEnd);
			        outputStream.writeBytes(base64_image_string + lineEnd);
			        
			        // Closes the multipart body after the photo part.
			        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		        }
		        
		        // The reply code is read only after the body has been flushed, because reading it
		        // completes the request.
		        outputStream.flush();

		        // Responses from the server (code and message)
		        int serverResponseCode = connection.getResponseCode();
		        String serverResponseMessage = connection.getResponseMessage();
	
		        Extension.log("Server Response Code  " + serverResponseCode);
		        Extension.log("Server Response Message " + serverResponseMessage);

		        is = connection.getInputStream();
        		int ch;

        		Calendar cal = Calendar.getInstance();
        		long start_time = cal.getTime().getTime();
        		
        		StringBuffer b = new StringBuffer();
        		// Each byte becomes one char, so the reply is read as single-byte text; "success"
        		// in onDataSubmitted compares as plain ASCII.
        		while( ((ch = is.read()) != -1) && ((cal.getTime().getTime() - start_time) <= 30000) ){b.append( (char)ch ); }
        		responseString = b.toString();
        		Extension.log( "responseString: " + responseString );

		        outputStream.close();
    	} catch (Exception e) {
    		e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) outputStream.close();
				// The finally block closes both streams even when an exception skipped the close
				// inside try.
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Releases the connection on every path.
			if (connection != null) connection.disconnect();
		}
        
        return responseString;
    }
    
    /***
     * Networking code ends
     ***/
    
    /*** JAddresses ***/
    
    private static final String URL_get_addresses = "http://api.example/heads/get_addressjson.php";
    /**
     * Tags the address request so that onStop can cancel it.
     */
    private static final String request_tag_addresses = "addresses_request_tag";
    /**
     * Parsed state and city tree; it stays null until a fetch succeeds and is reused by later
     * India selections.
     */
    JAddresses jad = null;
    /**
     * Filled from the raw resource by loadCountries; null when that resource reads as empty.
     */
    JCountriesData countries = null;

	final void onAddressLoaded(String json) {
		// parseJson can return null; the code then leaves the spinners untouched, and the next
		// India selection fetches again.
		jad = JAddresses.parseJson(json);
		if (jad != null) {
			initStateCityAdapters();
		}
	}
	
	/**
	 * Installs fresh adapters each time. The state listener fires for the initial prompt selection
	 * as well, which fills the city spinner with NOCITY_PROMPT.
	 */
	final void initStateCityAdapters() {
		
		// For STATES
		ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getActivity(),
				 android.R.layout.simple_spinner_item, getStatesList());
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerState.setAdapter(stateAdapter);
		spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// populate cities spinner accordingly
				String selState = spinnerState.getSelectedItem().toString(); 
				populateCitySpinner(selState);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// For CITIES
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(getActivity(),
				 android.R.layout.simple_spinner_item, new ArrayList<String>());
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCity.setAdapter(cityAdapter);
		spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		invalidateLocalitiesSpinner();
	}
	
	final void fetchAddresses() {
		
		// A cached tree with at least one state skips the network. An empty or missing tree
		// triggers a fetch when online, or an offline warning otherwise.
		if (jad != null && jad.states.size() > 0) {
			initStateCityAdapters();
		} else {
			
			if (!Utils.isInternetConnected(getActivity())) {
				checkInternet();
			} else {
				// Dismissed in both the success and error listeners, so the busy dialog always
				// closes once Volley answers.
				showBusy(true);
				
				if (requestQ == null) {
					setupRequestQueue();
				}
				StringRequest req = new StringRequest(Request.Method.POST,
						URL_get_addresses,
						new Response.Listener<String>() {
							@Override
			                public void onResponse(String response) {
			                	showBusy(false);
			                	Extension.log("SUCCESS RESPONSE: " + response);
								onAddressLoaded(response);
			                }
			            }, new Response.ErrorListener() {
							@Override
			                public void onErrorResponse(VolleyError error) {
								showBusy(false);
			                	Extension.log("ERROR RESPONSE: " + error.getMessage());
								// Only a toast is shown; jad stays as it was, so choosing India
								// again retries the fetch.
								showToast("Error connecting to server!\nPlease check your internet connection and try again.");
			                }
			            }) {

			    @Override
			    protected Map<String, String> getParams() throws AuthFailureError { 
			    	Map<String, String> params = new HashMap<String, String>();
			    	// The server receives a single form parameter, get=address.
			    	params.put("get", "address");
		        	Utils.dumpParams(URL_get_addresses, params);
					return params;
			    }
				};

				req.setTag(request_tag_addresses);
				// 10 sec timeout 
				req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2));
				// The tagged request joins the queue and is cancelled in onStop if it is still
				// pending.
				requestQ.add(req);
			}
		}
	}

    /*** Done with JAddresses stuff ***/

}
