package com.velritix.ane.AirTWShare.Matrimony;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JAddresses;
import com.velritix.ane.AirTWShare.Models.JCity;
import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.Models.JState;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits the location partner preferences of a matrimony profile (extras "prefs" and "matid"):
 * countries (in MatCountryRangeFragment), state and city (from the address list) and
 * citizenship. Saving posts all the preferences and hands the new ones back as "newprefs".
 */
public class MatLocationPrefsActivity extends MatPrefsBaseActivity {
	public MatLocationPrefsActivity() {
		super(R.layout.activity_mat_location_prefs, R.id.location_prefs_container, "tag_save_location_prefs");
	}

	private static final String URL_get_addresses = "http://api.example/heads/get_addressjson.php";
	private static final String request_tag_addresses = "addresses_request_tag";

	JAddresses jad = null;
	Spinner spinnerState, spinnerCity;
	EditText editCitizenship;

	@Override
	final void initViews(boolean firstTime) {
		spinnerState = (Spinner)findViewById(R.id.spinner_state);
		spinnerCity = (Spinner)findViewById(R.id.spinner_city);
		editCitizenship = (EditText)findViewById(R.id.edit_citizenship);
		if(firstTime && !TextUtils.equals(prefs.citizenship, "Any"))
			editCitizenship.setText(prefs.citizenship);

		List<String> any = new ArrayList<String>();
		any.add("Any");
		setSpinnerItems(spinnerState, any, "Any");
		setSpinnerItems(spinnerCity, new ArrayList<String>(any), "Any");

		formatTitle(R.id.textCountry, R.string.label_country, prefs.country);
		findViewById(R.id.textCountry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRangeFragment(new MatCountryRangeFragment(R.id.textCountry, R.string.label_country));
			}
		});

		fetchAddresses();
	}

	final void onAddressLoaded(String json) {
		jad = JAddresses.parseJson(json);
		if(jad == null) return;

		List<String> states = new ArrayList<String>();
		states.add("Any");
		for(JState st : jad.states) states.add(st.state_name);
		setSpinnerItems(spinnerState, states, prefs.state);
		spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String state = getSpinnerValue(spinnerState);
				onStateSelected(state);
				setSpinnerItems(spinnerCity, getCityList(state), TextUtils.equals(state, prefs.state) ? prefs.city : "Any");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setSpinnerItems(spinnerCity, getCityList(getSpinnerValue(spinnerState)), prefs.city);
	}

	final List<String> getCityList(String state) {
		List<String> cities = new ArrayList<String>();
		cities.add("Any");
		if(jad != null) {
			for(JState st : jad.states) {
				if(st.state_name.equalsIgnoreCase(state)) {
					for(JCity city : st.cities) cities.add(city.city_name);
					break;
				}
			}
		}
		return cities;
	}

	final void fetchAddresses() {
		if(!Utils.isInternetConnected(this)) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			return;
		}
		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_addresses,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					showBusy(false);
					Extension.log("SUCCESS RESPONSE: " + response);
					onAddressLoaded(response);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Extension.log("ERROR RESPONSE: " + error.getMessage());
					showToast("Error connecting to server!\nCheck your internet and try again.");
				}
			}
		) {
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("get", "address");
				Utils.dumpParams(URL_get_addresses, params);
				return params;
			}
		};
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2));
		Extension.addToRequestQueue(this, req, request_tag_addresses);
	}

	@Override
	final void applyChanges(JPartnerPrefs p) {
		p.country = getRangeValue(R.id.textCountry, R.string.label_country);
		p.state = getSpinnerValue(spinnerState);
		p.city = getSpinnerValue(spinnerCity);
		String citizenship = editCitizenship.getText().toString().trim();
		p.citizenship = TextUtils.isEmpty(citizenship) ? "Any" : citizenship;
	}

	@Override
	public JAddresses getAddresses() { return jad; }
}
