/*
 * Shows tuition centres for a student on a Google map, with nearby centres grouped into cluster
 * icons, a bottom sheet of details per centre, and a way to send the teacher an enquiry. Start-up
 * runs as a chain of callbacks: onCreate builds the Play services client, onStart connects it,
 * onConnected attaches the map fragment, onMapReady wires the cluster manager and checks location
 * settings, and the map-loaded callback fetches the centre list over HTTP and feeds it to the
 * cluster manager. Tapping a single centre opens a dialog that loads its details from a second
 * endpoint; its purchase button swaps in an enquiry fragment, and wantToPurchase posts the enquiry
 * to a third endpoint. All three requests carry tags that onStop cancels, and the student id read
 * from the intent or saved state is sent with each one.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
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
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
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
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.SendTuitionEnquiryDialog;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTuitionMapBaseItem;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JTuitionMapDetails;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map, Play services and cluster-manager listener, so every callback below runs
 * against the same fields (mMap, mClusterManager, mCurrentLocation, mStudentId) on the UI thread.
 */
public class SMTuitionsMapActivity extends FragmentActivity
        implements OnMapReadyCallback,
                     GoogleApiClient.ConnectionCallbacks,
                     GoogleApiClient.OnConnectionFailedListener,
        ClusterManager.OnClusterClickListener<JTuitionMapBaseItem>,
        ClusterManager.OnClusterInfoWindowClickListener<JTuitionMapBaseItem>,
        ClusterManager.OnClusterItemClickListener<JTuitionMapBaseItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<JTuitionMapBaseItem>
{
    private static final String TAG = "SMACTuitionsMap";

    // Activity Intent / saved state keys
    private static final String  KEY_STUDENT_ID                     = "stud_id";
    /**
     * Both keys serve twice, as intent extra names when the activity is started and as bundle keys
     * in onSaveInstanceState.
     */
    private static final String  KEY_STUDENT_ALPHANUMERIC_ID        = "stud_id_alphanumeric";

    // WEBSERVICES URL
    private static final String  URL_get_tuitions                  = "https://www.tutor-app.example/"+ "api/get_tutorslist.php";
    /**
     * The purchase request is queued under request_tag, not request_tag_purchase, so the cancel of
     * request_tag in onStop is what covers it.
     */
    private static final String  URL_want_to_purchase              = "https://www.tutor-app.example/"+ "api/send_purchaserequest.php";
    private static final String  URL_get_tuition_details           = "https://www.tutor-app.example/"+ "api/get_tutordetails.php";

    // Request Tags
    private static final String request_tag                     = "tag_request_get_tuitions";
    /**
     * Tags let onStop cancel every outstanding request of a kind at once, so no response handler
     * touches views after the activity has stopped.
     */
    private static final String request_tag_purchase            = "tag_request_wantpurchase";
    private static final String request_tag_tuition_details     = "tag_tuition_details";



    /**
     * Both values are written only when the map exists, so after a restore either may be absent
     * and the getParcelable calls in onCreate then yield null.
     */
    private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String KEY_LOCATION = "location";

    // Default location and zoom used when the device location is not available.
    private final LatLng mDefaultLocation = new LatLng(17.4122998, 78.2679614);
    /**
     * Used only for the fallback camera move when no device location is known; the other camera
     * moves use zoom 3 (first fix) and 17 (after data loads).
     */
    private static final int DEFAULT_ZOOM = 15;

    /**
     * Set by the permission check in updateLocationUI and getDeviceLocation, and reset to false at
     * the start of onRequestPermissionsResult before the grant result is read.
     */
    private boolean mLocationPermissionGranted;
    private GoogleMap mMap;
    /**
     * Comes only from saved state; when present it takes priority over the device location in
     * getDeviceLocation, so the camera returns to where the user left it after recreation.
     */
    private CameraPosition mCameraPosition;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last known fix from the fused provider; it stays null without permission or a fix, and the
     * zoom runnable, the distance row and the first camera move all check it for null before use.
     */
    private Location mCurrentLocation;


    LayoutInflater mInflater;

    /**
     * One shared transparent drawable is used both for marker icon backgrounds and for the premium
     * detail header.
     */
    private static final Drawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);



    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread and may move the camera.
     */
    private final Handler mHandler = new Handler();
    private Runnable mAnimation;

    /**
     * Created in onMapReady; anything that adds items or builds the renderer must run after that
     * point, or it sees null.
     */
    ClusterManager<JTuitionMapBaseItem> mClusterManager;

    ViewGroup mRootLayout;
    /**
     * Filled once in onCreate and read when photo thumbnails are sized in the detail dialog.
     */
    private DisplayMetrics metrics;

    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * The request code passed to startResolutionForResult; onActivityResult matches on it to
     * continue after the location-settings dialog.
     */
    static final int LOCATION_DIALOG_REQUEST_CODE = 10000;



    List<JTuitionMapBaseItem> mData;

    protected int mStudentId;
    protected String mStudentAlphaNumericId;



    /**
     * Registered in onMapReady, so the centre list is fetched only once the map has finished
     * loading and the cluster manager already exists.
     */
    GoogleMap.OnMapLoadedCallback mapLoadedListener = new GoogleMap.OnMapLoadedCallback()
    {
        @Override
        public void onMapLoaded()
        {
            getNearbyTuitions();
        }
    };


    /**
     * Posted 100 ms after data is parsed; with no location fix it does nothing and the camera
     * stays where getDeviceLocation put it.
     */
    Runnable zoominRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(mCurrentLocation!=null) {
                zoomToCurrentLocation();
            }
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Saved state wins over the intent, so a rotated activity keeps the student ids even if
        // the intent has changed.
        super.onCreate(savedInstanceState);

        // Retrieve location and camera position from saved instance state.
        if (savedInstanceState != null) {
            mCurrentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            mCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);

            mStudentId = savedInstanceState.getInt(KEY_STUDENT_ID);
            mStudentAlphaNumericId = savedInstanceState.getString(KEY_STUDENT_ALPHANUMERIC_ID);
        }else{
            Intent intent = getIntent();
            // A missing extra gives student id 0, which is still sent as "0" in every request; the
            // alphanumeric id may be null.
            mStudentId = intent.getIntExtra(KEY_STUDENT_ID,0);
            mStudentAlphaNumericId = intent.getStringExtra(KEY_STUDENT_ALPHANUMERIC_ID);
        }



        setContentView(R.layout.smac_tuitions_map);
        // This container holds the map fragment and is also the target that sendTuitionEnqiry
        // replaces with the enquiry fragment.
        mRootLayout = (ViewGroup)findViewById(R.id.map_container);

        mInflater = LayoutInflater.from(this);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Create an instance of GoogleAPIClient.
        buildGoogleApiClient();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Camera and location are only saved once the map has been created; the student ids are
        // saved in every case so the next onCreate can restore them.
        if (mMap != null) {
            outState.putParcelable(KEY_CAMERA_POSITION, mMap.getCameraPosition());
            outState.putParcelable(KEY_LOCATION, mCurrentLocation);
        }
        outState.putInt(KEY_STUDENT_ID,mStudentId);
        outState.putString(KEY_STUDENT_ALPHANUMERIC_ID, mStudentAlphaNumericId);



        super.onSaveInstanceState(outState);
    }

    /**
     * Registers this activity for both connection outcomes: success leads to onConnected and map
     * creation, failure to a toast and no map.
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
        super.onStart();
        // Connection errors thrown here are printed and swallowed; the activity then just never
        // reaches onConnected.
        try {
            mGoogleApiClient.connect();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests are cancelled before disconnecting so no pending HTTP response or location call
     * runs against a stopped activity.
     */
    @Override
    protected void onStop() {
        // Cancel (if any) all pending network requests.
        Extension.cancelPendingRequests(request_tag);
        Extension.cancelPendingRequests(SMTuitionsMapActivity.request_tag_purchase);
        Extension.cancelPendingRequests(SMTuitionsMapActivity.request_tag_tuition_details);

        // Disconnect google api client.
        if(mGoogleApiClient!=null) if(mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }

        super.onStop();
    }

    /**
     * Only the location-settings resolution is handled here; every other request code goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case LOCATION_DIALOG_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK: {
                        getDeviceLocation();
                        break;
                    }
                    // A declined dialog still fetches the location: getLastLocation may then be
                    // null and getDeviceLocation falls back to the saved camera or the default
                    // place.
                    case RESULT_CANCELED: {
                        getDeviceLocation();
                        break;
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    final void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows or hides a shared progress dialog; each request shows it before sending and hides it
     * in both its success and error listeners.
     */
    final void showBusy(boolean busy)
    {
        if (busy)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }


    private final void showMessage(String header, String message)
    {
        new AlertDialog.Builder(this) .setTitle(header).setMessage(message).setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }


    /**
     * Runs after each successful connect; the map fragment is looked up by the "map" tag so one
     * restored by the fragment manager is reused instead of stacking a second one on top.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
                /*
         * (Re)instantiate the currently contained map first.
         */
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag("map");
        // First launch: add a new fragment, then ask for its map asynchronously; onMapReady
        // follows.
        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.map_container,supportMapFragment, "map").commit();
            supportMapFragment.getMapAsync(this);
        } else if (mMap == null) {
            // A fragment restored after recreation still needs getMapAsync, because a new activity
            // instance starts with mMap null; once mMap is set, a reconnect after onStop/onStart
            // does nothing here.
            supportMapFragment.getMapAsync(this);
        }
    }


    /**
     * Without a connection onConnected never runs, so no map fragment is added by this activity;
     * the error code is shown so the user can report it.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result)
    {
        Log.d(TAG, "Play services connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());

        showToast("Play services connection failed: ConnectionResult.getErrorCode()="+result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Play services connection suspended");
    }

    /**
     * Asks Play services whether the device settings can meet a high-accuracy request (30 s
     * interval, 5 s fastest) and picks the next step from the status code in the async callback.
     */
    public void locationChecker(GoogleApiClient mGoogleApiClient, final Activity activity )
    {
        LocationRequest locRequest = LocationRequest.create();
        locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locRequest.setInterval(30 * 1000);
        locRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locRequest);

        builder.setAlwaysShow(true); //this is the key ingredient


        // The result arrives later through the callback below, so code after this call cannot
        // assume a location is known yet.
        final PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>()
        {
            @Override
            public void onResult(LocationSettingsResult result)
            {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        getDeviceLocation();
                        break;
                    // The system dialog's answer comes back through onActivityResult with
                    // LOCATION_DIALOG_REQUEST_CODE; if starting it throws, the exception is
                    // ignored and no location fetch follows.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try
                        {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                            status.startResolutionForResult(activity, LOCATION_DIALOG_REQUEST_CODE);
                        } catch (IntentSender.SendIntentException e) {

                        }
                        break;
                    // Settings cannot be changed here, so the user is told and the last known
                    // location, if any, is used anyway.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        showToast("Location settings not available!");
                        getDeviceLocation();
                        break;
                }
            }
        });
    }

    /**
     * Sets up everything that needs the map: the loaded callback, clustering, permissions and the
     * location-settings check, in that order.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setOnMapLoadedCallback(mapLoadedListener);

        // Initialize the manager with the context and the map.
        // (Activity extends context, so we can pass 'this' in the constructor.)
        mClusterManager = new ClusterManager<>(this, mMap);
        // The renderer's constructor reads mMap and mClusterManager, so it must be built after
        // both are assigned just above.
        mClusterManager.setRenderer(new SMTuitionsMapActivity.TuitionCenterRenderer());


        // Point the map's listeners at the listeners implemented by the cluster manager.
        mMap.setOnCameraIdleListener(mClusterManager);
        // The cluster manager takes the map's camera-idle, marker-click and info-window events so
        // it can re-cluster on camera moves and pass clicks to the four listeners set next.
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);

        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        /*
         * Update the map's ui settings based on whether the user has granted location permission.
         */
        updateLocationUI();
        // Runs after updateLocationUI so the permission flag is already set when the settings
        // result calls getDeviceLocation.
        locationChecker(mGoogleApiClient, this );
    }

    /**
     * Turns the my-location layer and button on or off from the current permission state; when
     * permission is missing it also asks for it, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void updateLocationUI()
    {
        if (mMap == null) {
            return;
        }

        /*
         * Request location permission, so that we can get the location of the
         * device. The result of the permission request is handled by a callback,
         * onRequestPermissionsResult.
         */
        if (ContextCompat.checkSelfPermission(getApplicationContext(),android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            mLocationPermissionGranted = true;
        } else {
            // The request is async, so in this call mLocationPermissionGranted keeps its previous
            // value (false on first run) and the layer stays off until the grant callback runs
            // this method again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        if (mLocationPermissionGranted) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        } else {
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Dropping the stored location without permission keeps the distance row hidden and
            // stops the zoom runnable from moving the camera.
            mCurrentLocation = null;
        }
    }

    /**
     * Reads the last known fix and then moves the camera using the first of: saved camera
     * position, device location at zoom 3, or the fixed default place at DEFAULT_ZOOM.
     */
    private void getDeviceLocation()
    {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        if (ContextCompat.checkSelfPermission(getApplicationContext(),android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        if (mLocationPermissionGranted)
        {
            // getLastLocation returns the cached fix and may return null, for example when no
            // provider has produced one yet; the branches below handle that.
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

            // Set the map's camera position to the current location of the device.
        if (mCameraPosition != null)
        {
            // moveCamera jumps without animation, so a restored view appears where it was left.
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
        }
        else if(mCurrentLocation != null)
        {
            // Zoom 3 is a wide view around the user; once the centre list is parsed, the zoom
            // runnable animates in to 17.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()), 3);
            mMap.animateCamera(cu);
        }
        else
        {
            Log.d(TAG, "Current location is null. Using defaults.");
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
            // With no location the button would have nothing to center on, so it is hidden even if
            // permission was granted.
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {

        // Cleared first so any request code other than the location one, or an empty result from a
        // cancelled request, leaves the flag false.
        mLocationPermissionGranted = false;
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        mLocationPermissionGranted = true;
                    }
                }
            }

            // Only a grant updates the map: updateLocationUI asks again when not granted, and a
            // cancelled request (empty results) would come straight back here.
            if (mLocationPermissionGranted) {
                updateLocationUI();
                getDeviceLocation();
            }
    }


    /**
     * Opens a bottom sheet for one centre at once, fills its name and premium styling right away,
     * and fills the remaining rows when the details request answers; a JSON error shows a message
     * and leaves those rows as the layout defines them.
     */
    final void showMarkerInfoDialog(final JTuitionMapBaseItem markerData)
    {

        // Load Dialog for Markerinfo
        final DialogPlus markerInfoDialog = DialogPlus.newDialog(this)
                .setExpanded(true)
                .setOverlayBackgroundResource(android.R.color.transparent)
                .setContentHolder(new ViewHolder(R.layout.smdialog_marker_info))
                .setGravity(Gravity.BOTTOM)
                .setCancelable(true)
                .setExpanded(false)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)   // Dialog height
                .create();

        // The holder view is captured as final so the response listener can look up rows in the
        // dialog after it is already on screen.
        final View v = markerInfoDialog.getHolderView();

        // Adjust the position of the (Ican Icon), layoutRed. (redbox)
        LinearLayout layoutRed = (LinearLayout)v.findViewById(R.id.layoutRed);
        ImageView imagePremium = (ImageView)v.findViewById(R.id.imagePremium);

        FrameLayout layoutRedParent = (FrameLayout)v.findViewById(R.id.layoutRedParent);

        // Premium centres show a badge above the red box, so the box is pushed down by
        // marker_detail_premium and its parent made transparent; basic centres get zero margins.
        if(markerData.isTeacherPremium()) {
            imagePremium.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutRed.getLayoutParams();
            int top_margin = (int)getResources().getDimension(R.dimen.marker_detail_premium);
            lp.setMargins(0, top_margin, 0, 0);
            layoutRed.setLayoutParams(lp);
            // make parent transparent
            layoutRedParent.setBackground(TRANSPARENT_DRAWABLE);
        }else{
            imagePremium.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutRed.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            layoutRed.setLayoutParams(lp);
        }

        // Set the marker description
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(markerData.tuitionName);


        // A one-element array lets the anonymous listener assign the parsed details, since Java
        // only lets inner classes capture effectively final locals.
        final JTuitionMapDetails[] details = {null};

        // The teacher id plus getdetails=yes is the body of the details request.
        Map<String, String>  params = new HashMap<>();
        params.put("teacher_id", markerData.teacherId);
        params.put("getdetails","yes");

        // Tagged with request_tag_tuition_details, one of the tags passed to
        // Extension.cancelPendingRequests in onStop.
        final PostServer post = new PostServer(this, URL_get_tuition_details)
                .setTag(SMTuitionsMapActivity.request_tag_tuition_details)
                .setCaching(true)
                .setListener(new PostServer.ResponseListener() {
                    @Override
                    public void onResponseSuccess(String response)
                    {
                        try {
                            JSONObject root = new JSONObject(response);
                            details[0] = JTuitionMapDetails.parseJsonObject(root);
                            // The teacher id is copied from the map item onto the parsed details
                            // so the purchase button can pass a complete object to the enquiry
                            // fragment.
                            details[0].teacherId = markerData.teacherId;

                            // Set experience
                            TextView qualification = (TextView)v.findViewById(R.id.textExperience);
                            qualification.setText(details[0].experience);

                            // Set profile views
                            TextView viewCount = (TextView)v.findViewById(R.id.textProfileViewCount);
                            viewCount.setText(""+ details[0].profileViewCount);

                            // Set the marker snippet
                            TextView snippet = (TextView)v.findViewById(R.id.snippet);
                            snippet.setText(details[0].address);

                            TextView classesTaught = (TextView) v.findViewById(R.id.tvClassesTaught);
                            classesTaught.setText(details[0].classes_taught);

                            TextView subjectsTaught = (TextView) v.findViewById(R.id.tvSubjectsTaught);
                            subjectsTaught.setText(details[0].subjects_taught);

                            // want to purchase record
                            Button btnWantToPurchase = (Button) v.findViewById(R.id.btnWantToPurchase);
                            // The details travel on the button's tag, so the click listener reads
                            // them from the clicked view rather than from the array.
                            btnWantToPurchase.setTag(details[0]);
                            btnWantToPurchase.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JTuitionMapDetails data = (JTuitionMapDetails)v.getTag();
                                    sendTuitionEnqiry(markerInfoDialog, data);
                                }
                            });

                            // The navigation button uses the marker position, not any address
                            // returned by the details request.
                            final LatLng destLatLng = markerData.getPosition();

                            TextView tvBoardsTaught = (TextView) v.findViewById(R.id.tvBoardsTaught);
                            tvBoardsTaught.setText(details[0].boards);

                            // The distance can only be shown when the device location is known.
                            if (mCurrentLocation != null) {
                                // Great-circle distance in metres between the fix and the centre;
                                // Utils.formatDist receives it as a float.
                                double distance = SphericalUtil.computeDistanceBetween(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()),
                                        markerData.getPosition());

                                LinearLayout distanceLayout = (LinearLayout) v.findViewById(R.id.distanceLayout);
                                distanceLayout.setVisibility(View.VISIBLE);

                                TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);
                                tvDistance.setText(Utils.formatDist((float)distance));
                            }


                            Button btnNavigate = (Button) v.findViewById(R.id.btnNavigate);
                            btnNavigate.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(Utils.getNavigationIntent(destLatLng));
                                }
                            });

                            // Add imageview containers base on number of photos and populate photo
                            if (details[0].photos != null) if (details[0].photos.length > 0) {

                                // Each thumbnail is a square of screen width divided by 3.5; on a
                                // 1080 px wide screen that is 308 px, so about three and a half
                                // fit across with their 6 px right margins.
                                int width = (int) (metrics.widthPixels/3.5f);

                                LinearLayout photo_container = (LinearLayout)v.findViewById(R.id.photo_container);
                                // One NetworkImageView per photo URL, loaded through the shared
                                // image loader; nothing is added when photos is null or empty.
                                for( int i =0; i< details[0].photos.length; i++) {

                                    NetworkImageView niv = new NetworkImageView(SMTuitionsMapActivity.this);

                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,width);
                                    layoutParams.setMargins(0,0,6,0);
                                    niv.setLayoutParams(layoutParams);
                                    niv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    niv.setImageUrl(details[0].photos[i], Extension.getImageLoader(SMTuitionsMapActivity.this));

                                    photo_container.addView(niv);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMessage("Server Error", e.getMessage());
                        }
                    }

                    @Override
                    public void onResponseError(String error)
                    {
                        showMessage("Server Error", error);
                    }
                })
                .setParams(params);

        // The request is sent before the dialog is shown, but its response is always delivered
        // later, so the dialog is on screen before any detail row is filled.
        post.execute();



        // Show the dialog
        markerInfoDialog.show();
    }

    /**
     * Closes the detail sheet and puts the enquiry fragment into the map container on the back
     * stack, so Back or dismissSendEnquiryDialog brings the map fragment back.
     */
    final void sendTuitionEnqiry(DialogPlus markerInfoDialog, JTuitionMapDetails item)
    {
        // dismiss the Detail Dialog
        if(markerInfoDialog.isShowing()){
            markerInfoDialog.dismiss();
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        SendTuitionEnquiryDialog dialog = new SendTuitionEnquiryDialog();

        // Pass the argument
        Bundle args = new Bundle();
        // The fragment gets the full details object as a Parcelable under "tuition_map_item".
        args.putParcelable("tuition_map_item", item);
        dialog.setArguments(args);
        // replace removes the map fragment from the container for as long as the enquiry is shown;
        // the back-stack entry is what restores it.
        transaction.replace(R.id.map_container, dialog, "SEND_EQUIRY").addToBackStack(null).commit();
    }

    /**
     * Pops one back-stack entry if there is one, which undoes the replace in sendTuitionEnqiry;
     * with an empty stack it does nothing.
     */
    final void dismissSendEnquiryDialog() {
        if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Public and final so code outside the activity can send an enquiry with the message it
     * collected; it is a no-op apart from a toast when offline.
     */
    public final void wantToPurchase(final JTuitionMapDetails data, final String message)
    {
        if( !Utils.isInternetConnected(this))
        {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");

        }else{
            // Start buyn cursor
            showBusy(true);

            // Send request
            final StringRequest req = new StringRequest(Request.Method.POST, URL_want_to_purchase,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The busy dialog is hidden before anything else in both listeners so
                            // it never outlives the request.
                            showBusy(false);
                            if (BuildConfig.DEBUG) Extension.log("SUCCESS.RESPONSE: " + response);

                            new AlertDialog.Builder(SMTuitionsMapActivity.this)
                                    .setMessage("\nThank you for your interest.\nWe will contact you shortly.\n")
                                    .setCancelable(true)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // Closing the thank-you alert also closes the enquiry
                                            // fragment, returning the user to the map.
                                            dismissSendEnquiryDialog();
                                        }
                                    })
                                    .create().show();

                        }

                    }, new Response.ErrorListener()
            {
                // Error occurred...
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // Stop buyn cursor
                    showBusy(false);
                    if (BuildConfig.DEBUG) Extension.log("ERROR.RESPONSE: " + error.getMessage());

                    showToast("Error sending request. Check internet connection and try again.");
                }
            }){
                // Volley calls this when it builds the POST body, so mStudentId is read at send
                // time rather than when the request was created.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("teacher_id", data.teacherId);
                    params.put("stud_id", String.valueOf(mStudentId));
                    params.put("message", message);
                    params.put("sendrequest","yes");

                    Utils.dumpParams(URL_want_to_purchase, params);

                    return params;
                }
            };  // request.

            // Now populate the request queue to send to the server for processing
            Extension.addToRequestQueue(this, req, request_tag, false);

        } // else
    }

    /**
     * Adds a purple text-bubble marker straight to the map, outside the cluster manager, so it is
     * never grouped; returns its position, or the default place when the map is not ready yet.
     */
    final LatLng addTuitionMarker(JTuitionMapBaseItem item)
    {
        LatLng pos = mDefaultLocation;
        SystemClock.uptimeMillis();

        if (mMap != null)
        {
            IconGenerator iconFactory = new IconGenerator(this);
            iconFactory.setStyle(IconGenerator.STYLE_PURPLE);

            LatLng position = new LatLng(item.latitude, item.longitude);
            MarkerOptions markerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(item.getMarkerText()))).position(position)
                    .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

            Marker marker = mMap.addMarker(markerOptions);
            // The item is kept on the marker's tag so a click handler can get the data back from
            // the marker.
            marker.setTag(item);

            pos = marker.getPosition();
        }

        return pos;
    }

    /**
     * Finds the first zoom where the screen width covers at most 2000 m: at zoom 1 a pixel is
     * 40075004/256 ≈ 156543 m. For 1080 px, halving that seventeen times brings 1080 × pixel size
     * to about 1290 m, so the result is 18.
     */
    private int calculateZoomLevel(int screenWidth) {
        double equatorLength = 40075004; // in meters
        double widthInPixels = screenWidth;
        double metersPerPixel = equatorLength / 256;
        int zoomLevel = 1;
        while ((metersPerPixel * widthInPixels) > 2000) {
            metersPerPixel /= 2;
            ++zoomLevel;
        }
        Log.i("MAPDEV", "zoom level = " + zoomLevel);
        return zoomLevel;
    }

    /**
     * Picks a zoom that fits a circle with margin: the radius is taken as 1.5× the real one and
     * each doubling over 500 m lowers the zoom by one from 16.
     */
    final int getZoomLevel(Circle circle)
    {
        int zoomLevel = 11;
        if(circle!=null){
            double radius = circle.getRadius() + (circle.getRadius()/2);
            double scale = radius/500;
            // Example: radius 1000 m gives 1500, scale 3, log2 3 ≈ 1.58, so 16 − 1.58 = 14.42,
            // truncated to 14; a null circle gives 11, and a zero radius makes the log negative
            // infinity, which casts to Integer.MAX_VALUE.
            zoomLevel =(int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }


    /**
     * Fetches every centre for this student in one POST; the response goes to dataLoaded, and
     * errors only toast and hide the busy dialog.
     */
    final void getNearbyTuitions()
    {
        // Offline, nothing is requested and the map stays empty until the map-loaded callback runs
        // again.
        if( !Utils.isInternetConnected(this))
        {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");

        }else{
            // Start buyn cursor
            showBusy(true);

            // Send request
            final StringRequest req = new StringRequest(Request.Method.POST, URL_get_tuitions,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response)
                        {
                            showBusy(false);
                            if (BuildConfig.DEBUG) Extension.log("SUCCESS.RESPONSE: " + response);

                            dataLoaded(response);

                        }

                    }, new Response.ErrorListener()
            {
                // Error occurred...
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // Stop buyn cursor
                    showBusy(false);
                    if (BuildConfig.DEBUG) Extension.log("ERROR.RESPONSE: " + error.getMessage());

                    showToast("Error getting students. Check internet connection and try again.");
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {

                    // The list request sends only the student id and the getdata=yes flag.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("stud_id", String.valueOf(mStudentId));
                    params.put("getdata", "yes");

                    Utils.dumpParams(URL_get_tuitions, params);

                    return params;
                }
            };  // request.

            // Now populate the request queue to send to the server for processing
            Extension.addToRequestQueue(this, req, request_tag, false);

        } // else
    }

    /**
     * Parses the centre list and hands it to the cluster manager; a missing "tuitionsArr" key or
     * malformed JSON ends in a toast with no markers added.
     */
    final void dataLoaded(String json)
    {
        // The parsed items go into a local list that is passed only to the cluster manager.
        List<JTuitionMapBaseItem> mData = new ArrayList<JTuitionMapBaseItem>();

        try
        {

            JSONObject root = new JSONObject(json);
            JSONArray ar = root.getJSONArray("tuitionsArr");
            for(int i=0; i<ar.length(); i++)
            {
                JTuitionMapBaseItem item = JTuitionMapBaseItem.parseJsonObject(ar.getJSONObject(i));
                // Entries for which parseJsonObject returns null are skipped, so one bad record
                // does not drop the rest.
                if(item!=null) mData.add(item);
            }


            // The zoom is posted to run on the main handler after the markers below are added,
            // giving the clustering a moment before the camera starts moving.
            mHandler.postDelayed(zoominRunnable,100);

            // addItems appends, so each call of this method adds its items on top of those already
            // held.
            mClusterManager.addItems(mData);
            // Draw the added items now; without a location fix no camera move would re-cluster them.
            mClusterManager.cluster();


        }catch (JSONException jex){
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing json response (in SMTuitionsMapActivity.java): "+jex.getMessage());
            showToast("An error occurred while parsing response from server. Check your internet connectivity and try again.");
        }


    }

    /**
     * Animates to zoom 17 around the last known fix; with no fix the camera is left alone.
     */
    final void zoomToCurrentLocation()
    {
        if(mCurrentLocation!=null)
        {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 17);
            mMap.animateCamera(cu);
        }
    }

    /**
     * Returning true consumes the click, so the map's default marker handling does not run and the
     * bounds animation below is the only camera move.
     */
    @Override
    public boolean onClusterClick(Cluster<JTuitionMapBaseItem> cluster)
    {
        // Show a toast with some info when the cluster is clicked.
        String firstName = cluster.getItems().iterator().next().tuitionName;
        // Rendered clusters always hold at least two items (see shouldRenderAsCluster), so the
        // iterator has a first element; e.g. "3 (including X)".
        Toast.makeText(this, cluster.getSize() + " (including " + firstName + ")", Toast.LENGTH_SHORT).show();

        // Zoom in the cluster. Need to create LatLngBounds and including all the cluster items
        // inside of bounds, then animate to center of the bounds.

        // Create the builder to collect all essential cluster items for the bounds.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // The bounds cover every item, so the 100 px padding keeps the outermost markers off the
        // screen edge.
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        // Get the LatLngBounds
        final LatLngBounds bounds = builder.build();

        // Animate camera to the bounds
        try {
            // newLatLngBounds throws if the map view has not been laid out yet, which is why the
            // move is wrapped and only logged on failure.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<JTuitionMapBaseItem> tuitionCluster)
    {

    }

    @Override
    public boolean onClusterItemClick(JTuitionMapBaseItem tuitionCenter) {

        // Logs the tap with the student key name, the student id and the tapped centre's teacher
        // id before the dialog opens.
        Utils.trackMapClickEvent(this,KEY_STUDENT_ID, String.valueOf(mStudentId), tuitionCenter.teacherId);

        // The dialog's own detail request runs every time a centre is tapped, since nothing here
        // stores earlier results.
        showMarkerInfoDialog(tuitionCenter);
        // Clicking on a marker, follow the default behavior,
        // Displays an info window.
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(JTuitionMapBaseItem tuitionCenter)
    {

    }



    /**
     * Draws Tuition Centers as markers on the map.
     */
    private class TuitionCenterRenderer extends DefaultClusterRenderer<JTuitionMapBaseItem>
    {
        /**
         * Each generator draws from one inflated view whose text is overwritten per marker, so
         * each icon must be turned into a bitmap right after its texts are set, before the next
         * marker reuses the views.
         */
        private final IconGenerator mIconGenerator = new IconGenerator(getApplicationContext());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
        /**
         * The premium and basic layouts are inflated once in the constructor and shared by every
         * single-item marker.
         */
        private final View premiumProfile;
        private final View basicProfile;
        private final ImageView mImageView;
        private final TextView mTextTuitionName;
        private final TextView mTextStudents;
        private final TextView mTextClusterCount;
        private final TextView mTextPercentage;

        private final int mDimension;

        public TuitionCenterRenderer()
        {

            // Must run after onMapReady has set mMap and mClusterManager, because the superclass
            // keeps both.
            super(SMTuitionsMapActivity.this, mMap, mClusterManager);

            // The cluster layout only needs its count label, so that is the only view kept from
            // it.
            View multiProfile = getLayoutInflater().inflate(R.layout.map_clustering_multi_profile, null);
            mClusterIconGenerator.setContentView(multiProfile);
            mTextClusterCount = (TextView)multiProfile.findViewById(R.id.textClusterCount);


            // The name, students and percentage labels belong to the premium layout; the basic
            // layout only has the image.
            premiumProfile = getLayoutInflater().inflate(R.layout.map_clustering_marker_premium, null);
            basicProfile = getLayoutInflater().inflate(R.layout.map_clustering_marker_basic, null);
            mTextTuitionName = (TextView)premiumProfile.findViewById(R.id.textTuitionName);
            mTextStudents = (TextView)premiumProfile.findViewById(R.id.textStudents);
            mTextPercentage = (TextView)premiumProfile.findViewById(R.id.textPercentage);

            mImageView = (ImageView) basicProfile.findViewById(R.id.image);

            mDimension = (int) getResources().getDimension(R.dimen.custom_profile_image);
        }



        @Override
        protected void onBeforeClusterItemRendered(JTuitionMapBaseItem tuitionCenter, MarkerOptions markerOptions)
        {
            // Draw a single tuition center: premium ones show name and stats,
            // basic ones a gender based image.
            if(tuitionCenter.isTeacherPremium()) {
                // Swapping the generator's content view per item lets one generator produce both
                // kinds of icon.
                mIconGenerator.setContentView(premiumProfile);
                mTextTuitionName.setText(tuitionCenter.tuitionName);
                // Formats the counters as labels, e.g. 40 and 85 become "40 Students" and "85%
                // Active".
                mTextStudents.setText(String.valueOf(tuitionCenter.studentsCount)+" Students");
                mTextPercentage.setText(String.valueOf(tuitionCenter.activePercentage)+"% Active");
            }else{
                mIconGenerator.setContentView(basicProfile);
                // The image comes from getGenderBasedResourceId on the item, so basic markers
                // carry no text.
                mImageView.setImageResource(tuitionCenter.getGenderBasedResourceId());
            }


            // A transparent background drops the generator's bubble, so only the inflated layout
            // shows on the map.
            mIconGenerator.setBackground(TRANSPARENT_DRAWABLE);
            Bitmap icon = mIconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<JTuitionMapBaseItem> cluster, MarkerOptions markerOptions)
        {
            // Draw multiple tuition centers.
            // Note: this method runs on the UI thread. Don't spend too much time in here.

            mTextClusterCount.setText(String.valueOf(cluster.getSize())+"+");
            // make background transparent
            mClusterIconGenerator.setBackground(TRANSPARENT_DRAWABLE);

            // generate marker with 'Cluster Icon'
            Bitmap icon = mClusterIconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        /**
         * With this threshold, any two overlapping centres already merge into one cluster icon.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }
    }

    /**
     * Makes a marker drop and bounce onto its point by lowering its vertical anchor over the given
     * duration, reposting itself on a handler until done.
     */
    private static class BounceAnimation implements Runnable
    {
        private final long mStart;
        private final long mDuration;
        private final Marker mMarker;
        private final Handler mHandler;
        private final Interpolator mInterpolator;

        /**
         * start is an uptimeMillis timestamp, so elapsed time below is measured on the same clock.
         */
        private BounceAnimation(long start, long duration, Marker marker, Handler handler) {
            mStart = start;
            mDuration = duration;
            mMarker = marker;
            mHandler = handler;
            mInterpolator = new BounceInterpolator();
        }

        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - mStart;
            // t runs from 1 down to 0 as the bounce curve goes from 0 to 1, and is clamped at 0 so
            // the loop ends once the duration has passed.
            float t = Math.max(
                    1 - mInterpolator.getInterpolation((float) elapsed / mDuration),
                    0);
            // At t = 1 the anchor is 2.2, drawing the marker 1.2 of its height above the point; at
            // t = 0 it is 1.0, resting on the point.
            mMarker.setAnchor(0.5f, 1.0f + 1.2f * t);

            // About 16 ms per step gives roughly sixty frames a second; at t = 0 nothing is
            // reposted and the animation ends.
            if (t > 0.0) {
                // Post again 16ms later.
                mHandler.postDelayed(this, 16);
            }
        }
    }

}
