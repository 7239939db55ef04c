/*
 * Lets the user create an organization by entering a name and picking a state, city and locality
 * from three linked spinners, then posting the form to a server. On each resume it loads an
 * address tree over HTTP unless one is already cached in jad, parses it, and fills the state
 * spinner. Picking a state refills the cities and resets the localities; picking a city refills
 * the localities. Submitting validates the choices, checks connectivity and posts the form,
 * showing a success dialog that closes the screen or an error dialog. Pending requests are
 * cancelled by their tags on destroy.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.velritix.ane.AirTWShare.Models.JState;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrgCreateActivity extends Activity {
	private static final String URL_create_org = "http://api.example/heads/create_organisation.php";
	private static final String tag_request = "tag_request_create_org";
	private static final String tag_request_addresses = "addresses_request_tag";
	private static final String URL_get_addresses = "http://api.example/heads/get_addressjson.php";

	RequestQueue requestQ;
	EditText editOrgName;
	/**
	 * The locality adapter is created in onCreate, and the state and city adapters only once
	 * addresses have loaded, so the state spinner has no adapter before that.
	 */
	Spinner spinnerState, spinnerCity, spinnerLocality;

	/**
	 * These prompt strings are the first spinner entries and are compared case-insensitively in
	 * validation, so editing their text changes what gets rejected.
	 */
	private final String SELECT_PROMPT_STATE = "-- Select State --";
	private final String SELECT_PROMPT_CITY = "-- Select City --";
	private final String NOCITY_PROMPT = "STATE NOT SELECTED!";

	/**
	 * Parsed address tree, null until a load succeeds; the list builders dereference it, so they
	 * may only run after onAddressLoaded has set it.
	 */
	JAddresses jad = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_org);

		editOrgName = (EditText) findViewById(R.id.edit_org_name);
		spinnerState = (Spinner) findViewById(R.id.spinner_state);
		spinnerCity = (Spinner) findViewById(R.id.spinner_city);
		spinnerLocality = (Spinner) findViewById(R.id.spinner_locality);

		// The locality spinner gets an empty ArrayAdapter here because populateLocalitySpinner
		// casts and clears whatever adapter it finds.
		ArrayAdapter<String> aRegionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
		aRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerLocality.setAdapter(aRegionAdapter);

		// City and locality stay disabled until a state selection enables them through
		// populateCitySpinner.
		spinnerCity.setEnabled(false);
		spinnerLocality.setEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, but fetchAddresses sends a request only when no states are cached.
		fetchAddresses();
	}

	@Override
	protected void onDestroy() {
		// The queue is created lazily by the first request, so it is still null if no request was
		// ever made.
		if (requestQ != null) {
			requestQ.cancelAll(tag_request);
			requestQ.cancelAll(tag_request_addresses);
		}

		super.onDestroy();
	}

	/**
	 * The prompt sits at index 0, so a fresh state spinner shows "-- Select State --" and
	 * validation rejects it until a real state is picked.
	 */
	private List<String> getStatesList() {
		List<String> ret = new ArrayList<String>();
		ret.add(SELECT_PROMPT_STATE);

		for (JState js : jad.states) {
			ret.add(js.state_name);
		}

		return ret;
	}

	/**
	 * Picking the prompt gives ["STATE NOT SELECTED!"]; a matching state gives the city prompt
	 * followed by its cities; a name matching no state gives an empty list.
	 */
	private List<String> getCityList(String selected_state) {
		List<String> ret = new ArrayList<String>();

		if (!selected_state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
			for (int i = 0; i < jad.states.size(); i++) {
				JState js = jad.states.get(i);

				if (js.state_name.equalsIgnoreCase(selected_state)) {
					ret.add(SELECT_PROMPT_CITY);

					for (JCity jc : js.cities) {
						ret.add(jc.city_name);
					}

					break;
				}
			}
		} else {
			ret.add(NOCITY_PROMPT);
		}

		return ret;
	}

	/**
	 * Matches state and then city case-insensitively and returns that city's own localities list;
	 * if nothing matched or that list is empty, a "-- No localities --" placeholder is added.
	 */
	private List<String> getLocalityList(String selectedState, String selectedCity) {
		List<String> ret = new ArrayList<String>();

		for (int i = 0; i < jad.states.size(); i++) {
			JState js = jad.states.get(i);

			if (js.state_name.equalsIgnoreCase(selectedState)) {
				for (int c = 0; c < js.cities.size(); c++) {
					JCity jc = js.cities.get(c);

					if (jc.city_name.equalsIgnoreCase(selectedCity)) {
						ret = jc.localities;
						break;
					}
				}
			}
		}

		if (ret.size() < 1) {
			ret.add("-- No localities --");
		}
		return ret;
	}

	/**
	 * Localities are reset first, so a new state never leaves the previous city's localities
	 * selectable; the city adapter must already exist because it is cast and cleared here.
	 */
	private void populateCitySpinner(String state) {
		spinnerCity.setEnabled(true);
		invalidateLocalitiesSpinner();
		ArrayAdapter<String> aRegionAdapter = (ArrayAdapter<String>) spinnerCity.getAdapter();
		aRegionAdapter.clear();
		aRegionAdapter.addAll(getCityList(state));
		aRegionAdapter.notifyDataSetChanged();
		spinnerCity.setSelection(0);
	}

	/**
	 * The list is replaced without calling setSelection.
	 */
	private void populateLocalitySpinner(String selectedState, String selectedCity) {
		spinnerLocality.setEnabled(true);
		ArrayAdapter<String> aRegionAdapter = (ArrayAdapter<String>) spinnerLocality.getAdapter();
		aRegionAdapter.clear();
		aRegionAdapter.addAll(getLocalityList(selectedState, selectedCity));
		aRegionAdapter.notifyDataSetChanged();
	}

	/**
	 * The dummy names match no state, so the spinner is left holding only the "-- No localities
	 * --" placeholder, which validateInputs rejects.
	 */
	private void invalidateLocalitiesSpinner() {
		populateLocalitySpinner("NOT SELECTED", "NOT SELECTED");
	}

	/**
	 * The View parameter lets this act as a click handler; it only forwards to submitForm.
	 */
	public void onClick_Submit(View v) {
		submitForm();
	}

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks run in order and stop at the first failure with a toast; for example, a name of "   "
	 * trims to empty and is rejected before any spinner is read. A null state selection, as before
	 * addresses load, is treated as "".
	 */
	final boolean validateInputs() {
		boolean valid = true;

		// Check organization name
		String orgName = editOrgName.getText().toString().trim();
		if (orgName == null || orgName.isEmpty() || orgName.length() < 1) {
			showToast("Please enter a valid name of Organization!");
			return false;
		}

		// Check state
		Object stateItem = spinnerState.getSelectedItem();
		String state = stateItem == null ? "" : stateItem.toString().trim();
		if (state == null || state.isEmpty() || state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
			showToast("Please select a state!");
			return false;
		}

		// Check city
		String city = spinnerCity.getSelectedItem().toString().trim();
		if (city == null || city.isEmpty() || city.equalsIgnoreCase(SELECT_PROMPT_CITY) || city.equalsIgnoreCase(NOCITY_PROMPT)) {
			showToast("Please select a city!");
			return false;
		}

		// Check locality
		String locality = spinnerLocality.getSelectedItem().toString().trim();
		if ((spinnerLocality.getSelectedItemPosition() == Spinner.INVALID_POSITION) || (locality == null || locality.isEmpty() || locality.equalsIgnoreCase("-- No localities --"))) {
			showToast("Please select a locality!");
			return false;
		}

		return valid;
	}

	/**
	 * Only shows a warning dialog and returns nothing, so callers must check connectivity again
	 * themselves.
	 */
	final void checkInternet() {
		if (!Utils.isInternetConnected(this)) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Warning");
			b.setMessage("No Internet Connection!\nTry again.");
			b.setCancelable(false);
			b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			b.create().show();
		}
	}

	/**
	 * The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
	 */
	final void showSuccessDialog() {
		final DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				finish();
			}
		};

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(false);
		b.setTitle("Success");
		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setMessage(String.format("\"%s\" organization have been created!", getOrganizationName()));
		b.setPositiveButton("Ok", pl);
		b.create().show();
	}

	/**
	 * Cancelling leaves the form as it was, so the user can submit again.
	 */
	final void showErrorDialog() {
		final DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(false);
		b.setTitle("Error");
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage("Failed to create organization!\nCheck your internet connection and try again.");
		b.setPositiveButton("Ok", pl);
		b.create().show();
	}

	/**
	 * Connectivity is checked twice: once to show the warning, once to decide whether to send.
	 */
	public final void submitForm() {
		if (!validateInputs())
			return;

		checkInternet();

		if (Utils.isInternetConnected(this)) {
			callApi();
		}
	}

	final void setupRequestQueue() {
		requestQ = Volley.newRequestQueue(getApplicationContext());
	}

	/**
	 * Every response path calls this with false, so the progress indicator never outlives its
	 * request.
	 */
	final void showBusy(boolean set) {
		if (set)
			Progressor.show(this, "", "Please wait...");
		else
			Progressor.dismiss();
	}

	final String getOrganizationName() {
		return editOrgName.getText().toString().trim();
	}

	final String getSelectedState() {
		return spinnerState.getSelectedItem().toString();
	}

	final String getSelectedCity() {
		return spinnerCity.getSelectedItem().toString();
	}

	final String getSelectedLocality() {
		return spinnerLocality.getSelectedItem().toString();
	}

	final String getUserId_2() {
		return Utils.getMemberId(this);
	}

	/**
	 * getParams reads the views when Volley builds the body, so the values sent are those on
	 * screen at that moment. The locality is sent as both address and locality, and the country
	 * code is fixed at 91. Any response Volley reports as a success opens the success dialog, and
	 * the body is only logged.
	 */
	final void callApi() {
		showBusy(true);

		if (requestQ == null) {
			setupRequestQueue();
		}

		StringRequest req = new StringRequest(Request.Method.POST, URL_create_org, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Extension.log("SUCCESS RESPONSE: " + response);
				showBusy(false);
				showSuccessDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Extension.log("ERROR RESPONSE: " + error.getMessage());
				showBusy(false);
				showErrorDialog();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> p = new HashMap<String, String>();

				p.put("organisation_name", getOrganizationName());
				p.put("address", getSelectedLocality());
				p.put("countrycode", "91");
				p.put("state", getSelectedState());
				p.put("city", getSelectedCity());
				p.put("locality", getSelectedLocality());
				p.put("user_id", getUserId_2());

				Utils.dumpParams(URL_create_org, p);
				return p;
			}
		};

		req.setTag(tag_request);

		// Set a retry policy in case of SocketTimeout & ConnectionTimeout
		// exceptions.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 2f));

		requestQ.add(req);
	}

	/**
	 * If parsing returns null the spinners stay empty, and jad stays null, so the next resume
	 * requests the addresses again.
	 */
	final void onAddressLoaded(String json) {
		jad = JAddresses.parseJson(json);
		if (jad != null) {
			initStateCityAdapters();
		}
	}

	/**
	 * A new state adapter is built on every call, and state and city listeners are attached so
	 * each selection change refills the level below it.
	 */
	final void initStateCityAdapters() {
		ArrayAdapter<String> aRegionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getStatesList());
		aRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerState.setAdapter(aRegionAdapter);
		spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String selState = spinnerState.getSelectedItem().toString();
				Extension.log("Selected State: " + selState);
				populateCitySpinner(selState);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ArrayAdapter<String> aCityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
		aCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCity.setAdapter(aCityAdapter);
		spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The city is looked up under the state currently selected, because
				// getLocalityList needs both names.
				String selState = spinnerState.getSelectedItem().toString();
				String selCity = spinnerCity.getSelectedItem().toString();
				Extension.log("Selected City: " + selCity);

				populateLocalitySpinner(selState, selCity);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Starts the locality spinner with only its placeholder until a city is chosen.
		invalidateLocalitiesSpinner();
	}

	/**
	 * With cached states, adapters are built only if the state spinner has none. With no data, or
	 * data without states, it shows the offline warning or sends the address request.
	 */
	final void fetchAddresses() {

		if (jad != null && jad.states.size() > 0) {
			if (spinnerState.getAdapter() == null) {
				initStateCityAdapters();
			}
		} else {
			if (!Utils.isInternetConnected(this)) {
				checkInternet();
			} else {
				showBusy(true);

				if (requestQ == null) {
					setupRequestQueue();
				}

				StringRequest req = new StringRequest(Request.Method.POST, URL_get_addresses, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The busy indicator is hidden before parsing, so a parse failure does not
						// leave it showing.
						showBusy(false);
						Extension.log("SUCCESS RESPONSE: " + response);
						onAddressLoaded(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showBusy(false);
						Extension.log("ERROR RESPONSE: " + error.getMessage());
						showToast("Error connecting to server!\nPlease check your internet connection and try again.");
					}
				}) {
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						Map<String, String> p = new HashMap<String, String>();
						p.put("get", "address");

						Utils.dumpParams(URL_get_addresses, p);
						return p;
					}
				};

				req.setTag(tag_request_addresses);

				// Set a retry policy in case of SocketTimeout & ConnectionTimeout
				// exceptions.
				req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2f));

				requestQ.add(req);
			}
		}
	}
}
