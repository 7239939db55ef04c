/*
 * Shows a Google map of tutor locations fetched from a server, clusters them and opens a detail
 * sheet when a tutor marker is tapped. The teacher id, alphanumeric id, city and optional city
 * coordinates come from the launching intent or from saved state. onStart connects a Play services
 * client, onConnected installs a fresh map fragment, and onMapReady wires a ClusterManager with
 * the custom renderer as the map's camera, marker and info-window listener. After the map finishes
 * loading, getNearbyTuitions posts a Volley request and dataLoaded fills the cluster manager, then
 * animates the camera to the teacher's city. Marker taps trigger a second request per tutor whose
 * fields are written into the already visible bottom dialog.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.velritix.ane.AirTWShare.BuildConfig;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTuitionMapBaseItem;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTuitionMapDetails;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback, Play services connection callback and cluster click
 * listener, so all of these events land on the main thread in this instance.
 */
public class SMViewTutorsMapActivity extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ClusterManager.OnClusterClickListener<JTuitionMapBaseItem>,
        ClusterManager.OnClusterInfoWindowClickListener<JTuitionMapBaseItem>,
        ClusterManager.OnClusterItemClickListener<JTuitionMapBaseItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<JTuitionMapBaseItem> {

    // Tag used for logging.
    private static final String TAG = "SMACViewTutorsMap";
    static final int LOCATION_DIALOG_REQUEST_CODE = 10000;
    // Request code used when asking for the fine location permission.
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * These keys name both the intent extras read in onCreate and the saved-state entries written
     * in onSaveInstanceState, so renaming one side breaks restoring.
     */
    public static final String KEY_TEACHER_ID = "teacher_id";
    public static final String KEY_TEACHER_ALPHANUMERIC_ID = "teacher_alphanumeric_id";
    public static final String KEY_TEACHER_CITY = "teacher_city";
    public static final String KEY_TEACHER_CITY_LATITUDE = "teacher_city_latitude";
    public static final String KEY_TEACHER_CITY_LONGITUDE = "teacher_city_longitude";
    /**
     * The two request tags let onStop cancel the detail request and the tutor-list request
     * separately through Extension.cancelPendingRequests.
     */
    private static final String request_tag_tuition_details = "tag_tuition_details";
    private static final String URL_get_tuition_details = "https://www.tutorsite.example/api/get_tutordetails.php";
    private static final String request_tag = "tag_request_get_tuitions";
    private static final String URL_get_tuitions = "https://www.tutorsite.example/api/get_tutorslist.php";
    LayoutInflater mInflater;
    private static final int DEFAULT_ZOOM = 15;
    /**
     * Keys for storing activity state.
     */
    private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String KEY_LOCATION = "location";
    /**
     * Fixed city centres are consulted by getCityGeoCoordinates only when no city coordinates
     * arrived through the intent or saved state.
     */
    private final LatLng HYDERABAD_LOCATION = new LatLng(17.387140, 78.491684);
    private final LatLng PUNE_LOCATION = new LatLng(18.516726, 73.856255);
    private final LatLng CHENNAI_LOCATION = new LatLng(13.067439, 80.237617);
    private final LatLng KOLKATA_LOCATION = new LatLng(22.572645, 88.363892);
    private final LatLng BENGALURU_LOCATION = new LatLng(12.972442, 77.580643);
    private final LatLng AHMEDABAD_LOCATION = new LatLng(23.033863, 72.585022);
    private final LatLng MUMBAI_LOCATION = new LatLng(19.0759837, 72.8776559);
    private final LatLng NEWDELHI_LOCATION = new LatLng(28.644800, 77.216721);
    /**
     * Used with zoom 5 by zoomToCurrentLocation when the city cannot be resolved to coordinates.
     */
    private final LatLng INDIA_LOCATION = new LatLng(20.59370095641884, 78.96286010742188);
    /**
     * Created when the activity object is constructed, so zoominRunnable posted here runs on that
     * thread's looper, the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Static and shared by the renderer and the detail dialog as a transparent background.
     */
    private final static Drawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);
    protected int mStudentId;
    protected String mStudentAlphaNumericId;
    /**
     * Holds the list item whose teacherId equals mTeacherId from the last dataLoaded pass;
     * onClickViewYourProfile flies to it and does nothing while it is null.
     */
    JTuitionMapBaseItem mSelfMarker;
    protected String mTeacherId;
    protected String mTeacherAlphaNumericId;
    protected String mTeacherCity;
    protected LatLng mTeacherCityLocation;
    /**
     * Stays null until onMapReady, so mapLoadedListener and dataLoaded must only run after the map
     * is ready.
     */
    ClusterManager<JTuitionMapBaseItem> mClusterManager = null;
    Button btnViewYourProfile;
    private DisplayMetrics metrics;
    private CameraPosition mCameraPosition;
    private Location mCurrentLocation;
    // Google Map
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    private Runnable mAnimation;
    /**
     * mLocationPermissionRequested makes sure the runtime permission prompt is raised at most once
     * per activity instance.
     */
    private boolean mLocationPermissionGranted;
    private boolean mLocationPermissionRequested;
    /**
     * Runs once the map tiles have loaded; registered in onMapReady after mClusterManager is
     * assigned, so the manager is non-null here.
     */
    GoogleMap.OnMapLoadedCallback mapLoadedListener = new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            Extension.log("onMapLoaded ()");
            // The list is fetched only when the cluster manager's marker collection is empty, so a
            // map that already shows markers is not reloaded.
            if (mClusterManager.getMarkerCollection().getMarkers().size() < 1)
                getNearbyTuitions();
        }
    };

    /**
     * Posted with a delay by dataLoaded so the camera moves on the UI thread after the items have
     * been added.
     */
    Runnable zoominRunnable = new Runnable() {
        public void run() {
            zoomToCurrentLocation();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Extension.log("OnCreate ()");
        super.onCreate(savedInstanceState);
        // On recreation, saved state wins over the intent, which keeps the same teacher and city
        // after rotation.
        if (savedInstanceState != null) {
            mCurrentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            mCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
            mTeacherId = savedInstanceState.getString(KEY_TEACHER_ID);
            mTeacherAlphaNumericId = savedInstanceState.getString(KEY_TEACHER_ALPHANUMERIC_ID);
            mTeacherCity = savedInstanceState.getString(KEY_TEACHER_CITY);
            double lat = savedInstanceState.getDouble(KEY_TEACHER_CITY_LATITUDE);
            double lon = savedInstanceState.getDouble(KEY_TEACHER_CITY_LONGITUDE);
            // A zero latitude or longitude counts as absent, because onSaveInstanceState skips
            // both doubles when there is no city location and getDouble then returns 0; for
            // example lat 18.5 and lon 0 leaves mTeacherCityLocation null.
            if (lat != 0 && lon != 0)
                mTeacherCityLocation = new LatLng(lat, lon);
        } else {
            // Missing extras give null strings and 0 coordinates, which again leaves
            // mTeacherCityLocation null.
            Intent intent = getIntent();
            mTeacherId = intent.getStringExtra(KEY_TEACHER_ID);
            mTeacherAlphaNumericId = intent.getStringExtra(KEY_TEACHER_ALPHANUMERIC_ID);
            mTeacherCity = intent.getStringExtra(KEY_TEACHER_CITY);
            double lat = intent.getDoubleExtra(KEY_TEACHER_CITY_LATITUDE, 0);
            double lon = intent.getDoubleExtra(KEY_TEACHER_CITY_LONGITUDE, 0);
            if (lat != 0 && lon != 0)
                mTeacherCityLocation = new LatLng(lat, lon);
        }

// Retrieve the content view that renders the map.
        setContentView(R.layout.smac_view_tutors_map);
        setTitle("View Tutors");
        btnViewYourProfile = (Button) findViewById(R.id.btnViewYourProfile);
        // Hidden until dataLoaded finds the teacher's own item in the server list.
        btnViewYourProfile.setVisibility(View.GONE);
        btnViewYourProfile.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickViewYourProfile();
                    }
                });
        mInflater = LayoutInflater.from(this);
        metrics = new DisplayMetrics();
        // The screen width captured here sizes the photo thumbnails in showMarkerInfoDialog.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
// Build the Play services client for use by the Fused Location Provider and the Places API.
        buildGoogleApiClient();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera position is saved only once a map exists; before onMapReady nothing is
        // written under that key.
        if (mMap != null) {
            outState.putParcelable(KEY_CAMERA_POSITION, mMap.getCameraPosition());
        }
        outState.putParcelable(KEY_LOCATION, mCurrentLocation);
        outState.putString(KEY_TEACHER_ID, mTeacherId);
        outState.putString(KEY_TEACHER_ALPHANUMERIC_ID, mTeacherAlphaNumericId);
        outState.putString(KEY_TEACHER_CITY, mTeacherCity);
        // Coordinates are written only when known, matching the zero check used when restoring.
        if (mTeacherCityLocation != null) {
            outState.putDouble(KEY_TEACHER_CITY_LATITUDE, mTeacherCityLocation.latitude);
            outState.putDouble(KEY_TEACHER_CITY_LONGITUDE, mTeacherCityLocation.longitude);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Registers this activity for both connection callbacks; the map is built only after
     * onConnected fires.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
    }

    @Override
    protected void onStart() {
        Extension.log("onStart ()");
        super.onStart();
// Connect the client.
        if (!mGoogleApiClient.isConnected()) {
            try {
                // Any exception from connect is printed and swallowed, which leaves the map
                // unbuilt because onConnected never runs.
                mGoogleApiClient.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        Extension.log("onStop ()");
        // Cancelling both tags drops the list and detail requests that are still queued when the
        // activity stops.
        Extension.cancelPendingRequests(request_tag);
        Extension.cancelPendingRequests(request_tag_tuition_details);
        // Disconnecting here means the next onStart reconnects and onConnected installs a
        // brand-new map fragment, after which onMapReady rebuilds the cluster manager from
        // scratch.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shown before the list request and hidden in both its success and error callbacks.
     */
    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    private final void showMessage(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Extension.log("onConnected ()");
// Build the map.
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.map_container, supportMapFragment, "map")
                .commit();
        // onMapReady is called back asynchronously with the GoogleMap of this fragment.
        supportMapFragment.getMapAsync(this);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
// Refer to the reference doc for ConnectionResult to see what error codes might be returned in
// onConnectionFailed.
        Log.d(TAG, "Play services connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
        showToast("Play services connection failed: ConnectionResult.getErrorCode()="
                + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Extension.log("Play services connection suspended");
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Extension.log("onMapReady ()");
        mMap = map;
        mMap.setOnMapLoadedCallback(mapLoadedListener);
        mClusterManager = new ClusterManager<>(this, mMap);
        mClusterManager.setRenderer(new TuitionCenterRenderer());
        // The cluster manager becomes the single receiver for camera idle, marker click and info
        // window click events, and it re-clusters on camera idle and forwards clicks to the four
        // listeners set below.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        // Location UI is configured last, after the map and cluster manager are in place.
        updateLocationUI();
    }

    /**
     * Prompts the user for permission to use the device location.
     */
    private void updateLocationUI() {
        // Does nothing before onMapReady, since both the map and the permission flags depend on
        // it.
        if (mMap != null) {
            // When permission is missing and not yet requested, the request is made once and the code continues into the
            // disabled branch below. The result arrives later in onRequestPermissionsResult, which
            // calls this method again.
            if (ContextCompat.checkSelfPermission(
                    getApplicationContext(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationPermissionGranted = true;
            } else if (!mLocationPermissionRequested) {
                // The flag is set before the request so that the call from
                // onRequestPermissionsResult after a denial does not raise the prompt again in a
                // loop.
                mLocationPermissionRequested = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
            // With permission granted, the blue dot and the my-location button are both enabled;
            // otherwise both are turned off.
            if (mLocationPermissionGranted) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                // Without permission any stored device location is dropped, so it is not saved to
                // state either.
                mCurrentLocation = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Reset first so that any request code other than the one handled here leaves the
        // permission flag false.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
            }
            break;
        }
        // Re-applies the map's location settings; it checks the permission again and, because
        // mLocationPermissionRequested is already true, does not ask again.
        updateLocationUI();
    }

    final void onClickEditProfile() {
        // The alphanumeric teacher id fills the single %s placeholder; a null id is formatted as
        // the text null.
        String url = String.format(Locale.getDefault(),
                "https://www.tutorsite.example/profile/teacherprofile_step1.php?id=%s",
                mTeacherAlphaNumericId);
        Utils.openUrl(this, url);
    }

    /**
     * Builds a bottom sheet for one marker, shows it at once with the title filled, and fills the
     * remaining fields when the detail request answers.
     */
    final void showMarkerInfoDialog(final JTuitionMapBaseItem markerData) {
        DialogPlus dialog = DialogPlus.newDialog(this).
                setExpanded(true).
                setOverlayBackgroundResource(android.R.color.transparent).
                setContentHolder(new ViewHolder(R.layout.smdialog_view_tutors_marker_info))
                .setGravity(Gravity.BOTTOM).
                        setCancelable(true)
                .setExpanded(false)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .create();
        View v = dialog.getHolderView();
        LinearLayout layoutRed = (LinearLayout) v.findViewById(R.id.layoutRed);
        ImageView imagePremium = (ImageView) v.findViewById(R.id.imagePremium);
        FrameLayout layoutRedParent = (FrameLayout) v.findViewById(R.id.layoutRedParent);
        // Premium tutors get the premium badge, a top margin taken from marker_detail_premium and
        // a transparent parent background; basic tutors get zero margins and no badge.
        if (markerData.isTeacherPremium()) {
            imagePremium.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutRed.getLayoutParams();
            int top_margin = (int) getResources().getDimension(R.dimen.marker_detail_premium);
            lp.setMargins(0, top_margin, 0, 0);
            layoutRed.setLayoutParams(lp);
            layoutRedParent.setBackground(TRANSPARENT_DRAWABLE);
        } else {
            imagePremium.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutRed.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            layoutRed.setLayoutParams(lp);
        }
        Button btnImproveYourProfile = (Button) v.findViewById(R.id.btnImproveYourProfile);
        // The improve-profile button appears only on the sheet for the viewing teacher's own
        // marker.
        btnImproveYourProfile.setVisibility(markerData.teacherId.equals(mTeacherId) ? View.VISIBLE : View.GONE);
        btnImproveYourProfile.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickEditProfile();
                    }
                });
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(markerData.tuitionName);
        // A one-element array lets the anonymous listener store the parsed details, since a
        // captured local must be effectively final.
        final JTuitionMapDetails[] details = {null};
        Map<String, String> params = new HashMap<>();
        params.put("teacher_id", markerData.teacherId);
        params.put("getdetails", "yes");
        // The request carries the tutor's teacher_id plus getdetails=yes and uses the detail tag
        // so onStop can cancel it.
        PostServer post = new PostServer(this, URL_get_tuition_details)
                .setTag(request_tag_tuition_details)
                .setCaching(true)
                .setListener(new PostServer.ResponseListener() {
                    @Override
                    public void onResponseSuccess(String response) {
                        try {
                            JSONObject root = new JSONObject(response);
                            // Parsing runs on the response and the views are looked up in the
                            // dialog's holder view v, which is still valid even if the dialog was
                            // dismissed.
                            details[0] = JTuitionMapDetails.parseJsonObject(root);
                            // The teacher id is copied from the marker rather than taken from the
                            // response.
                            details[0].teacherId = markerData.teacherId;
                            TextView qualification = (TextView) v.findViewById(R.id.textExperience);
                            qualification.setText(details[0].experience);
                            TextView snippet = (TextView) v.findViewById(R.id.snippet);
                            TextView viewCount = (TextView) v.findViewById(R.id.textProfileViewCount);
                            viewCount.setText("" + details[0].profileViewCount);
                            snippet.setText(details[0].address);
                            TextView classesTaught = (TextView) v.findViewById(R.id.tvClassesTaught);
                            classesTaught.setText(details[0].classes_taught);
                            TextView subjectsTaught = (TextView) v.findViewById(R.id.tvSubjectsTaught);
                            subjectsTaught.setText(details[0].subjects_taught);
                            TextView tvBoardsTaught = (TextView) v.findViewById(R.id.tvBoardsTaught);
                            tvBoardsTaught.setText(details[0].boards);
                            // Photos are added only when the array is non-null and non-empty; each
                            // one becomes a square NetworkImageView.
                            if (details[0].photos != null && details[0].photos.length > 0) {
                                // Thumbnail side is the screen width divided by 3.5, truncated;
                                // for a 1080 px wide screen that is 308 px, so about three photos
                                // fit across.
                                int width = (int) (metrics.widthPixels / 3.5f);
                                LinearLayout photo_container = (LinearLayout) v.findViewById(R.id.photo_container);
                                for (int i = 0; i < details[0].photos.length; i++) {
                                    NetworkImageView niv = new NetworkImageView(SMViewTutorsMapActivity.this);
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
                                    // A 6 px right margin separates neighbouring thumbnails in the
                                    // horizontal container.
                                    layoutParams.setMargins(0, 0, 6, 0);
                                    niv.setLayoutParams(layoutParams);
                                    niv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    niv.setImageUrl(details[0].photos[i], Extension.getImageLoader(SMViewTutorsMapActivity.this));
                                    photo_container.addView(niv);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed response shows the parser message in an alert; fields
                            // already set before the failure stay filled.
                            showMessage("Server Error", e.getMessage());
                        }
                    }

                    @Override
                    public void onResponseError(String error) {
                        showMessage("Server Error", error);
                    }
                }).setParams(params);
        // The request is started before the dialog is shown, so the sheet first appears with only
        // the title and premium layout set.
        post.execute();
        dialog.show();
    }

    /**
     * Fetches the full tutor list for the map; with no connection it only shows a toast and sends
     * nothing.
     */
    final void getNearbyTuitions() {
        Extension.log("getNearbyTuitions ()");
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            // The progress indicator stays up until one of the two Volley callbacks below
            // dismisses it.
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_tuitions,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            if (BuildConfig.DEBUG)
                                Extension.log("SUCCESS.RESPONSE: " + response);
                            dataLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            if (BuildConfig.DEBUG)
                                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error getting students. Check internet connection and try again.");
                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
// Posting parameters
                    Map<String, String> params = new HashMap<>();
                    params.put("teacher_id", mTeacherId);
                    params.put("getdata", "yes");
                    Utils.dumpParams(URL_get_tuitions, params);
                    return params;
                }
            };
// Adding request to request queue
            Extension.addToRequestQueue(SMViewTutorsMapActivity.this, req, request_tag,
                    false);
        }
    }

    /**
     * Replaces every cluster item with the parsed tuitionsArr entries; a missing array or bad JSON
     * leaves the current items untouched and shows a toast.
     */
    final void dataLoaded(String json) {
        try {
            JSONArray ar = new JSONObject(json).getJSONArray("tuitionsArr");
            // Items are cleared only after tuitionsArr has been read, so a response without the
            // array does not wipe the map.
            mClusterManager.clearItems();
            for (int i = 0; i < ar.length(); i++) {
                JTuitionMapBaseItem item = JTuitionMapBaseItem.parseJsonObject(ar.getJSONObject(i));
                // Entries that parse to null are skipped.
                if (item != null) {
                    mClusterManager.addItem(item);
                    // If several entries carry the viewer's teacher id, the last one becomes
                    // mSelfMarker; the profile button is revealed on the first match.
                    if (item.teacherId.equals(mTeacherId)) {
                        mSelfMarker = item;
                        btnViewYourProfile.setVisibility(View.VISIBLE);
                    }
                }
            }
            // The zoom is queued 100 ms later on the handler, while cluster() below re-renders the
            // newly added items.
            mHandler.postDelayed(zoominRunnable, 100);
            mClusterManager.cluster();
        } catch (JSONException jex) {
            jex.printStackTrace();
            Log.e(TAG, "JSONException occurred while parsing json response (in SMTuitionsMapActivity.java): " + jex.getMessage());
            showToast("An error occurred while parsing response from server. Check your internet connectivity and try again.");
        }
    }

    /**
     * Zoom 10 is used for a resolved city; an unresolved city falls back to the country centre at
     * zoom 5, for example a city of Surat with no intent coordinates.
     */
    final void zoomToCurrentLocation() {
        float zoom = 10;
        LatLng loc = getCityGeoCoordinates(mTeacherCity);
        if (loc == null) {
            loc = INDIA_LOCATION;
            zoom = 5;
        }
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(loc, zoom);
        mMap.animateCamera(cu);
    }

    final LatLng getCityGeoCoordinates(String city) {
        // Coordinates from the intent or saved state take precedence over any name match, so the
        // city string is not consulted when they exist.
        if (mTeacherCityLocation != null)
            return mTeacherCityLocation;
        // Names match case-insensitively and exactly, so Bangalore matches but Bengaluru does not;
        // any name containing delhi, such as New Delhi, maps to the Delhi point, and an unknown
        // name returns null.
        if (city.equalsIgnoreCase("pune"))
            return PUNE_LOCATION;
        else if (city.equalsIgnoreCase("hyderabad"))
            return HYDERABAD_LOCATION;
        else if (city.equalsIgnoreCase("chennai"))
            return CHENNAI_LOCATION;
        else if (city.equalsIgnoreCase("kolkata"))
            return KOLKATA_LOCATION;
        else if (city.equalsIgnoreCase("bangalore"))
            return BENGALURU_LOCATION;
        else if (city.equalsIgnoreCase("ahmedabad"))
            return AHMEDABAD_LOCATION;
        else if (city.equalsIgnoreCase("mumbai"))
            return MUMBAI_LOCATION;
        else if (city.toLowerCase().contains("delhi"))
            return NEWDELHI_LOCATION;
        else
            return null;
    }

    final void onClickViewYourProfile() {
        // The tracking event is sent on every tap, even when no own marker has been found yet.
        Utils.trackTeacherPanelEvent(getApplicationContext(), mTeacherId, "0", "");
        if (mSelfMarker != null) {
            // Zoom 20 brings the camera close to the viewer's own marker.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(mSelfMarker.getPosition(), 20);
            // The dialog opens only when the animation completes; a cancelled animation, for
            // instance one interrupted by a user gesture, opens nothing.
            mMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    showMarkerInfoDialog(mSelfMarker);
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    @Override
    public boolean onClusterClick(Cluster<JTuitionMapBaseItem> cluster) {
// Show a toast with some info when the cluster is clicked.
        String firstName = cluster.getItems().iterator().next().tuitionName;
        // The toast shows the cluster size and the tuition name of whichever item the cluster's
        // collection iterates first.
        Toast.makeText(this, cluster.getSize() + " (including " + firstName + ")", Toast.LENGTH_SHORT).show();
// Zoom in the cluster. Need to create LatLngBounds and including all the cluster items
// inside of bounds, then animate to center of the bounds.
// Create the builder to collect all essential cluster items for the bounds.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
// Get the LatLngBounds
        final LatLngBounds bounds = builder.build();
// Animate camera to the bounds
        try {
            // Bounds covering every item in the cluster are fitted with 100 px padding; any
            // exception from the camera update is printed and ignored, leaving the camera where it
            // was.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true marks the click as handled so the map applies no default behaviour on top
        // of the zoom.
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<JTuitionMapBaseItem> cluster) {
// Does nothing.
    }

    @Override
    public boolean onClusterItemClick(JTuitionMapBaseItem item) {
        // The tracking call receives the key name, the viewing teacher's id and the tapped tutor's
        // id.
        Utils.trackMapClickEvent(this, KEY_TEACHER_ID, mTeacherId, item.teacherId);
        showMarkerInfoDialog(item);
        // Returning false leaves the click unconsumed, so the map's default marker behaviour also
        // runs after the dialog is requested.
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(JTuitionMapBaseItem item) {
// Does nothing.
    }

    /**
     * Draws tuition markers and cluster count icons (using IconGenerator).
     */
    private class TuitionCenterRenderer extends DefaultClusterRenderer<JTuitionMapBaseItem> {
        /**
         * Two icon generators are used, one for single tutors and one for clusters, so each keeps
         * its own content view.
         */
        private final IconGenerator mIconGenerator = new IconGenerator(getApplicationContext());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
        /**
         * The inflated views are reused for every marker; their fields are overwritten before each
         * makeIcon call, which turns the current state into a separate bitmap.
         */
        private final View premiumProfile;
        private final View basicProfile;
        private final TextView mTextTuitionName;
        private final TextView mTextStudents;
        private final TextView mTextPercentage;
        private final TextView mTextClusterCount;
        private final ImageView mImageView;
        private final int mDimension;

        public TuitionCenterRenderer() {
            // Built inside onMapReady, after mMap and mClusterManager are assigned, because the
            // superclass needs both.
            super(SMViewTutorsMapActivity.this, mMap, mClusterManager);
            View multiProfile = getLayoutInflater().inflate(R.layout.map_clustering_multi_profile, null);
            // The cluster generator's content view is set once here; only the count text changes
            // per cluster.
            mClusterIconGenerator.setContentView(multiProfile);
            mTextClusterCount = (TextView) multiProfile.findViewById(R.id.textClusterCount);

            premiumProfile = getLayoutInflater().inflate(R.layout.map_clustering_marker_premium, null);
            basicProfile = getLayoutInflater().inflate(R.layout.map_clustering_marker_basic, null);
            mTextTuitionName = (TextView) premiumProfile.findViewById(R.id.textTuitionName);
            mTextStudents = (TextView) premiumProfile.findViewById(R.id.textStudents);
            mTextPercentage = (TextView) premiumProfile.findViewById(R.id.textPercentage);

            mImageView = (ImageView) basicProfile.findViewById(R.id.image);
            mDimension = (int) getResources().getDimension(R.dimen.custom_profile_image);
        }

        @Override
        protected void onBeforeClusterItemRendered(JTuitionMapBaseItem tuitionCenter, MarkerOptions markerOptions) {
// Draw a single tuition.
            if (tuitionCenter.isTeacherPremium()) {
                // Premium tutors are drawn with name, student count and active percentage, for
                // example 12 Students and 80% Active.
                mIconGenerator.setContentView(premiumProfile);
                mTextTuitionName.setText(tuitionCenter.tuitionName);
                mTextStudents.setText(String.valueOf(tuitionCenter.studentsCount) + " Students");
                mTextPercentage.setText(String.valueOf(tuitionCenter.activePercentage) + "% Active");
            } else {
                mIconGenerator.setContentView(basicProfile);
                // Basic tutors get only an image chosen by getGenderBasedResourceId.
                mImageView.setImageResource(tuitionCenter.getGenderBasedResourceId());
            }
            // The transparent background replaces the generator's default frame, so only the
            // inflated layout shows on the map.
            mIconGenerator.setBackground(TRANSPARENT_DRAWABLE);
            Bitmap icon = mIconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<JTuitionMapBaseItem> cluster, MarkerOptions markerOptions) {
// Draw the cluster with its item count.
            mTextClusterCount.setText(String.valueOf(cluster.getSize()) + "+");
            // The count text was set just above, so a cluster of 7 tutors draws the label 7+.
            mClusterIconGenerator.setBackground(TRANSPARENT_DRAWABLE);
            Bitmap icon = mClusterIconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        /**
         * Any cluster holding two or more tutors is drawn as a count icon; a single tutor is drawn
         * with its own marker.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
// Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }
    }
}
