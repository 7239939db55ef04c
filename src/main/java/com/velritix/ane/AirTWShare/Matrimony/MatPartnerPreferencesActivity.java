/*
 * Shows a member's partner preferences, loaded once from a server and edited through four
 * sub-screens. The member id and the flag for the Next button come from the launching intent or
 * from saved state. Each resume calls fetchPreferences, which posts a Volley request only while no
 * preferences are held. The reply is parsed into prefs, which populatePrefs copies into the text
 * fields. Each edit screen gets the current prefs and, on success, returns a replacement under
 * "newprefs" that is shown straight away.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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
import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class MatPartnerPreferencesActivity extends Activity {

	/**
	 * Tag set on the fetch request so onDestroy can cancel it with cancelAll.
	 */
	private static final String request_get_prefs = "tag_get_preferences";
	private static final String request_save_prefs = "tag_save_preferences";

	/**
	 * Request codes for the four edit screens; onActivityResult only takes a result back for these
	 * codes.
	 */
	private static final int REQUEST_BASIC_PREFS = 10;
	private static final int REQUEST_RELIGIOUS_PREFS = 11;
	private static final int REQUEST_PROFESSIONAL_PREFS = 12;
	private static final int REQUEST_LOCATION_PREFS = 13;

	private static final String URL_get_prefs = "http://service.example/heads/get_partner_preferences.php";
	private static final String URL_save_prefs = "";

	RequestQueue requestQ;
	/**
	 * Stays null until a fetch succeeds or state is restored; fetchPreferences treats non-null as
	 * already loaded and skips the network.
	 */
	JPartnerPrefs prefs = null;

	String matid;
	boolean showNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_partner_prefs);

		// A recreated activity takes its values from the saved bundle rather than the intent, so a
		// loaded prefs object survives rotation without a new fetch.
		if (savedInstanceState != null) {
			prefs = savedInstanceState.getParcelable( "prefs" );
			matid = savedInstanceState.getString( "matid" );
			showNext = savedInstanceState.getBoolean("show_next");
		} else {
			Intent intent = getIntent();
			matid = intent.getStringExtra( "matid" );
			showNext = intent.getBooleanExtra("show_next", false);
		}
		// The Next row is shown only when the caller asked for it; the flag defaults to false when
		// the extra is missing.
		int nextVis = showNext ? View.VISIBLE : View.GONE;
		View layout = findViewById(R.id.layoutNext);
		layout.setVisibility(nextVis);

		ImageView button = (ImageView) findViewById(R.id.edit_basic_preference);
		button.setClickable(true);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editBasicPrefs();
			}
		});
		
		button = (ImageView) findViewById(R.id.religious_preference);
		button.setClickable(true);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editReligiousPrefs();
			}
		});
		
		button = (ImageView) findViewById(R.id.edit_professional_preference);
		button.setClickable(true);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editProfessionalPrefs();
			}
		});

		button = (ImageView) findViewById(R.id.edit_location_preference);
		button.setClickable(true);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editLocationPrefs();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//fetch and populate values
		fetchPreferences();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Prefs is stored only once loaded, so a restore before the first fetch gives null and the
		// fetch runs again on resume.
		if (prefs != null) {
			outState.putParcelable("prefs", prefs);
		}
		outState.putString( "matid", matid );
		outState.putBoolean("show_next", showNext);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// onCreate has already read this same bundle, so a prefs object that is already set is
		// kept rather than overwritten.
		if (prefs == null) {
			prefs = savedInstanceState.getParcelable("prefs");
		}
		matid = savedInstanceState.getString("matid");
		showNext = savedInstanceState.getBoolean("show_next");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a cancelled edit screen, leaves the shown preferences
		// unchanged.
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == REQUEST_BASIC_PREFS
				|| requestCode == REQUEST_RELIGIOUS_PREFS
				|| requestCode == REQUEST_PROFESSIONAL_PREFS
				|| requestCode == REQUEST_LOCATION_PREFS)) {
			//retrieve prefs
			JPartnerPrefs newprefs = data.getParcelableExtra( "newprefs" );
			// A result without a "newprefs" extra is ignored, so the old values stay on screen.
			if (newprefs != null) {
				//replace prefs
				prefs = newprefs;
				populatePrefs();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The next screen is always started with show_next true, whatever this screen was given.
	 */
	public void onClickBtnNext(View v) {
		Intent i = new Intent(this, MatManageFamilyMembersActivity.class);
		i.putExtra( "matid", getMatId() );
		i.putExtra("show_next", true);
		startActivity(i);
	}

	/**
	 * Passes the current prefs, which is still null if no fetch has finished, together with the
	 * member id; the edit screens return their result to onActivityResult.
	 */
	final void editBasicPrefs() {
		Intent i = new Intent(this, MatBasicPrefsActivity.class);
		i.putExtra( "prefs", prefs );
		i.putExtra( "matid", getMatId() );
		startActivityForResult(i, REQUEST_BASIC_PREFS);
	}

	final void editReligiousPrefs() {
		Intent i = new Intent(this, MatReligiousPrefsActivity.class);
		i.putExtra( "prefs", prefs );
		i.putExtra( "matid", getMatId() );
		startActivityForResult(i, REQUEST_RELIGIOUS_PREFS);
	}

	final void editProfessionalPrefs() {
		Intent i = new Intent(this, MatProfessionalPrefsActivity.class);
		i.putExtra( "prefs", prefs );
		i.putExtra( "matid", getMatId() );
		startActivityForResult(i, REQUEST_PROFESSIONAL_PREFS);
	}

	final void editLocationPrefs() {
		Intent i = new Intent(this, MatLocationPrefsActivity.class);
		i.putExtra( "prefs", prefs );
		i.putExtra( "matid", getMatId() );
		startActivityForResult(i, REQUEST_LOCATION_PREFS);
	}

	final String getMatId() {
		return matid;
	}

	final Boolean getShowNext() { return showNext; }

	/**
	 * Checks the connection again itself, so it only shows the warning dialog while the device is
	 * offline.
	 */
	final void checkInternet() {
		if (!Utils.isInternetConnected(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Built with the application context so the queue does not hold this activity;
	 * fetchPreferences creates it on demand.
	 */
	final void setupRequestQueue() {
		requestQ = Volley.newRequestQueue(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending fetch by its tag and stops the queue. Setting it to null makes
		// setupRequestQueue build a fresh queue if one is needed again.
		if (requestQ != null) {
			requestQ.cancelAll(request_get_prefs);
			requestQ.stop();
			requestQ = null;
		}
		super.onDestroy();
	}

	/**
	 * Each fetch shows the busy dialog once, and both the success and the error listener dismiss
	 * it.
	 */
	final void showBusy(boolean flag) {
		if (flag) {
			Progressor.show(this, "", "Please wait...");
		} else {
			Progressor.dismiss();
		}
	}

	final void setFieldString(int textId, String value) {
		TextView tv = (TextView)findViewById(textId);
		// Every value gets the same separator prefix, so "25-30" shows as ":   25-30". A null
		// value shows as ":   null" because of string concatenation.
		String val = ":   " + value;
		tv.setText(val);
	}

	final void populatePrefs() {
		setFieldString(R.id.textAge, prefs.age);
		setFieldString(R.id.textHeight, prefs.height);
		setFieldString(R.id.textMaritalStatus, prefs.marital_status);
		setFieldString(R.id.textBodyType, prefs.body_type);
		setFieldString(R.id.textComplexion, prefs.complexion);
		setFieldString(R.id.textLanguage, prefs.language);
		
		setFieldString(R.id.textReligion, prefs.religion);
		setFieldString(R.id.textCommunity, prefs.community);
		setFieldString(R.id.textSubcaste, prefs.sub_caste);
		setFieldString(R.id.textGothram, prefs.gotram);
		setFieldString(R.id.textStar, prefs.star);
		setFieldString(R.id.textDosham, prefs.kuja_dosham);
		
		setFieldString(R.id.textEducation, prefs.education);
		setFieldString(R.id.textProfession, prefs.profession);
		// The currency is added in brackets unless it equals "Any". For example, an income of
		// 500000 with currency USD shows "500000 (USD)", while with "Any" it shows just "500000".
		String income = String.valueOf(prefs.annual_income)
				+ (TextUtils.equals("Any", prefs.income_currency) ? "" : " (" + prefs.income_currency + ")");
		setFieldString(R.id.textAnnualIncome, income);

		setFieldString(R.id.textCountry, prefs.country);
		setFieldString(R.id.textState, prefs.state);
		setFieldString(R.id.textCity, prefs.city);
		setFieldString(R.id.textCitizenship, prefs.citizenship);
	}

	final void onPrefsLoaded(String jsonData) {
		prefs = JPartnerPrefs.parseJson(jsonData);
		// If parsing gives null, the fields keep their old text and prefs stays null, so the next
		// resume tries the fetch again.
		if (prefs != null) {
			populatePrefs();
		}
	}

	final void fetchPreferences() {
		// Offline, no request is queued and busy is never shown; the user only sees the warning
		// dialog.
		if (!Utils.isInternetConnected(this)) {
			checkInternet();
			return;
		}
		if (prefs != null) {
			//we have loaded user preferences - events like screen rotate, can trigger onResume
			return;
		}
		showBusy(true);
		if (requestQ == null) setupRequestQueue();
		// Post params to be sent to the server
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_prefs,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						showBusy(false);
						Extension.log("SUCCESS RESPONSE: " + response);
						onPrefsLoaded(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showBusy(false);
						Extension.log("ERROR RESPONSE: " + error.getMessage());
						showToast("Error connecting to server!\nCheck your internet connection and try again.");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("matid", getMatId());
				params.put("get", "partner_preference");
				
				Utils.dumpParams(URL_get_prefs, params);
				return params;
			}
		};
		req.setTag(request_get_prefs);
        // Starts with a 10000 ms timeout and allows 3 retries. Each retry adds twice the current
        // timeout, so the timeouts run 10 s, 30 s, 90 s and 270 s before the error listener fires.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));

		requestQ.add(req);
	}

}
