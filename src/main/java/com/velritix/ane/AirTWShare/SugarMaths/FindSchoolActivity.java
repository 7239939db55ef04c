/*
 * Lets the user pick a school, either from place suggestions in a search box biased around the
 * device's location or from a manual entry form, and passes the choice on for confirmation. On
 * creation a location-settings check runs, and its result, or the user's reply to the settings
 * dialog in onActivityResult, enables the search box and builds the suggestion adapter with or
 * without a box around the last known location. Picking a suggestion fetches the place's details,
 * warns when the place lacks the school type, and stores it in confirmed_school, which the
 * continue button hands to the confirm screen. Once confirmed, the school is copied into static
 * fields on Extension and either a classes screen opens or the choice is posted to a server, after
 * which the activity finishes with RESULT_OK.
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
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
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.Models.JSchool;
import com.velritix.ane.AirTWShare.Models.JStudentConfig;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.FindSchoolAdapter;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FindSchoolActivity extends FragmentActivity 
implements GoogleApiClient.OnConnectionFailedListener, FindSchoolAdapter.OnFilterChangedListener, ManualSchoolFragment.OnManualSchoolSelectedListener {


	/**
	 * Tag under which the upload request is added to the shared request queue in sendDataToServer.
	 */
	private static final String tag_request_senddata = "tag_request_senddata";

	AutoCompleteTextView actvSearch;
	ImageView btnContinue, btnClearSearchField;
	Button btnManualSchool;
	ImageView btnRetry;
	TextView tvSchool;

	private static final LatLngBounds BOUNDS_INDIA = new LatLngBounds(
			new LatLng(23.63936, 68.14712), new LatLng(28.20453, 97.34466));
	
	private static final LatLngBounds BOUNDS_HYDERABAD = new LatLngBounds(
	        new LatLng(17.216889, 78.159922), new LatLng(17.607809, 78.656169));


	private GoogleApiClient mGoogleApiClient;
	private FindSchoolAdapter mAdapter;
	private AutocompleteFilter mFilter;
	private LatLng lowerBound, upperBound;
	private Location mLastLocation;


	/**
	 * Set by getLastLocation and getCurrentPlace, then copied to Extension.currentLocationFound,
	 * which is sent to the server as locationFound.
	 */
	private boolean current_location_found;

	/**
	 * The school awaiting confirmation. It is set from a picked suggestion, the autocomplete
	 * widget result or the manual form, and it survives recreation through the "jschool" key in
	 * the saved state. It stays null until one of these runs, and confirmSchool refuses to
	 * continue while it is null.
	 */
	private JSchool confirmed_school;
	/**
	 * Only its presence matters here: when an intent extra supplied it, leaving the screen by back
	 * or after the classes screen also dispatches the LIVE_BATTLE event.
	 */
	private JStudentConfig studentConfig;

	/**
	 * Request codes that onActivityResult uses to tell apart the confirm screen, the classes
	 * screen, the location settings dialog and the autocomplete widget.
	 */
	public static final int REQUEST_CONFIRM_SCHOOL = 36007;
	public static final int REQUEST_CLASSES = 20114;
	static final int LOCATION_DIALOG_REQUEST_CODE = 10000;

	final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 10210;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sugarmaths_findschool_activity);

		Intent intent = getIntent();
		if (intent.hasExtra("student_config")) {
			studentConfig = intent.getParcelableExtra("student_config");
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("SELECT YOUR SCHOOL");

		// Both bounds stay null until getCurrentPlace finds a nearby place.
		upperBound = null; lowerBound = null; 

		tvSchool = (TextView) findViewById(R.id.tvSchool);

		actvSearch = (AutoCompleteTextView) findViewById(R.id.actvSearch);
		// Kept disabled until the location-settings callback or the settings dialog result enables
		// it, so that no typing happens before an adapter is attached.
		actvSearch.setEnabled(false);
		actvSearch.setOnItemClickListener(mAutocompleteClickListener);

		// Create a filter for the types of results you want (establishments; the school type 82 is
		// checked when a suggestion is selected).
		AutocompleteFilter.Builder builder = new AutocompleteFilter.Builder();

		builder.setTypeFilter(AutocompleteFilter.TYPE_FILTER_ESTABLISHMENT);
		builder.setCountry("IN");
		builder.setTypeFilter(AutocompleteFilter.TYPE_FILTER_ESTABLISHMENT);
		mFilter = builder.build();


		btnContinue = (ImageView) findViewById(R.id.btnContinue);
		btnContinue.setVisibility(View.GONE);
		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent(FindSchoolActivity.this, "school_selected", "1");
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
		// Hidden at first. onFilteredResultCount shows it once a non-empty query has had no
		// suggestions for 1.5 seconds.
		btnManualSchool.setVisibility(View.GONE);

		/*
		 * If data is saved from a previous session, restore it.
		 */
		if (savedInstanceState != null) {
			JSchool saved_school = savedInstanceState.getParcelable("jschool");
			String actvSearchText = savedInstanceState.getString("actvSearch");
			String tvSchoolText = savedInstanceState.getString("tvSchool");
			if (saved_school != null) {
				confirmed_school = saved_school;
				btnContinue.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(actvSearchText))
				actvSearch.setText(actvSearchText);
			if (!TextUtils.isEmpty(tvSchoolText))
				tvSchool.setText(tvSchoolText);
		}

		// Construct a GoogleApiClient for the {@link Places#GEO_DATA_API} using AutoManage
		// functionality, which automatically sets up the API client to handle Activity lifecycle
		// events. If your activity does not extend FragmentActivity, make sure to call connect()
		// and disconnect() explicitly.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addApi(Places.GEO_DATA_API)
		.addApi(Places.PLACE_DETECTION_API)
		.addApi(LocationServices.API)
		.enableAutoManage(this, this)
		.build();
		
		// Starts the asynchronous settings check, whose callback decides how the adapter is built.
		// The client is created just above because the check needs it.
		locationChecker(mGoogleApiClient, this);

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

	};

	/**
	 * While the manual-school fragment is on the back stack, back only pops it. With an empty
	 * stack the selection is cleared, the activity is cancelled and, if a student config was
	 * passed in, the practice event is sent first.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager mgr = getSupportFragmentManager();
		if (mgr.getBackStackEntryCount() == 0) {
			super.onBackPressed();
			Utils.trackEvent(getApplicationContext(), "school_selected", "0");
			Extension.selectedSchool = null;
			if (studentConfig != null) {
				dispatchStudentPracticeEvent();
			}
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			mgr.popBackStack();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=false;
		// Treats the action bar's up arrow exactly like the back key, so the fragment back stack
		// is honoured there too.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			ret=true;
		}
		if (!ret) {
			ret=super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		if (!TextUtils.isEmpty(tvSchool.getText().toString())) {
			outState.putString("tvSchool", tvSchool.getText().toString());
		}
		if (!TextUtils.isEmpty(actvSearch.getText().toString())) {
			outState.putString("actvSearch", actvSearch.getText().toString());
		}
		if (confirmed_school != null) {
			outState.putParcelable("jschool", confirmed_school);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);

		/*
		 * If data is saved from a previous session, restore it.
		 */
		JSchool saved_school = savedInstanceState.getParcelable("jschool");
		String actvSearchText = savedInstanceState.getString("actvSearch");
		String tvSchoolText = savedInstanceState.getString("tvSchool");
		if (saved_school != null) {
			confirmed_school = saved_school;
			btnContinue.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(actvSearchText))
			actvSearch.setText(actvSearchText);
		if (!TextUtils.isEmpty(tvSchoolText))
			tvSchool.setText(tvSchoolText);
	}

	/**
	 * Listener that handles selections from suggestions from the AutoCompleteTextView that
	 * displays Place suggestions.
	 * Gets the place id of the selected item and issues a request to the Places Geo Data API
	 * to retrieve more details about the place.
	 *
	 * @see com.google.android.gms.location.places.GeoDataApi#getPlaceById(com.google.android.gms.common.api.GoogleApiClient,
	 * String...)
	 */
	private AdapterView.OnItemClickListener mAutocompleteClickListener
	= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			/*
		          Retrieve the place ID of the selected item from the Adapter.
		          The adapter stores each Place suggestion in a AutocompletePrediction from which we
		          read the place ID.
			 */
			final AutocompletePrediction item = mAdapter.getItem(position);
			final String placeId = item.getPlaceId();

			/*
		             Issue a request to the Places Geo Data API to retrieve a Place object with additional
		          details about the place.
			 */
			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
					.getPlaceById(mGoogleApiClient, placeId);
			placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
		}
	};

	/**
	 * Created with the activity, so its runnables (the delayed keyboard hide and the manual-link
	 * toggles) run on the thread that created the activity.
	 */
	Handler mHandler = new Handler();

	/**
	 * Callback for results from a Places Geo Data API query that shows the first place result in
	 * the details view on screen.
	 */
	private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
	= new ResultCallback<PlaceBuffer>() {
		@Override
		public void onResult(PlaceBuffer places) {
			if (!places.getStatus().isSuccess()) {
				places.release();
				return;
			}
			// Selecting the first object buffer.
			final Place place = places.get(0);

			// Recorded before the dialog is shown, so the server later receives isSchool=false
			// when the user keeps a place that lacks the school type.
			Extension.isSchool = isSchoolType(place);
			if (! isSchoolType(place)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FindSchoolActivity.this);
				builder.setMessage("\nThis doesn't look like a valid school name!\n");
				// Not cancellable, so the user must choose one of the buttons and the buffer is
				// then released by that button's path.
				builder.setCancelable(false);
				builder.setNegativeButton("Search Again", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doClearBtnJob();
						places.release();
					}
				});
				builder.setPositiveButton("Yes! Continue.", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						continueWithPlace(place, places);
					}
				});
				builder.create().show();
			}
			else { //user selected valid school
				continueWithPlace(place, places);
			}

		}
	};

	/**
	 * Shows the school's name and address, builds confirmed_school from the place and reveals the
	 * continue button. All fields are read from the place before the buffer that owns it is
	 * released.
	 */
	final void continueWithPlace(final Place place, final PlaceBuffer buffer) 
	{
		tvSchool.setText(formatPlaceDetails(getResources(), place.getName(), place
				.getId(), place.getAddress(), place.getPhoneNumber(),
				place.getWebsiteUri()));
		confirmed_school = new JSchool(place.getId(), place.getName(),
				place.getAddress(), place.getPhoneNumber(),
				place.getLatLng().latitude, place.getLatLng().longitude);

		btnContinue.setVisibility(View.VISIBLE);
		buffer.release();

		/* Hide the soft keyboard after a delay */
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				View view = getCurrentFocus();
				if (view != null) {  
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				else {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}
		}, 100);
		Utils.trackEvent(FindSchoolActivity.this, "school_searched", "1");
	}

	/**
	 * Fills the place_detailsex string resource with the name and address and parses the result as
	 * HTML for the details text view.
	 */
	private static Spanned formatPlaceDetails(Resources res, CharSequence name,
			String id, CharSequence address, CharSequence phoneNumber,
			Uri websiteUri) {
		return Html.fromHtml(res.getString(R.string.place_detailsex, name,
				address));
	}

	/**
	 * Called when the Activity could not connect to Google Play services and the auto manager
	 * could not resolve the error automatically.
	 * In this case the API is not available and notify the user.
	 *
	 * @param connectionResult can be inspected to determine the cause of the failure
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(connectionResult.getErrorMessage())
		.setTitle("Google Api").setCancelable(true);

		builder.create().show();
	}

	/**
	 * Scans the place's type list for the type value 82 and stops at the first match. An empty
	 * list gives false.
	 */
	final boolean isSchoolType(Place place) 
	{
		boolean isSchool = false;
		List<Integer> tl = place.getPlaceTypes();
		for (Integer i : tl) {
			if (82 == i) {
				isSchool = true;
				break;
			}
		}
		return isSchool;
	}

	/**
	 * Resets the screen to the search state, clearing the query and details and hiding continue
	 * and the manual link. confirmed_school itself is left as it was.
	 */
	final void doClearBtnJob() 
	{
		actvSearch.setText("");
		tvSchool.setText("");
		btnContinue.setVisibility(View.GONE);
		btnManualSchool.setVisibility(View.GONE);
	}

	final void showOkDialog(String t, String msg) {
		new AlertDialog.Builder(this).setTitle(t).setMessage(msg)
		.setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}

	final void showToast(String msg) 
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shown before location lookups and the upload, and dismissed by getLastLocation,
	 * getCurrentPlace and both network callbacks.
	 */
	final void showBusy(boolean val) 
	{
		if (val) {
			Progressor.show(this, "", "Please wait...");
		} else {
			Progressor.dismiss();
		}
	}

	View.OnClickListener clearBtnHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doClearBtnJob();
		}
	};

	final void retryGps() 
	{
		locationChecker(mGoogleApiClient, this);
	}

	/**
	 * The confirm screen's RESULT_OK comes back to onActivityResult under REQUEST_CONFIRM_SCHOOL,
	 * which then calls onSchoolClicked with this same school.
	 */
	final void confirmSchool() 
	{
		if (confirmed_school == null) {
			showToast("Please select your school!");
		} else {
			Intent intent = new Intent(this, SMConfirmSchoolActivity.class);
			intent.putExtra("school", confirmed_school);
			startActivityForResult(intent, REQUEST_CONFIRM_SCHOOL);
		}
	}

	/**
	 * Copies the school into Extension.selectedSchool, where sendDataToServer's parameters read
	 * it. When the selected country is "India", class selection comes next. Otherwise the school
	 * is uploaded at once.
	 */
	public void onSchoolClicked(JSchool school) 
	{
		Extension.selectedSchool = new JSchool(school.school_id, school.school_name, school.school_address, school.school_phonenumber,
				school.latitude, school.longitude);

		if (TextUtils.equals(Extension.selectedCountry, "India")) {
			Intent intent = new Intent(this, SMClassesActivity.class);
			intent.putExtra("school", school);
			startActivityForResult(intent, REQUEST_CLASSES);
		} else {
			sendDataToServer();
		}
	}

	/**
	 * Builds a box 0.1 degrees each side of the last fix. For example, at latitude 17.4 and
	 * longitude 78.4 the box runs from (17.3, 78.3) to (17.5, 78.5). With no fix, bounds stays
	 * null and the adapter is built without a box.
	 */
	final void getLastLocation() 
	{
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		LatLngBounds bounds = null;

		if (mLastLocation != null) {
			bounds = new LatLngBounds(new LatLng(mLastLocation.getLatitude() - 0.1, 
					mLastLocation.getLongitude() - 0.1), new LatLng(mLastLocation.getLatitude() + 0.1, mLastLocation.getLongitude() + 0.1));
			current_location_found = true;
		} else {
			current_location_found = false;
		}
		btnRetry.setVisibility(View.GONE);
		tvSchool.setHint(R.string.hint_schoolinfo);
		actvSearch.setEnabled(true);
		Extension.currentLocationFound = current_location_found;

		// The adapter is rebuilt each time, so a retry replaces any earlier bounds.
		initAdapter(bounds);

		// Ends the busy indicator that the caller showed just before this call.
		showBusy(false);
	}

	/**
	 * bounds is null when called from the settings-unavailable path, the cancelled dialog path or
	 * getLastLocation without a fix.
	 */
	final void initAdapter(LatLngBounds bounds) 
	{
		mAdapter = new FindSchoolAdapter(this, mGoogleApiClient, bounds, mFilter, this);
		actvSearch.setAdapter(mAdapter);
	}

	/**
	 * Asks the place detection API for likely current places, sets the 0.1-degree lower and upper
	 * bounds around the chosen place, and rebuilds the adapter with that box. When no place is
	 * returned, only the found flag changes.
	 */
	final void getCurrentPlace() 
	{
		PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi
				.getCurrentPlace(mGoogleApiClient, null);
		result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
			@Override
			public void onResult(PlaceLikelihoodBuffer likelyPlaces) {
				PlaceLikelihood nearestPlace = null;

				// The first place seeds the comparison, and a later place replaces it whenever the
				// stored one's likelihood is greater than that place's.
				for (PlaceLikelihood placeLikelihood : likelyPlaces) {
					if (nearestPlace != null) {
						if (nearestPlace.getLikelihood() > placeLikelihood.getLikelihood()) {
							nearestPlace = placeLikelihood;
						}
					}
					else
						nearestPlace = placeLikelihood;
				}
				showBusy(false);

				if (nearestPlace != null) {
					LatLng nearestLatLng = nearestPlace.getPlace().getLatLng();
					lowerBound = new LatLng(nearestLatLng.latitude - 0.1, nearestLatLng.longitude - 0.1);
					upperBound = new LatLng(nearestLatLng.latitude + 0.1, nearestLatLng.longitude + 0.1);
					current_location_found = true;
					btnRetry.setVisibility(View.GONE);
					tvSchool.setHint(R.string.hint_schoolinfo);
					actvSearch.setEnabled(true);
					mAdapter = new FindSchoolAdapter(FindSchoolActivity.this, mGoogleApiClient,
							new LatLngBounds(lowerBound, upperBound), mFilter, FindSchoolActivity.this);
					actvSearch.setAdapter(mAdapter);
					showBusy(false);
				} else {
					current_location_found = false;
				}
				Extension.currentLocationFound = current_location_found;

				// Release the place likelihood buffer, to avoid memory leaks.
				likelyPlaces.release();
			}
		});
	}
	
	

	/**
	 * Determines whether the device is location-ready, that is the user has selected 
	 * high-accuracy as the location mode. If not, it raises a dialog prompting the user to
	 * select high-accuracy mode.
	 *
	 * @param mGoogleApiClient    Instantiated GoogleApiClient with the LocationServices.API
	 * @param activity The calling activity, which is needed by the API
	 * to display the dialog if the device is not location-ready.
	 */
	public void locationChecker(GoogleApiClient mGoogleApiClient, final Activity activity) {

	    // Begin polling for location updates.
	    LocationRequest mLocationRequest = LocationRequest.create();
	    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    // The request asks for high accuracy, with updates every 30 seconds and no faster than
	    // every 5 seconds. It is only used to describe the needed settings to the check.
	    mLocationRequest.setInterval(30 * 1000);
	    mLocationRequest.setFastestInterval(5 * 1000);
	    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

	    builder.setAlwaysShow(true); // this is the key ingredient

	    // Checks whether the device's location-settings are currently
	    // suitable to use the features the app requires
	    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
	    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
	        @Override
	        public void onResult(LocationSettingsResult result) {
	            final Status status = result.getStatus();
	            final LocationSettingsStates state = result.getLocationSettingsStates();
	            switch (status.getStatusCode()) {
	                case LocationSettingsStatusCodes.SUCCESS:
	                    // All location settings are satisfied. The client can initialize location requests here.
	                	actvSearch.setEnabled(true);
	                	btnRetry.setVisibility(View.GONE);
	                	// Busy is shown before getLastLocation, which dismisses it when it
	                	// finishes.
	                	showBusy(true);
	                	getLastLocation();
						Utils.trackEvent(FindSchoolActivity.this, "gps_enabled", "1");
	                	break;
	                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						Utils.trackEvent(FindSchoolActivity.this, "gps_enabled", "0");
	                	actvSearch.setEnabled(true);
	                	btnRetry.setVisibility(View.GONE);
	                	try {
	                		// Show the dialog by calling startResolutionForResult(),
	                		// and check the result in onActivityResult()
	                		status.startResolutionForResult(activity, LOCATION_DIALOG_REQUEST_CODE);
	                	} catch (IntentSender.SendIntentException e) {
	                		// Ignore the error
	                	}
	                	break;
	                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
	                	final String msgnotwork = "Location settings not available!";
	                	showToast(msgnotwork);
	                	actvSearch.setEnabled(true);
	                	btnRetry.setVisibility(View.GONE);
	                	initAdapter(null);
						Utils.trackEvent(FindSchoolActivity.this, "gps_settings", "0");
	                	break;
	            }
	        }
	    });
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the autocomplete widget's result the same way as a tapped suggestion, except
		// that no school-type check is made and the text is plain name plus address.
		if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Place place = PlaceAutocomplete.getPlace(this, data);
				confirmed_school = new JSchool(place.getId(), place.getName(),
						place.getAddress(), place.getPhoneNumber(),
						place.getLatLng().latitude, place.getLatLng().longitude);
				// Format the place's details.
				StringBuilder placeDetails = new StringBuilder();
				placeDetails.append(String.format(Locale.getDefault(),
						"PLACE ID: %s,\nNAME: %s,\nADDRESS: %s,\nPHONE: %s,\nGEO COORDS: %s,\nATTRIBS: %s",
						place.getId(), place.getName(), place.getAddress(), place.getPhoneNumber(),
						place.getLatLng().toString(), place.getAttributions()));
				
				tvSchool.setText(place.getName() + "\n" + place.getAddress());
				btnContinue.setVisibility(View.VISIBLE);
				btnRetry.setVisibility(View.GONE);
				btnManualSchool.setVisibility(View.GONE);
			} else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
				Status status = PlaceAutocomplete.getStatus(this, data);
			}
		} else if (requestCode == REQUEST_CLASSES) {
			// The classes screen reporting success ends this screen with RESULT_OK as well. Any
			// other result leaves the user here to pick again.
			if (resultCode == RESULT_OK) {
			if (studentConfig != null) {
				dispatchStudentPracticeEvent();
			}
			setResult(RESULT_OK);
			finish();
			}
		} else if (requestCode == LOCATION_DIALOG_REQUEST_CODE) {
			// Accepting the dialog repeats the success path of locationChecker. Declining it still
			// enables search, but with an adapter that has no bounds.
			if (resultCode == Activity.RESULT_OK) 
			{
				Utils.trackEvent(FindSchoolActivity.this, "gps_userresp", "1");
				actvSearch.setEnabled(true);
				btnRetry.setVisibility(View.GONE);
				showBusy(true);
				getLastLocation();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Utils.trackEvent(FindSchoolActivity.this, "gps_userresp", "0");
				actvSearch.setEnabled(true);
				btnRetry.setVisibility(View.GONE);
				btnManualSchool.setVisibility(View.GONE);
				initAdapter(null);
			}
		} else if (requestCode == REQUEST_CONFIRM_SCHOOL) {
			if (resultCode == RESULT_OK) {
				// confirmed_school is the same object that confirmSchool passed to the confirm
				// screen.
				onSchoolClicked(confirmed_school);
			}
		}
	}


	final void dispatchStudentPracticeEvent() 
	{
		Extension.getContext().dispatchStatusEventAsync("LIVE_BATTLE", "");
	}

	/**
	 * Returns straight away, with no busy indicator, when offline. On success it signals
	 * SCHOOLINFO_COMPLETED and finishes with RESULT_OK; on an error it shows a toast and the user
	 * stays on this screen.
	 */
	final void sendDataToServer() 
	{
		if (! Utils.isInternetConnected(this)) {
			Toast.makeText(this, "No internet!\nPlease connect to internet and try again.", Toast.LENGTH_SHORT).show();
			return;
		}

		showBusy(true);

		StringRequest strReq = new StringRequest(Request.Method.POST, 
				"https://www.schoolapp.example/schoolapp/save_statecityinfo.php", 
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) 
			{
				showBusy(false);
				Extension.getContext().
				dispatchStatusEventAsync("SCHOOLINFO_COMPLETED", "SUCCESS");
				setResult(RESULT_OK);
				finish();
			}
		}, 

		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showBusy(false);
				Toast.makeText(FindSchoolActivity.this, "Error communicating with server!\nPlease check your internet and try again.", Toast.LENGTH_SHORT).show();
			}
		}) {

			// Called by Volley when the request is built for sending, so the Extension fields are
			// read at that time rather than when the request is queued. Extension.selectedSchool
			// must be set by then, as onSchoolClicked does before calling sendDataToServer.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError 
			{
				Map<String, String> params = new HashMap<String, String>();

				params.put("saveschoolinfo", "yes");

				params.put("stud_id", Extension.studentId);
				params.put("ipcountry", Extension.selectedCountry);
				// State and city are always sent as empty strings from this screen.
				params.put("state", "");
				params.put("city", "");
				params.put("school_id", Extension.selectedSchool.school_id);
				params.put("school_name", Extension.selectedSchool.school_name);
				params.put("school_address", Extension.selectedSchool.school_address);
				params.put("school_phonenumber", Extension.selectedSchool.school_phonenumber);
				params.put("latitude", String.valueOf(Extension.selectedSchool.latitude));
				params.put("longitude", String.valueOf(Extension.selectedSchool.longitude));
				params.put("class", Extension.selectedClass);
				params.put("section", Extension.selectedSection);

				params.put("deviceName", Utils.getDeviceName());
				params.put("deviceModel", Utils.getDeviceModel());
				params.put("androidVersion", Utils.getOSVersion());

				params.put("locationFound", String.valueOf(Extension.currentLocationFound));
				params.put("isSchool", String.valueOf(Extension.isSchool));

				Utils.dumpParams("https://www.schoolapp.example/schoolapp/save_statecityinfo.php", params);

				return params;
			}

		};

		Extension.addToRequestQueue(this, strReq, tag_request_senddata, false);

	}
	
	/**
	 * Called by the adapter with the number of filtered suggestions. Any pending show is cancelled
	 * first, so only the latest count decides. With zero results and some text typed, the manual
	 * link appears after 1.5 seconds; with zero results and an empty box, or with any results, it
	 * is hidden.
	 */
	@Override
	public void onFilteredResultCount(int count) 
	{
		mHandler.removeCallbacks(showManualLinkRunnable);
		if (count <= 0) {
			if (! TextUtils.isEmpty(actvSearch.getText().toString())) {
				mHandler.postDelayed(showManualLinkRunnable, 1500);
			} else
				mHandler.post(hideManualLinkRunnable);
		} else {			
			mHandler.postDelayed(hideManualLinkRunnable, 0);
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

	final void showManualLink(boolean show) 
	{
		btnManualSchool.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adds the manual form on the back stack, so that back and up pop it instead of leaving the
	 * activity.
	 */
	final void showManualSchoolFragment() 
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		ManualSchoolFragment fragment = new ManualSchoolFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.fragment_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void onManualSchoolSelected(String name, String place) {
		FragmentManager mgr = getSupportFragmentManager();
		if (mgr.getBackStackEntryCount()>0) {
			mgr.popBackStack();
		}
		Utils.trackEvent(this, "school_manual", "1");
		Extension.isSchool = false;
		confirmed_school = new JSchool("0", name, place, "", 0.0E+00, 0.0E+00);
		confirmSchool();
	}

}
