/*
 * Lets the user choose a school and a class for an invited friend passed in the launching intent,
 * then returns the choice to the caller as the activity result. On create it builds an
 * auto-managed GoogleApiClient and asks the location settings API whether high-accuracy location
 * is available. Depending on the answer, or on the user's reply to the settings dialog,
 * getLastLocation or initAdapter installs a FindSchoolAdapter on the search field, bounded around
 * the device or unbounded. Picking a suggestion fetches its place details into confirmed_school,
 * with a confirmation dialog when the place lacks the school type. A manual-entry fragment appears
 * when searches find nothing. confirmSchool ends the flow by packing the school, class and list
 * position into the result and finishing.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.Models.JSchool;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.FindSchoolAdapter;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JInvitedFriend;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for Play services connection failures, for the adapter's filtered
 * result counts and for the manual school fragment's selection.
 */
public class UpdateSchoolActivity extends FragmentActivity implements
		GoogleApiClient.OnConnectionFailedListener,
		FindSchoolAdapter.OnFilterChangedListener,
		ManualSchoolFragment.OnManualSchoolSelectedListener {
	/**
	 * Request codes that onActivityResult matches to choose a branch; LOCATION_DIALOG_REQUEST_CODE
	 * is the one passed to startResolutionForResult in locationChecker.
	 */
	public final static int REQUEST_CLASSES = 20114;
	static final int LOCATION_DIALOG_REQUEST_CODE = 10000;
	final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 10210;
	public static final int REQUEST_CONFIRM_SCHOOL = 36007;

	private static final String tag_request_senddata = "tag_request_senddata";
	private static final LatLngBounds BOUNDS_INDIA = new LatLngBounds(
			new LatLng(23.63936, 68.14712), new LatLng(28.20453, 97.34466));
	static private final LatLngBounds BOUNDS_HYDERABAD = new LatLngBounds(
			new LatLng(17.216889, 78.159922), new LatLng(17.607809, 78.656169));

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Written by getLastLocation; null when the fused provider has no last fix.
	 */
	private Location mLastLocation;
	/**
	 * Built once in onCreate and handed to every FindSchoolAdapter this activity creates.
	 */
	private AutocompleteFilter mFilter;
	/**
	 * Written only by getCurrentPlace, as corners 0.1 degree either side of the detected place.
	 */
	private LatLng lowerBound;
	private LatLng upperBound;
	/**
	 * Set true when a search bound was derived from a location, false when the adapter has to run
	 * without one.
	 */
	private boolean current_location_found;

	TextView tvSchool;
	ImageView btnContinue;
	ImageView btnClearSearchField;
	ImageView btnRetry;
	AutoCompleteTextView actvSearch;
	Button btnManualSchool;
	private Spinner spinnerClass;
	private FindSchoolAdapter mAdapter;

	/**
	 * The school that will be returned; null until a suggestion, an autocomplete result, a manual
	 * entry or a saved state supplies one.
	 */
	private JSchool confirmed_school;
	private JInvitedFriend invitedFriend;
	/**
	 * Echoed back unchanged in the result intent so the caller can tell which list row the result
	 * belongs to.
	 */
	private int position;

	/**
	 * Created on the thread that builds the activity and used for the delayed keyboard hiding and
	 * the manual-link show and hide runnables.
	 */
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.smac_update_school);

		Intent intent = getIntent();
		// The intent must carry "invited_friend": its name, phone, class_name and school are
		// dereferenced here and in onPostResume with no null check.
		invitedFriend = (JInvitedFriend) intent
				.getParcelableExtra("invited_friend");
		// Defaults to -1 when the caller sends no position.
		position = intent.getIntExtra("position", -1);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(invitedFriend.friendname + " (" + invitedFriend.phone + ")");

		// Set up the autocomplete widget
		upperBound = null;
		lowerBound = null;

		tvSchool = (TextView) findViewById(R.id.tvSchool);
		actvSearch = (AutoCompleteTextView) findViewById(R.id.actvSearch);
		// Stays disabled until a locationChecker callback or the settings dialog result enables
		// it.
		actvSearch.setEnabled(false);
		actvSearch.setOnItemClickListener(mAutocompleteClickListener);

		spinnerClass = (Spinner) findViewById(R.id.spinnerClass);

		AutocompleteFilter.Builder b = new AutocompleteFilter.Builder();
		b.setTypeFilter(1005);
		// Restricts predictions to the country code IN.
		b.setCountry("IN");
		b.setTypeFilter(82);
		mFilter = b.build();

		btnContinue = (ImageView) findViewById(R.id.btnContinue);
		// Hidden until a place is chosen or a saved school is restored, so continuing needs a
		// selection.
		btnContinue.setVisibility(View.GONE);
		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmSchool();
			}
		});

		btnClearSearchField = (ImageView) findViewById(R.id.btnClearSearchField);
		btnClearSearchField.setClickable(true);
		btnClearSearchField.setOnClickListener(clearBtnHandler);

		btnRetry = (ImageView) findViewById(R.id.btnRetry);
		btnRetry.setVisibility(View.GONE);
		btnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				retryGps();
			}
		});

		btnManualSchool = (Button) findViewById(R.id.btnManual);
		btnManualSchool.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showManualSchoolFragment();

			}
		});
		// Only onFilteredResultCount makes this visible, after a non-empty query returns no
		// results.
		btnManualSchool.setVisibility(View.GONE);

		// Restores the label, query text and chosen school, so a recreated activity shows the same
		// selection; onRestoreInstanceState applies the same values again later.
		if (savedInstanceState != null) {
			JSchool school = savedInstanceState.getParcelable("jschool");

			String actvsearch_text = savedInstanceState.getString("actvSearch");
			String actvlabel_text = savedInstanceState.getString("tvSchool");

			if (school != null) {
				confirmed_school = school;

				btnContinue.setVisibility(View.VISIBLE);
			}

			if (!TextUtils.isEmpty(actvsearch_text))
				actvSearch.setText(actvsearch_text);

			if (!TextUtils.isEmpty(actvlabel_text))
				tvSchool.setText(actvlabel_text);

		}

		// Construct a GoogleApiClient for the {@link Places#GEO_DATA_API} using
		// AutoManage
		// functionality, which automatically sets up the API client to handle
		// Activity lifecycle
		// events. If your activity does not extend FragmentActivity, make sure
		// to call connect()
		// and disconnect() explicitly.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Places.GEO_DATA_API).addApi(Places.PLACE_DETECTION_API)
				.addApi(LocationServices.API).enableAutoManage(this, this)
				.build();

		// The callbacks from this check decide whether the search adapter gets a location bound.
		locationChecker(mGoogleApiClient, this);

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Runs on every resume, so the friend's stored class and school are reapplied each time,
		// replacing the search text restored from saved state. The loop selects the last
		// case-insensitive match; with no match the spinner keeps its current selection.
		if (!invitedFriend.class_name.isEmpty()) {
			String[] clsar = getResources().getStringArray(R.array.classes);
			for (int i = 0; i < clsar.length; i++) {
				if (invitedFriend.class_name.equalsIgnoreCase(clsar[i]))
					spinnerClass.setSelection(i);

			}
		}

		// class_name and school must be non-null, because isEmpty is called on them directly.
		if (!invitedFriend.school.isEmpty())
			actvSearch.setText(invitedFriend.school);
	}

	@Override
	public void onBackPressed() {
		FragmentManager mgr = getSupportFragmentManager();
		// With nothing on the back stack, back ends the activity as cancelled; otherwise it only
		// pops the manual school fragment.
		if (mgr.getBackStackEntryCount() == 0) {
			super.onBackPressed();
			setResult(Activity.RESULT_CANCELED);
			finish();

		} else {
			mgr.popBackStack();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar up arrow follows the same path as the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Empty values are not stored, so the restore code simply finds those keys missing and
		// leaves the views as they are.
		if (!TextUtils.isEmpty(tvSchool.getText().toString()))
			outState.putString("tvSchool", tvSchool.getText().toString());

		if (!TextUtils.isEmpty(actvSearch.getText().toString()))
			outState.putString("actvSearch", actvSearch.getText().toString());

		if (confirmed_school != null)
			outState.putParcelable("jschool", confirmed_school);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Mirrors the restore block in onCreate: a restored school makes the continue button
		// visible again.
		JSchool school = savedInstanceState.getParcelable("jschool");

		String actvsearch_text = savedInstanceState.getString("actvSearch");
		String actvlabel_text = savedInstanceState.getString("tvSchool");

		if (school != null) {
			confirmed_school = school;

			btnContinue.setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(actvsearch_text))
			actvSearch.setText(actvsearch_text);

		if (!TextUtils.isEmpty(actvlabel_text))
			tvSchool.setText(actvlabel_text);
	}

	private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			/*
			 * Retrieve the place ID of the selected item from the Adapter. The
			 * adapter stores each Place suggestion in a
			 * AutocompletePrediction from which we read the place ID.
			 */
			final AutocompletePrediction item = mAdapter.getItem(position);
			// The position indexes the adapter's current predictions; only the place ID is needed
			// to look up full details.
			final String placeId = item.getPlaceId();

			/*
			 * Issue a request to the Places Geo Data API to retrieve a Place
			 * object with additional details about the place.
			 */
			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
					.getPlaceById(mGoogleApiClient, placeId);
			// The details arrive later in mUpdatePlaceDetailsCallback, which owns the returned
			// buffer and must release it.
			placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

		}
	};

	/**
	 * Callback for results from a Places Geo Data API query that shows the
	 * first place result in the details view on screen.
	 */
	private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
		@Override
		public void onResult(PlaceBuffer places) {
			// On failure the buffer is released and the selection is ignored, so the label and
			// confirmed_school keep their previous values.
			if (!places.getStatus().isSuccess()) {
				// Request did not complete successfully
				places.release();
				return;
			}
			// Get the Place object from the buffer.
			final Place place = places.get(0);

			// A place without the school type needs the user's decision. The dialog cannot be
			// cancelled, so one of its two buttons always runs, and each button releases the
			// buffer through its own path.
			if (!isSchoolType(place)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						UpdateSchoolActivity.this);
				builder.setMessage("\nThis doesn't look like a valid school name!\n");
				builder.setCancelable(false);
				builder.setNegativeButton("Search Again",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								doClearBtnJob();
								places.release();
							}
						});

				builder.setPositiveButton("Yes! Continue.",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								continueWithPlace(place, places);

							}

						});

				AlertDialog dlg = builder.create();
				dlg.show();

			} else {
				continueWithPlace(place, places);
			}

		}
	};

	/**
	 * Shows the place in the label, stores it as confirmed_school and shows the continue button.
	 * Every place field is read before places.release(), because a Place taken from a PlaceBuffer
	 * is not valid once the buffer is released.
	 */
	final void continueWithPlace(Place place, PlaceBuffer places) {

		tvSchool.setText(formatPlaceDetails(getResources(), place.getName(),
				place.getId(), place.getAddress(), place.getPhoneNumber(),
				place.getWebsiteUri()));
		confirmed_school = new JSchool(place.getId(), place.getName(),
				place.getAddress(), place.getPhoneNumber(),
				place.getLatLng().latitude, place.getLatLng().longitude);

		btnContinue.setVisibility(View.VISIBLE);

		places.release();
		/*
		 * Hide soft keyboard
		 */

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				View av = getCurrentFocus();
				if (av != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(av.getWindowToken(), 0);
				} else {
					getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}
		}, 100);

		Utils.trackEvent(this, "school_searched", "1");

	}

	/**
	 * Called when the Activity could not connect to Google Play services.
	 * Shows the error message in a dialog.
	 * 
	 * @param connectionResult
	 *            The error information for the connection error.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Shows the connection error text in a cancelable dialog.
		AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setMessage(connectionResult.getErrorMessage())
				.setTitle("Google Api").setCancelable(true);

		b.create().show();
	}

	/**
	 * Helper method to format information about a place nicely.
	 */
	private static Spanned formatPlaceDetails(Resources res, CharSequence name,
			String id, CharSequence address, CharSequence phoneNumber,
			Uri websiteUri) {
		// Only name and address reach the place_detailsex string; the id, phone and website
		// arguments are accepted but unused.
		return Html.fromHtml(res.getString(R.string.place_detailsex, name,
				address));
	}

	/**
	 * Returns true if any of the place's types equals 82, the same constant passed to
	 * setTypeFilter; an empty type list gives false.
	 */
	final boolean isSchoolType(Place place) {
		boolean result = false;

		List<Integer> lpt = place.getPlaceTypes();
		for (Integer integer : lpt) {
			if (82 == integer) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Resets the search text, the label and both buttons; confirmed_school is left as it was.
	 */
	final void doClearBtnJob() {
		actvSearch.setText("");
		tvSchool.setText("");

		btnContinue.setVisibility(View.GONE);
		btnManualSchool.setVisibility(View.GONE);

	}

	View.OnClickListener clearBtnHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doClearBtnJob();
		}
	};

	final void showOkDialog(String title, String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title).setMessage(msg).setCancelable(true)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * true shows the shared Progressor with "Please wait...", false dismisses it.
	 */
	final void showBusy(boolean flag) {
		if (flag)
			Progressor.show(this, "", "Please wait...");
		else
			Progressor.dismiss();
	}

	final void retryGps() {
		locationChecker(mGoogleApiClient, this);
	}

	/**
	 * With no school chosen the user only gets a toast; otherwise the activity finishes with the
	 * school as its result.
	 */
	final void confirmSchool() {
		if (confirmed_school == null)
			showToast("Please select your school!");
		else
			onSchoolClicked(confirmed_school);

	}

	/**
	 * Builds a square of 0.1 degree either side of the last fix. For example, latitude 17.40 and
	 * longitude 78.50 give corners (17.30, 78.40) and (17.50, 78.60). Without a fix the adapter
	 * gets a null bound. The busy indicator shown by the caller is dismissed at the end.
	 */
	final void getLastLocation() {

		mLastLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);

		LatLngBounds bound;
		if (mLastLocation != null) {
			bound = new LatLngBounds(new LatLng(
					mLastLocation.getLatitude() - .1,
					mLastLocation.getLongitude() - .1), new LatLng(
					mLastLocation.getLatitude() + .1,
					mLastLocation.getLongitude() + .1));

			current_location_found = true;
		} else {
			bound = null;
			current_location_found = false;
		}

		btnRetry.setVisibility(View.GONE);
		tvSchool.setHint(R.string.hint_schoolinfo);
		actvSearch.setEnabled(true);

		initAdapter(bound);

		showBusy(false);

	}

	final void initAdapter(LatLngBounds bound) {
		mAdapter = new FindSchoolAdapter(this, mGoogleApiClient, bound,
				mFilter, this);

		actvSearch.setAdapter(mAdapter);
	}

	/**
	 * Asks the place detection API for likely current places and, when one is kept, rebuilds the
	 * adapter bounded 0.1 degree around it.
	 */
	final void getCurrentPlace() {

		PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi
				.getCurrentPlace(mGoogleApiClient, null);
		result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {

			@Override
			public void onResult(PlaceLikelihoodBuffer likelyPlaces) {

				PlaceLikelihood mostProbablePlace = null;

				for (PlaceLikelihood placeLikelihood : likelyPlaces) {
					if (mostProbablePlace != null) {
						if (mostProbablePlace.getLikelihood() > placeLikelihood
								.getLikelihood()) {
							mostProbablePlace = placeLikelihood;
						}
					} else
						mostProbablePlace = placeLikelihood;
				}

				showBusy(false);

				// When no place came back, only the flag is cleared, and the adapter and search
				// field stay as they were.
				if (mostProbablePlace != null) {

					LatLng place_loc = mostProbablePlace.getPlace()
							.getLatLng();

					// search bounds of 0.1 degree around the place
					lowerBound = new LatLng(place_loc.latitude - .1,
							place_loc.longitude - .1);
					upperBound = new LatLng(place_loc.latitude + .1,
							place_loc.longitude + .1);

					current_location_found = true;
					btnRetry.setVisibility(View.GONE);
					tvSchool.setHint(R.string.hint_schoolinfo);
					actvSearch.setEnabled(true);

					mAdapter = new FindSchoolAdapter(
							UpdateSchoolActivity.this, mGoogleApiClient,
							new LatLngBounds(lowerBound, upperBound), mFilter,
							UpdateSchoolActivity.this);

					actvSearch.setAdapter(mAdapter);

					showBusy(false);

				} else
					current_location_found = false;

				// The buffer is released only after the chosen place's coordinates have been read.
				likelyPlaces.release(); // after using release
			}
		});

	}

	/**
	 * The request, at high accuracy with 30 s and 5 s intervals, is only used to ask the settings
	 * API whether current device settings satisfy it. setAlwaysShow asks for the resolution dialog
	 * to be shown. Status codes other than the three handled leave the search field as it was.
	 */
	public void locationChecker(GoogleApiClient mGoogleApiClient,
			final Activity activity) {
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// for scheduled
		locationRequest.setInterval(30 * 1000);
		locationRequest.setFastestInterval(5 * 1000);

		final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);

		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
				.checkLocationSettings(mGoogleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult result) {
				final Status status = result.getStatus();
				result.getLocationSettingsStates();
				switch (status.getStatusCode()) {
				// showBusy(true) is paired with the showBusy(false) at the end of getLastLocation.
				case LocationSettingsStatusCodes.SUCCESS:

					// All location settings are satisfied. The client can
					// initialize location
					// requests here.

					actvSearch.setEnabled(true);
					btnRetry.setVisibility(View.GONE);

					showBusy(true);

					getLastLocation();

					Utils.trackEvent(UpdateSchoolActivity.this, "gps_enabled",
							"1");

					break;

				// The user's answer to the settings dialog comes back in onActivityResult under
				// LOCATION_DIALOG_REQUEST_CODE.
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

					Utils.trackEvent(UpdateSchoolActivity.this, "gps_enabled",
							"0");

					// Location settings are not satisfied. But could be
					// fixed by showing the user
					// a dialog.
					actvSearch.setEnabled(true);
					btnRetry.setVisibility(View.GONE);

					try {

						// Show the dialog by calling
						// startResolutionForResult(),
						// and check the result in onActivityResult().
						status.startResolutionForResult(activity,
								LOCATION_DIALOG_REQUEST_CODE);

					} catch (IntentSender.SendIntentException e) {
						// Ignore the error.
					}

					break;

				// The settings cannot be fixed, so search goes ahead with an unbounded adapter.
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

					// Location settings are not satisfied. However, we have no
					// way to fix the
					// settings so we won't show the dialog.
					showToast("Location settings not available!");

					actvSearch.setEnabled(true);
					btnRetry.setVisibility(View.GONE);

					initAdapter(null);

					Utils.trackEvent(UpdateSchoolActivity.this,
							"gps_settings", "0");

					break;

				}
			}
		});

	}

	/**
	 * Delegates straight to sendDataToServer, which ends the activity.
	 */
	public void onSchoolClicked(JSchool jschool) {
		sendDataToServer(jschool);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check that the result was from the autocomplete widget.
		if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {

			if (resultCode == Activity.RESULT_OK) {
				// Get the user's selected place from the Intent.
				Place place = PlaceAutocomplete.getPlace(this, data);

				confirmed_school = new JSchool(place.getId(), place.getName(),
						place.getAddress(), place.getPhoneNumber(),
						place.getLatLng().latitude, place.getLatLng().longitude);

				StringBuilder sb = new StringBuilder();
				sb.append(String
						.format(Locale.getDefault(),
								"PLACE ID: %s,\nNAME: %s,\nADDRESS: %s,\nPHONE: %s,\nGEO COORDS: %s,\nATTRIBS: %s",
								place.getId(), place.getName(),
								place.getAddress(), place.getPhoneNumber(),
								place.getLatLng().toString(), place
										.getAttributions()));

				tvSchool.setText(place.getName() + "\n" + place.getAddress());
				btnContinue.setVisibility(View.VISIBLE);
				btnRetry.setVisibility(View.GONE);
				btnManualSchool.setVisibility(View.GONE);

			} else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {

				PlaceAutocomplete.getStatus(this, data);

			}

		} else if (requestCode == REQUEST_CLASSES) {

		} else if (requestCode == LOCATION_DIALOG_REQUEST_CODE) {

			// Settings dialog accepted: same path as a successful settings check. Declined: search
			// runs with an unbounded adapter.
			if (resultCode == Activity.RESULT_OK) {

				Utils.trackEvent(this, "gps_userresp", "1");

				actvSearch.setEnabled(true);
				btnRetry.setVisibility(View.GONE);

				showBusy(true);

				getLastLocation();

			} else if (resultCode == Activity.RESULT_CANCELED) {

				Utils.trackEvent(this, "gps_userresp", "0");

				// location not turned on
				actvSearch.setEnabled(true);
				btnRetry.setVisibility(View.GONE);
				btnManualSchool.setVisibility(View.GONE);

				initAdapter(null);

			}

		} else if (requestCode == REQUEST_CONFIRM_SCHOOL) {

			// A confirmation accepted elsewhere finishes with the school already held in
			// confirmed_school.
			if (resultCode == Activity.RESULT_OK) {
				onSchoolClicked(confirmed_school);
			}

		}

	}

	/**
	 * Puts the school's name and id, the spinner's selected class text and the caller's position
	 * into the result, then finishes with RESULT_OK. The spinner must have a selected item, or
	 * getSelectedItem returns null.
	 */
	final void sendDataToServer(final JSchool jschool) {

		Intent data = new Intent();
		data.putExtra("school_name", jschool.school_name);
		data.putExtra("class", spinnerClass.getSelectedItem().toString());
		data.putExtra("school_id", jschool.school_id);
		data.putExtra("position", position);
		setResult(Activity.RESULT_OK, data);

		finish();

	}

	/**
	 * Results cancel any pending show and hide the manual button at once. No results for non-empty
	 * text show it after 1500 ms. For example, a query with no matches reveals the button 1.5 s
	 * later, unless a later filter with results cancels it first. No results for empty text hide
	 * it.
	 */
	@Override
	public void onFilteredResultCount(int count) {
		if (count>0) {
			mHandler.removeCallbacks(showManualLinkRunnable);
			mHandler.postDelayed(hideManualLinkRunnable, 0);
		} else {
			if (!TextUtils.isEmpty(actvSearch.getText().toString())) {
				mHandler.postDelayed(showManualLinkRunnable, 1500);
			}else mHandler.post(hideManualLinkRunnable);

		}
	}

	Runnable showManualLinkRunnable = new Runnable() {

		@Override
		public void run() {
			showManualLink(true);
		}
	};

	Runnable hideManualLinkRunnable = new Runnable() {

		@Override
		public void run() {
			showManualLink(false);
		}
	};

	final void showManualLink(boolean flag) {

		btnManualSchool.setVisibility(flag ? View.VISIBLE : View.GONE);
	}

	/**
	 * Puts ManualSchoolFragment into fragment_container and adds it to the back stack, so back or
	 * up removes it through onBackPressed.
	 */
	final void showManualSchoolFragment() {
		FragmentManager fm = getSupportFragmentManager();
		ManualSchoolFragment mf = new ManualSchoolFragment();
		FragmentTransaction mft = fm.beginTransaction();
		mft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		mft.add(R.id.fragment_container, mf);
		mft.addToBackStack(null);
		mft.commit();
	}

	/**
	 * Removes the manual fragment if it is on the back stack, records the typed school with id
	 * "0", an empty phone and coordinates 0,0, then confirms at once, which finishes the activity.
	 */
	@Override
	public void onManualSchoolSelected(String school_name, String school_loc) {

		FragmentManager mgr = getSupportFragmentManager();
		if (mgr.getBackStackEntryCount() > 0)
			mgr.popBackStack();

		confirmed_school = new JSchool("0", school_name, school_loc, "", 0, 0);
		confirmSchool();
	}
}
