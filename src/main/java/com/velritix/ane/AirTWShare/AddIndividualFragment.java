package com.velritix.ane.AirTWShare;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Models.JAddresses;
import com.velritix.ane.AirTWShare.Models.JCasteData;
import com.velritix.ane.AirTWShare.Models.JCity;
import com.velritix.ane.AirTWShare.Models.JCommonData;
import com.velritix.ane.AirTWShare.Models.JCountriesData;
import com.velritix.ane.AirTWShare.Models.JLanguageData;
import com.velritix.ane.AirTWShare.Models.JReligionData;
import com.velritix.ane.AirTWShare.Models.JState;
import com.velritix.ane.AirTWShare.util.CSearchFilter;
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
 * Form for registering one individual. Religions, languages and countries come from raw resources;
 * communities and addresses are fetched over the network; the form is submitted as a hand-built
 * multipart POST.
 */
public class AddIndividualFragment extends Fragment {

	private static final String URL_get_communities =
			"https://registry.example/heads/get_communityjson.php";
	private static final String URL_submit_individual =
			"https://registry.example/heads/save_community_individual.php";
	private static final String URL_get_addresses =
			"https://registry.example/heads/get_addressjson.php";

	Spinner
		spinnerReligion,
		spinnerLanguage,
		spinnerCast,
		spinnerCountry,
		spinnerState,
		spinnerCity,
		spinnerLocality,
		spinnerEduUnderGraduate,
		spinnerEduGraduate,
		spinnerEduHigher,
		spinnerProfessionType;

	EditText
		editSurname, editName, editDOB, editPhone, editEmail, editPassword, editExtra1, editExtra2;

	TextView labelExtra1, labelExtra2;

	ImageView imageView;

	ImageButton btnRotate;

	/**
	 * These prompt texts are matched again in getCityList and validateInputs, so a change must
	 * keep every use identical. NOCITY_PROMPT is the only entry in the city list while no state is
	 * chosen.
	 */
	private final String
		SELECT_PROMPT_STATE = "-- Select State --",
		SELECT_PROMPT_CITY = "-- Select City --",
		NOCITY_PROMPT = "STATE NOT SELECTED!"
	;

	JReligionData rd = null;
	JLanguageData ld = null;
	JCasteData cd = null;
	JAddresses jad = null;
	JCountriesData countries = null;

	Handler mHandler = new Handler();
	private static final String
		request_tag_cast = "caste_request_tag",
		request_tag_addresses = "addresses_request_tag"
	;

	/**
	 * dobMonth is zero-based, as Calendar.MONTH is, and gets 1 added only when formatted for
	 * upload.
	 */
	public int dobYear, dobMonth, dobDay;

	private String gender = "";
	/**
	 * Set only after a community list has arrived. Until then validateInputs treats the community
	 * as empty and rejects the form.
	 */
	private boolean castePopulated = false;
	/**
	 * True only while imageView holds a BitmapDrawable set by photoAdded. Rotation and upload cast
	 * the drawable on that basis.
	 */
	private boolean picAdded = false;
	/**
	 * Filled from the upload response and handed to the activity in postDataSubmission. They keep
	 * their earlier values if the response has fewer than three parts.
	 */
	private String individual_id = "";
	private String global_id = "";

	/**
	 * Recorded while the ids are resolved for upload, then written into the search filters after
	 * submission.
	 */
	private String
		submited_religion_name,
		submited_lang_name,
		submited_caste_name,
		submited_religion_id,
		submited_lang_id,
		submited_caste_id
	;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The date of birth defaults to today until the activity's date picker changes these
		// fields.
		final Calendar c = Calendar.getInstance();
		dobYear = c.get(Calendar.YEAR);
		dobMonth = c.get(Calendar.MONTH);
		dobDay = c.get(Calendar.DAY_OF_MONTH);
		if (savedInstanceState != null) { // the form is rebuilt (the device turned): what was picked stays
			int[] dob = savedInstanceState.getIntArray("dob");
			dobYear = dob[0];
			dobMonth = dob[1];
			dobDay = dob[2];
			gender = savedInstanceState.getString("gender");
		}
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntArray("dob", new int[] { dobYear, dobMonth, dobDay });
		outState.putString("gender", gender);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_individual, container, false);
		spinnerReligion = (Spinner) rootView.findViewById(R.id.spinner_religion);
		spinnerLanguage = (Spinner) rootView.findViewById(R.id.spinner_language);
		spinnerCast = (Spinner) rootView.findViewById(R.id.spinner_cast);
		spinnerCountry = (Spinner) rootView.findViewById(R.id.spinner_country);
		spinnerState = (Spinner) rootView.findViewById(R.id.spinner_state);
		spinnerCity = (Spinner) rootView.findViewById(R.id.spinner_city);
		spinnerLocality = (Spinner) rootView.findViewById(R.id.spinner_locality);
		spinnerEduUnderGraduate = (Spinner) rootView.findViewById(R.id.spinner_edu_under_graduate);
		spinnerEduGraduate = (Spinner) rootView.findViewById(R.id.spinner_edu_graduate);
		spinnerEduHigher = (Spinner) rootView.findViewById(R.id.spinner_edu_higher);
		spinnerProfessionType = (Spinner) rootView.findViewById(R.id.spinner_profession_type);

		// State and locality start disabled. The country selection callback and the populate
		// methods enable them once addresses are available.
		spinnerState.setEnabled(false);
		spinnerLocality.setEnabled(false);

		editSurname = (EditText) rootView.findViewById(R.id.edit_surname);
		editName = (EditText) rootView.findViewById(R.id.edit_name);
		editPhone = (EditText) rootView.findViewById(R.id.edit_phoneno);
		editEmail = (EditText) rootView.findViewById(R.id.edit_email);
		editExtra1 = (EditText) rootView.findViewById(R.id.edit_extra_1);
		editExtra2 = (EditText) rootView.findViewById(R.id.edit_extra_2);

		labelExtra1 = (TextView) rootView.findViewById(R.id.label_extra_1);
		labelExtra2 = (TextView) rootView.findViewById(R.id.label_extra_2);

		editPassword = (EditText) rootView.findViewById(R.id.edit_password);

		editDOB = (EditText) rootView.findViewById(R.id.editDOB);
		editDOB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		ImageButton ibDate = (ImageButton) rootView.findViewById(R.id.btnCalendar);
		ibDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		imageView = (ImageView) rootView.findViewById(R.id.imageview1);

		spinnerEduUnderGraduate.setSelection(0);
		spinnerEduGraduate.setSelection(0);
		spinnerEduHigher.setSelection(0);

		btnRotate = (ImageButton) rootView.findViewById(R.id.btn_rotate);
		btnRotate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickRotate();
			}
		});
		// Hidden until photoAdded shows it, since rotating needs a bitmap in imageView.
		btnRotate.setVisibility(View.GONE);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		InputStream is = null;
		String json = "";
		try {
			is = getResources().openRawResource(R.raw.religions);
			json = Utils.loadTextFile(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If the resource could not be read, json stays "" and is parsed as is.
		rd = JReligionData.parseJson(json);

		ArrayAdapter<String> religionAdapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_spinner_item,
				getReligionList()
		);
		religionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerReligion.setAdapter(religionAdapter);

		String langjson = "";
		try {
			is = getResources().openRawResource(R.raw.languages);
			langjson = Utils.loadTextFile(is);
		} catch (IOException e) {
			e.printStackTrace();
			Extension.log(e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		ld = JLanguageData.parseJson(langjson);

		ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_spinner_item,
				getLanguageList()
		);
		langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLanguage.setAdapter(langAdapter);

		// Every touch-down fetches communities for the current religion and language. Returning
		// true stops the spinner from opening its stale list; the response handler opens it with
		// performClick once the new adapter is set.
		spinnerCast.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					fetchCasteData();
					return true;
				}
				return false;
			}
		});

		spinnerProfessionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onProfessionTypeSelected();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Countries are loaded at most once per fragment instance; later calls reuse the parsed
		// data.
		if (countries == null) loadCountries();
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_spinner_item,
				countries.getCountryNames()
		);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(countryAdapter);

		spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only India has state, city and locality data. Any other country clears
				// localities and disables state and city, so those fields are left out of the
				// upload.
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
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Selecting India here fires the listener attached above. That fetches or reuses the
		// addresses for the initial screen.
		spinnerCountry.setSelection(countries.getIndexForCountry("India"));

		ArrayAdapter<String> localityAdapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_spinner_item,
				new ArrayList<String>()
		);
		localityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLocality.setAdapter(localityAdapter);
		// The selection callback is delivered after layout, so for India it re-enables state and
		// city after these calls run.
		spinnerCity.setEnabled(false);
		spinnerLocality.setEnabled(false);

		// Hides the keyboard if a view already has focus; otherwise it keeps the keyboard from
		// opening when the window starts.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Warns on every resume, but does not block the form.
		checkInternet();
	}

	final void showDatePicker() {
		((AddIndividualActivity) getActivity()).showDatePicker();
	}

	/**
	 * "-- Select --" hides both extra fields. For any other type, an empty label hides that one
	 * field.
	 */
	final void onProfessionTypeSelected() {
		String pt = spinnerProfessionType.getSelectedItem().toString();
		if (TextUtils.equals(pt, "-- Select --")) {
			labelExtra1.setVisibility(View.GONE);
			labelExtra2.setVisibility(View.GONE);
			editExtra1.setVisibility(View.GONE);
			editExtra2.setVisibility(View.GONE);
		} else {
			String label1 = getLabelForExtra1(pt);
			if (label1.length() > 0 && !label1.trim().isEmpty()) {
				labelExtra1.setText(label1);
				labelExtra1.setVisibility(View.VISIBLE);
				editExtra1.setVisibility(View.VISIBLE);
			} else {
				labelExtra1.setVisibility(View.GONE);
				editExtra1.setVisibility(View.GONE);
			}
			String label2 = getLabelForExtra2(pt);
			if (label2.length() > 0 && !label2.trim().isEmpty()) {
				labelExtra2.setText(label2);
				labelExtra2.setVisibility(View.VISIBLE);
				editExtra2.setVisibility(View.VISIBLE);
			} else {
				labelExtra2.setVisibility(View.GONE);
				editExtra2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Keys must match the profession spinner entries exactly. An empty label means no first extra
	 * field for that type.
	 */
	final String getLabelForExtra1(String pt) {
		Map<String, String> labelMap = new HashMap<String, String>();
		labelMap.put("Government Job", "Full Designation:");
		labelMap.put("Private Job", "Full Designation:");
		labelMap.put("Own Business", "Full Company/Business Name:");
		labelMap.put("Student", "Class/Year:");
		labelMap.put("Retired from Govt. Job", "Full Designation:");
		labelMap.put("Retired from Private Job", "Full Designation:");
		labelMap.put("Looking for Job", "");
		labelMap.put("Home Maker", "");
		labelMap.put("Social Service", "");

		String label = labelMap.get(pt);
		return label;
	}

	/**
	 * Same keys as getLabelForExtra1. An empty label means no second extra field for that type.
	 */
	final String getLabelForExtra2(String pt) {
		Map<String, String> labelMap = new HashMap<String, String>();
		labelMap.put("Government Job", "Full Department:");
		labelMap.put("Private Job", "Full Company:");
		labelMap.put("Own Business", "Products/Services Offered:");
		labelMap.put("Student", "Full College/School Name:");
		labelMap.put("Retired from Govt. Job", "Full Department:");
		labelMap.put("Retired from Private Job", "Full Company:");
		labelMap.put("Looking for Job", "");
		labelMap.put("Home Maker", "");
		labelMap.put("Social Service", "");

		String label = labelMap.get(pt);
		return label;
	}

	/**
	 * Only shows a dismissible dialog. Callers that must not go on offline check the connection
	 * again themselves.
	 */
	final void checkInternet() {
		if (!Utils.isInternetConnected(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onStop() {
		// Cancels queued community and address requests so their callbacks do not run after the
		// fragment stops.
		Extension.cancelPendingRequests(request_tag_cast);
		Extension.cancelPendingRequests(request_tag_addresses);
		super.onStop();
	}

	/**
	 * Each tap rotates the shown bitmap by 90 degrees around its own orientation, so four taps
	 * return to the start. A width×height image becomes height×width. If creating the rotated
	 * bitmap throws, the image is left unchanged.
	 */
	final void onClickRotate() {
		if (picAdded) {
			Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

			Matrix matrix = new Matrix();
			matrix.postRotate(90);

			Bitmap rotated = null;
			try {
				rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			} catch (Exception e) {
				Extension.log("Error while rotating bitmap: "+e.getMessage());
			}
			if (rotated != null) imageView.setImageBitmap(rotated);
		}
	}

	final void loadCountries() {
		InputStream is = null;
		String json = "";
		try {
			is = getResources().openRawResource(R.raw.countries);
			json = Utils.loadTextFile(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// countries is created only from non-empty text.
		if (!TextUtils.isEmpty(json)) {
			countries = new JCountriesData();
			countries.parseJson(json);
		}
	}

	final String getCodeForCountry(String country) {
		if (countries == null) loadCountries();
		// Falls back to the fixed code "263" when no country data could be loaded.
		return countries != null ? countries.getCodeForCountry(country) : "263";
	}

	final JCasteData parseCasteJson(String json) {
		return JCasteData.parseJson(json);
	}

	/**
	 * The first entry is the prompt, so each spinner position is one more than the matching index
	 * in jad.states.
	 */
	private List<String> getStatesList() {
		List<String> states = new ArrayList<String>();
		states.add(SELECT_PROMPT_STATE);
		for(JState state: jad.states) {
			states.add(state.state_name);
		}
		return states;
	}

	/**
	 * The prompt state yields only NOCITY_PROMPT, which validation rejects. A name matching no
	 * state yields an empty list. A match yields the city prompt followed by that state's cities.
	 */
	private List<String> getCityList(String selected_state) {
		List<String> cities = new ArrayList<String>();
		if (!selected_state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
			for (int i = 0; i < jad.states.size(); i++) {
				JState state = jad.states.get(i);
				if (state.state_name.equalsIgnoreCase(selected_state)) {
					cities.add(SELECT_PROMPT_CITY);
					for (JCity city : state.cities) {
						cities.add(city.city_name);
					}
					break;
				}
			}// for
		} else {
			cities.add(NOCITY_PROMPT);
		}
		return cities;
	}

	/**
	 * Returns a copy of the matched city's localities list. When there is no match or the list is
	 * empty, the result holds the single "-- No localities --" entry.
	 */
	private List<String> getLocalityList(String selectedState, String selectedCity) {
		List<String> localities = new ArrayList<String>();
		for (int i = 0; jad != null && i < jad.states.size(); i++) {
			JState state = jad.states.get(i);
			if (state.state_name.equalsIgnoreCase(selectedState)) {
				for (int c = 0; c < state.cities.size(); c++) {
					JCity city = state.cities.get(c);
					if (city.city_name.equalsIgnoreCase(selectedCity)) {
						localities = new ArrayList<String>(city.localities);
						break;
					}
				}//for-cities
			}
		}//for-states
		if(localities.size() < 1) localities.add("-- No localities --");
		return localities;
	}

	/**
	 * A new state resets the localities and moves the city spinner back to its prompt.
	 */
	private void populateCitySpinner(String state) {
		spinnerCity.setEnabled(true);

		invalidateLocalitiesSpinner();

		// Relies on the ArrayAdapter installed by initStateCityAdapters, which is backed by an
		// ArrayList so clear and addAll work.
		ArrayAdapter<String> adapter = (ArrayAdapter) spinnerCity.getAdapter();
		adapter.clear();
		adapter.addAll(getCityList(state));
		adapter.notifyDataSetChanged();
		spinnerCity.setSelection(0);
	}

	private void populateLocalitySpinner(String selectedState, String selectedCity) {
		spinnerLocality.setEnabled(true);
		ArrayAdapter<String> adapter = (ArrayAdapter) spinnerLocality.getAdapter();
		adapter.clear();
		adapter.addAll(getLocalityList(selectedState, selectedCity));
		adapter.notifyDataSetChanged();
	}

	/**
	 * "NOT SELECTED" matches no state, so the locality spinner ends up enabled with only the "--
	 * No localities --" entry.
	 */
	private void invalidateLocalitiesSpinner() {
		populateLocalitySpinner("NOT SELECTED", "NOT SELECTED");
	}

	/**
	 * May be run from any thread; the click on the religion spinner is always posted to the UI
	 * thread.
	 */
	Runnable openReligion = new Runnable() {
		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					spinnerReligion.performClick();
				}
			});
		}
	};

	/**
	 * The prompt comes first, so spinner position 0 is never a real religion.
	 */
	private List<String> getReligionList() {
		List<String> rels = new ArrayList<String>();
		rels.add("-- Select Religion --");
		for (JCommonData rel : rd.religions) {
			rels.add(rel.name);
		}
		return rels;
	}

	private List<String> getLanguageList() {
		List<String> ll = new ArrayList<String>();
		ll.add("-- Select Language --");
		for(JCommonData language: ld.languages) {
			ll.add(language.name);
		}
		return ll;
	}

	final List<String> getCasteList() {
		List<String> ll = new ArrayList<String>();
		ll.add("-- Select Community --");
		for(JCommonData community: cd.communities) {
			ll.add(community.name);
		}
		return ll;
	}

	/**
	 * A name with no match, such as the prompt, gives "0". Also records the chosen name for the
	 * search filters.
	 */
	final String getSelectedReligionId() {
		String id = "0";
		String rel = spinnerReligion.getSelectedItem().toString();
		submited_religion_name = rel;
		for(JCommonData item: rd.religions) {
			if(TextUtils.equals(item.name, rel)) {
				id = String.valueOf(item.id);
				break;
			}
		}
		return id;
	}

	/**
	 * The prompt is answered with "0" before any search. Also records the chosen name.
	 */
	final String getSelectedLanguageId() {
		String id = "0";
		String lang = spinnerLanguage.getSelectedItem().toString();
		submited_lang_name = lang;
		if(lang.equalsIgnoreCase("-- Select Language --")) return id;
		for(JCommonData item: ld.languages) {
			if(TextUtils.equals(lang, item.name)) {
				id = String.valueOf(item.id);
				break;
			}
		}
		return id;
	}

	/**
	 * Before communities are loaded, cd is null; the exception is caught and "0" is returned.
	 */
	final String getSelectedCasteId() {
		String id = "0";
		try {
			String caste = spinnerCast.getSelectedItem().toString();
			submited_caste_name = caste;
			for(JCommonData cast: cd.communities) {
				if(TextUtils.equals(cast.name, caste)) {
					id = String.valueOf(cast.id);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	final String getSelectedCountry() {
		return spinnerCountry.getSelectedItem().toString();
	}

	/**
	 * A disabled spinner gives "", which makes the upload leave out the state part. The same holds
	 * for city and locality below.
	 */
	final String getSelectedState() {
		String state = "";
		if(spinnerState.isEnabled()) state = spinnerState.getSelectedItem().toString();
		return state;
	}

	final String getSelectedCity() {
		String city = "";
		if(spinnerCity.isEnabled()) city = spinnerCity.getSelectedItem().toString();
		return city;
	}

	final String getSelectedLocality() {
		String locality = "";
		if(spinnerLocality.isEnabled()) locality = spinnerLocality.getSelectedItem().toString();
		if(TextUtils.equals(locality, "-- No localities --")) locality = "";
		return locality;
	}

	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean flag) {
		if(flag) {
			Progressor.show(getActivity(), "", "Please wait...");
		} else {
			Progressor.dismiss();
		}
	}

	/**
	 * A language is required before asking for communities. A religion still at its prompt is sent
	 * as "0".
	 */
	public void fetchCasteData() {
		spinnerReligion.getSelectedItem().toString();
		String lang = spinnerLanguage.getSelectedItem().toString();
		if(TextUtils.equals(lang, "-- Select Language --")) {
			showToast("Please select Language/Mother Tongue");
			return;
		}
		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST,
				URL_get_communities,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Each response replaces the community adapter, so an earlier selection is
						// lost.
						cd = parseCasteJson(response);
						ArrayAdapter<String> castAdapter = new ArrayAdapter<String>(
								getActivity(),
								android.R.layout.simple_spinner_item,
								getCasteList()
						);
						castAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerCast.setAdapter(castAdapter);
						showBusy(false);
						spinnerCast.performClick();
						castePopulated = true;
					}
				},
				new Response.ErrorListener() {
					// On failure the previous community list and castePopulated stay as they were.
					@Override
					public void onErrorResponse(VolleyError error) {
						Extension.log("ERROR-RESPONSE: "+error.getMessage());
						showToast("Error getting community data!");
						showBusy(false);
					}
				}) {

			// Volley calls getParams when the request is sent, so the ids reflect the spinners at
			// that moment.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("religion_id", getSelectedReligionId());
				params.put("language_id", getSelectedLanguageId());
				params.put("get", "communities");
				return params;
			}
		};

		// Only a warning; the request is queued even when offline.
		checkInternet();

		Extension.addToRequestQueue(getActivity(), req, request_tag_cast);
	}

	/** Shows the picked photo, scaled down to fit 512x512. */
	public final void photoAdded(Bitmap picked) {
		Bitmap bitmap = Utils.rescaleBitmapForDimension(picked, 512f, 512f);
		// Cleared first, so a failed rescale leaves picAdded false and nothing is rotated or
		// uploaded.
		picAdded = false;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			picAdded = true;
			btnRotate.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * validateInputs accepts only "M" or "F", in either case.
	 */
	public final void genderSelected(String selection) {
		gender = selection;
	}

	/**
	 * Checks fields in screen order and stops at the first failure with a toast. State and city
	 * are required only for India; locality is never required.
	 */
	final boolean validateInputs() {

		String religion = spinnerReligion.getSelectedItem().toString().trim();
		if (religion == null || religion.isEmpty() || religion.equalsIgnoreCase("-- Select Religion --")) {
			showToast("Please select a Religion!");
			return false;
		}

		String lang = spinnerLanguage.getSelectedItem().toString();
		if (lang == null || lang.isEmpty() || lang.equalsIgnoreCase("-- Select Language --")) {
			showToast("Please select Mother Tongue!");
			return false;
		}

		String caste = "";
		// Until communities have arrived, caste stays "" and fails the check below.
		if(castePopulated) caste = spinnerCast.getSelectedItem().toString().trim();
		if (caste == null || caste.isEmpty() || caste.equalsIgnoreCase("-- Select Community --")) {
			showToast("Please select a Community/Caste/Division");
			return false;
		}

		String country = spinnerCountry.getSelectedItem().toString().trim();
		if (country.equalsIgnoreCase("india")) {
			Object stateItem = spinnerState.getSelectedItem();
			String state = stateItem == null ? "" : stateItem.toString().trim();
			if (state == null || state.isEmpty() || state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
				showToast("Please select a state!");
				return false;
			}
			String city = spinnerCity.getSelectedItem().toString().trim();
			if (city == null || city.isEmpty() || city.equalsIgnoreCase(SELECT_PROMPT_CITY)
					|| city.equalsIgnoreCase(NOCITY_PROMPT)) {
				showToast("Please select a city!");
				return false;
			}
		}

		String surname = editSurname.getText().toString().trim();
		if (surname == null || surname.isEmpty()) {
			showToast("Please enter Surname!");
			return false;
		}

		String name = editName.getText().toString().trim();
		if (name == null || name.isEmpty()) {
			showToast("Please enter Your First Name!");
			return false;
		}

		if (gender.isEmpty() ||
				!(gender.equalsIgnoreCase("M") || gender.equalsIgnoreCase("F"))) {
			showToast("Please select your Gender");
			return false;
		}

		if (spinnerEduUnderGraduate.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
			showToast("Please select an item from Under Graduation!");
			return false;
		}

		if (spinnerEduGraduate.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
			showToast("Please select an item from Graduation!");
			return false;
		}

		if (spinnerEduHigher.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
			showToast("Please select an item from Higher Education!");
			return false;
		}

		String pt = spinnerProfessionType.getSelectedItem().toString();
		if (TextUtils.equals(pt, "-- Select --")) {
			showToast("Please select Profession Type!");
			return false;
		}
		// These six types have both extra fields with non-empty labels, so both must be filled in.
		if (TextUtils.equals(pt, "Government Job")
				|| TextUtils.equals(pt, "Private Job")
				|| TextUtils.equals(pt, "Student")
				|| TextUtils.equals(pt, "Own Business")
				|| TextUtils.equals(pt, "Retired from Govt. Job")
				|| TextUtils.equals(pt, "Retired from Private Job")) {
			String extra1 = editExtra1.getText().toString().trim();
			String extra2 = editExtra2.getText().toString().trim();
			if (extra1 == null || extra1.isEmpty() || extra1.length() < 1) {
				showToast("Please Enter " + getLabelForExtra1(pt) + "!");
				return false;
			}
			if (extra2 == null || extra2.isEmpty() || extra2.length() < 1) {
				showToast("Please Enter " + getLabelForExtra2(pt) + "!");
				return false;
			}
		} else {
			// Clearing the extras for other types keeps stale text out of the upload, which skips
			// empty parts.
			editExtra1.setText("");
			editExtra2.setText("");
		}

		String email = editEmail.getText().toString().trim();
		if (email == null || email.isEmpty() || !email.contains("@")) {
			showToast("Please enter a valid Email!");
			return false;
		}

		String phone = editPhone.getText().toString().trim();
		if (phone == null || phone.isEmpty()) {
			showToast("Please enter Phone Number!");
			return false;
		}

		// Digits only and at least 10 of them. For example, "98765 43210" fails on the space and
		// "123456789" fails on length.
		if (!TextUtils.isDigitsOnly(phone)) {
			showToast("Please enter only numbers in Phone Number!");
			return false;
		}

		if(phone.length() < 10) {
			showToast("Invalid phone number!\nPlease enter correct phone number.");
			return false;
		}

		String password = editPassword.getText().toString().trim();
		if (password == null || password.isEmpty() || password.length() < 1) {
			showToast("Please enter password!");
			return false;
		}

		// After trimming, the password must be 1 to max_password_chars characters long.
		int MAX_PWD_CHARS = getActivity().getResources().getInteger(R.integer.max_password_chars);
		if (password != null && password.length() > MAX_PWD_CHARS) {
			showToast("Please enter a valid password!");
			return false;
		}

		return true;
	}

	/**
	 * checkInternet only shows the dialog. The second check is what keeps the upload from starting
	 * offline.
	 */
	public final void submitForm() {
		if (validateInputs()) {
			checkInternet();
			if (Utils.isInternetConnected(getActivity())) {
				// 1. Upload data to server 2. Handle onPostExecute
				new UploadAsyncTask().execute("");
			}
		}
	}

	/**
	 * Runs after a successful upload, using whatever ids uploadDataToServer left in place.
	 */
	public void postDataSubmission() {
		((AddIndividualActivity) getActivity()).setPersonId(individual_id);
		((AddIndividualActivity) getActivity()).setGlobalId(global_id);
		((AddIndividualActivity) getActivity()).dataSubmitted();

		CSearchFilter sf = new CSearchFilter(getActivity());
		sf.loadFilters();
		Map<String, String> filters = new HashMap<String, String>();
		filters.put("key_search_religion_name", submited_religion_name);
		filters.put("key_search_language_name", submited_lang_name);
		filters.put("key_search_caste_name", submited_caste_name);
		filters.put("key_search_rel_id", submited_religion_id);
		filters.put("key_search_lang_id", submited_lang_id);
		filters.put("key_sarch_caste_id", submited_caste_id);
		sf.updateFilters(filters);
	}

	/**
	 * Builds a multipart body by hand. Each part is written as headers, a blank line, the value,
	 * and then a "--*****" delimiter line that also opens the next part. Returns "success" for
	 * HTTP 200, and "error" for any other status or any exception.
	 */
	public String uploadDataToServer(String filename, String targetUrl) {
		String response = null;
		String urlServer = targetUrl;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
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
			// Chunked mode sends the body without a total Content-Length, since the size is not
			// known in advance.
			connection.setChunkedStreamingMode(1024);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("ENCTYPE", "multipart/form-data");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			String phonenumber, countrycode, password, email, dob, firstname, surname, DEVICE_ID;
			String religion_id, language_id, community_id, state, city, locality, referrer_id,
					graduation, post_graduation, doctorate, pt;

			outputStream = new DataOutputStream(connection.getOutputStream());
			// Opening delimiter. Every part below ends with a delimiter, so the next part's
			// headers follow directly.
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			surname = editSurname.getText().toString().trim();
			Extension.log("surname=" + surname);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"surname\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + surname.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((surname + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			firstname = editName.getText().toString().trim();
			Extension.log("firstname=" + firstname);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"firstname\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + firstname.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((firstname + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			Extension.log("gender=" + gender);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"gender\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + gender.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(gender + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			// Month is zero-based, so year 2000, month 0, day 5 formats as "2000-01-05".
			dob = String.format(Locale.US, "%04d-%02d-%02d", dobYear, (dobMonth + 1), dobDay);
			Extension.log("dob=" + dob);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"dob\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + dob.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(dob + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			phonenumber = editPhone.getText().toString().trim();
			Extension.log("phonenumber=" + phonenumber);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"phonenumber\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + phonenumber.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((phonenumber + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			password = editPassword.getText().toString().trim();
			outputStream.writeBytes("Content-Disposition: form-data; name=\"password\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + password.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((password + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			email = editEmail.getText().toString().trim();
			Extension.log("email=" + email);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"email\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + email.getBytes("UTF-8").length + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.write((email + lineEnd).getBytes("UTF-8"));
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			// Religion id (submit selected item value)
			religion_id = getSelectedReligionId();
			submited_religion_id = religion_id;
			Extension.log("religion_id=" + religion_id);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"religion_id\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + religion_id.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(religion_id + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			// Language id (submit selected item value)
			language_id = getSelectedLanguageId();
			submited_lang_id = language_id;
			Extension.log("language_id=" + language_id);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"language_id\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + language_id.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(language_id + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			// Community id (submit selected item value)
			community_id = getSelectedCasteId();
			submited_caste_id = community_id;
			Extension.log("community_id=" + community_id);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"community_id\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + community_id.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(community_id + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			// Country code (submit selected item value)
			countrycode = getCodeForCountry(getSelectedCountry());
			Extension.log("countrycode=" + countrycode);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"countrycode\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + countrycode.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(countrycode + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			// State (submit selected item value)
			state = getSelectedState();
			Extension.log("state="+state);
			// Optional parts are left out entirely when empty. State, city and locality are empty
			// when their spinner is disabled.
			if(!TextUtils.isEmpty(state)) {
				outputStream.writeBytes("Content-Disposition: form-data; name=\"state\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + state.getBytes("UTF-8").length + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.write((state + lineEnd).getBytes("UTF-8"));
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}

			// City (submit selected item value)
			city = getSelectedCity();
			Extension.log("city="+city);
			if(!TextUtils.isEmpty(city)) {
				outputStream.writeBytes("Content-Disposition: form-data; name=\"city\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + city.getBytes("UTF-8").length + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.write((city + lineEnd).getBytes("UTF-8"));
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}

			// Locality (submit selected item value)
			locality = getSelectedLocality();
			Extension.log("locality="+locality);
			if(!TextUtils.isEmpty(locality)) {
				outputStream.writeBytes("Content-Disposition: form-data; name=\"locality\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + locality.getBytes("UTF-8").length + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.write((locality + lineEnd).getBytes("UTF-8"));
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}

			// Referrer Id
			referrer_id = Utils.getInstallReferrer(getActivity());
			Extension.log("referrer_id="+referrer_id);
			if(!TextUtils.isEmpty(referrer_id)) {
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\"referrer_id\""
								+ lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + referrer_id.length() + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(referrer_id + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}

			// Under Graduation Degree
			graduation = spinnerEduUnderGraduate.getSelectedItem().toString();
			Extension.log("graduation=" + graduation);
			if(!TextUtils.isEmpty(graduation)) {
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\"graduation\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + graduation.length() + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(graduation + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}

			// Graduation Degree
			post_graduation = spinnerEduGraduate.getSelectedItem().toString();
			Extension.log("post_graduation=" + post_graduation);
			if(!TextUtils.isEmpty(post_graduation)) {
				outputStream.writeBytes("Content-Disposition: form-data; name=\"post_graduation\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + post_graduation.length() + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(post_graduation + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}

			// Higher Education
			doctorate = spinnerEduHigher.getSelectedItem().toString();
			Extension.log("doctorate=" + doctorate);
			if(!TextUtils.isEmpty(doctorate)) {
				outputStream.writeBytes("Content-Disposition: form-data; name=\"doctorate\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + doctorate.length() + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(doctorate + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}

			// Profession Type
			pt = spinnerProfessionType.getSelectedItem().toString();
			Extension.log("profession_type=" + pt);
			if(!TextUtils.isEmpty(pt)) {
				outputStream.writeBytes("Content-Disposition: form-data; name=\"profession_type\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + pt.length() + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(pt + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}

			// Extra 1
			String extra1 = editExtra1.getText().toString().trim();
			// Extras are empty for profession types that do not use them, because validateInputs
			// cleared them.
			if (!TextUtils.isEmpty(extra1)) {
				Extension.log("designation=" + extra1);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"designation\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + extra1.getBytes("UTF-8").length + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.write((extra1 + lineEnd).getBytes("UTF-8"));
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}

			// Extra 2
			String extra2 = editExtra2.getText().toString().trim();
			if (!TextUtils.isEmpty(extra2)) {
				Extension.log("companyname=" + extra2);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"companyname\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + extra2.getBytes("UTF-8").length + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.write((extra2 + lineEnd).getBytes("UTF-8"));
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}

			DEVICE_ID = Utils.getUniquePsuedoID();
			Extension.log("actual_device_id=" + DEVICE_ID);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"actual_device_id\"" + lineEnd);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
			outputStream.writeBytes("Content-Length: " + DEVICE_ID.length() + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(DEVICE_ID + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary);

			Bitmap bitmap = null;
			// picAdded guarantees the drawable is the BitmapDrawable set by photoAdded or
			// onClickRotate.
			if(picAdded) {
				Drawable d = imageView.getDrawable();
				BitmapDrawable bd = (BitmapDrawable)d;
				bitmap = bd.getBitmap();
			}

			if(bitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// JPEG at quality 70, sent as Base64 text in a plain form field. Base64.DEFAULT
				// inserts line breaks into the encoded text.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
				byte[] bitmapdata = stream.toByteArray();
				String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);

				outputStream.writeBytes(lineEnd + "Content-Disposition: form-data; name=\"photo\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(base64_image_string + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary);
			}
			outputStream.writeBytes(twoHyphens + lineEnd);

			outputStream.flush();

			// Asking for the status code completes the request. Only exactly 200 counts as
			// success.
			int serverResponseCode = connection.getResponseCode();
			connection.getResponseMessage();

			if (serverResponseCode == 200) {
				response = "success";
			} else {
				response = "error";
			}

			//READ RESPONSE and GET: INDIVIDUAL_ID AND COMMUNITY_ID
			is = connection.getInputStream();
			int ch;
			Calendar cal = Calendar.getInstance();
			long start_time = cal.getTime().getTime();
			StringBuffer b = new StringBuffer();
			while ((ch = is.read()) != -1) {
				if((cal.getTime().getTime() - start_time) > 30000) break;
				b.append((char) ch);
			}
			String responseString = b.toString();
			Extension.log("responseString: " + responseString);
			// Expects "status,individual id,community id". For example, "ok,42,7" sets
			// individual_id to "42" and global_id to "7". Extra parts are ignored.
			String[] parts = TextUtils.split(responseString, ",");
			if (parts.length >= 3) {
				String STATUS = parts[0];
				String IND_ID = parts[1];
				String UNIQ_COMMUNITY_ID = parts[2];
				Extension.log(String.format("STATUS: %s, IND.ID: %s, UNIQ.COMMUNITY.ID: %s", STATUS, IND_ID, UNIQ_COMMUNITY_ID));

				individual_id = IND_ID;
				global_id = UNIQ_COMMUNITY_ID;
			}
		} catch (Exception e) {
			response = "error";
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) connection.disconnect();
		}

		return response;
	}

	/**
	 * Runs the upload off the UI thread, with the busy indicator shown from before the upload
	 * until after it. params[0] is passed through as the filename argument.
	 */
	private class UploadAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = uploadDataToServer(params[0], URL_submit_individual);
			Extension.log("uploadDataToServer():result: "+result);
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
			if (getActivity() == null) return;
			if ("success".equals(result)) {
				postDataSubmission();
			} else {
				showToast("Error submitting data!\nPlease try again.");
			}
		}
	}

	/**
	 * If parsing gives null, the state and city spinners keep their current adapters.
	 */
	final void onAddressLoaded(String json) {
		jad = JAddresses.parseJson(json);
		if(jad != null) {
			initStateCityAdapters();
		}
	}

	/**
	 * Installs fresh adapters every call. Setting the state adapter selects its prompt, which
	 * fills the city spinner with NOCITY_PROMPT.
	 */
	final void initStateCityAdapters() {
		//Populate Spinner states
		ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_spinner_item,
				getStatesList()
		);
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerState.setAdapter(stateAdapter);

		spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String selState = spinnerState.getSelectedItem().toString();
				Extension.log("Selected State: "+selState);
				populateCitySpinner(selState);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		//Populate Spinner cities
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_spinner_item,
				new ArrayList<String>()
		);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCity.setAdapter(cityAdapter);

		spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reads the state at the moment the city changes, so the localities always belong
				// to the visible state.
				String selState = spinnerState.getSelectedItem().toString();
				String selCity = spinnerCity.getSelectedItem().toString();
				Extension.log("Selected City: "+selCity);
				populateLocalitySpinner(selState, selCity);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		invalidateLocalitiesSpinner();
	}

	/**
	 * Parsed addresses are reused once they hold at least one state. When offline, only the dialog
	 * is shown and no request is made.
	 */
	final void fetchAddresses() {
		if (jad != null && jad.states.size() > 0) {
			initStateCityAdapters(); //Addresses are already loaded
		} else {
			if(!Utils.isInternetConnected(getActivity())) {
				checkInternet();
				return;
			}
			showBusy(true);
			StringRequest req = new StringRequest(Request.Method.POST,
					URL_get_addresses,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							showBusy(false);
							Extension.log("SUCCESS RESPONSE: "+response);
							onAddressLoaded(response);
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showBusy(false);
							Extension.log("ERROR RESPONSE: "+error.getMessage());
							showToast("Error connecting to server!\nPlease check your internet connection and try again.");
						}
					}) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("get", "address");
					Utils.dumpParams(URL_get_addresses, params);
					return params;
				}
			};

			Extension.addToRequestQueue(getActivity(), req, request_tag_addresses);
		}
	}
}
