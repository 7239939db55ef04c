package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lets the teacher set the location of the tuition center: the map opens on the teacher's city,
 * the marker follows the centre of the map as it is moved, and Save posts that point. A saved
 * location finishes the screen with RESULT_OK, so the panel stops asking for it. The "is_editing"
 * extra is true when the teacher chose to change the location and false when the panel asked.
 */
public class SMTeacherMapActivity extends FragmentActivity implements OnMapReadyCallback {

    private static final String URL_save_location = "https://www.edu-host.example/api/save_teacherlocation.php";
    private static final String request_tag = "tag_request_save_teacher_location";

    private static final LatLng INDIA_LOCATION = new LatLng(20.59370095641884, 78.96286010742188);
    private static final float CITY_ZOOM = 12f;
    private static final float COUNTRY_ZOOM = 4f;

    String mTeacherId;
    boolean mIsEditing;

    GoogleMap mMap;
    Marker mMarker;
    LatLng mLocation;
    TextView textLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mTeacherId = intent.getStringExtra("teacher_id");
        mIsEditing = intent.getBooleanExtra("is_editing", false);

        setTitle(mIsEditing ? "Edit Tuition Center Location" : "Set Tuition Center Location");

        int pad = Utils.dpToPx(8);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView textHelp = new TextView(this);
        textHelp.setPadding(pad, pad, pad, pad);
        textHelp.setText("Move the map until the marker is on your tuition center, then tap Save.");
        root.addView(textHelp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout mapContainer = new FrameLayout(this);
        mMapContainerId = savedInstanceState != null ? savedInstanceState.getInt("map_container_id", View.NO_ID) : View.NO_ID;
        if (mMapContainerId == View.NO_ID)
            mMapContainerId = View.generateViewId();
        mapContainer.setId(mMapContainerId);
        root.addView(mapContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        textLocation = new TextView(this);
        textLocation.setPadding(pad, pad, pad, pad);
        root.addView(textLocation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button btnSave = new Button(this);
        btnSave.setText("Save Location");
        root.addView(btnSave, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLocation();
            }
        });

        setContentView(root);

        // The starting point is the teacher's city from the panel's config, else all of India.
        mLocation = INDIA_LOCATION;
        float zoom = COUNTRY_ZOOM;
        if (Extension.teacherConfig != null
                && (Extension.teacherConfig.city_latitude != 0.0 || Extension.teacherConfig.city_longitude != 0.0)) {
            mLocation = new LatLng(Extension.teacherConfig.city_latitude, Extension.teacherConfig.city_longitude);
            zoom = CITY_ZOOM;
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("latitude")) {
            mLocation = new LatLng(savedInstanceState.getDouble("latitude"), savedInstanceState.getDouble("longitude"));
            zoom = CITY_ZOOM;
        }
        mStartZoom = zoom;
        updateLocationText();

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(mapContainer.getId(), mapFragment, "map")
                .commit();
        mapFragment.getMapAsync(this);
    }

    private float mStartZoom;
    private int mMapContainerId;

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocation, mStartZoom));
        mMarker = mMap.addMarker(new MarkerOptions().position(mLocation).title("Tuition Center"));
        // The marker stays on the centre of the map, which is the point that gets saved.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                mLocation = mMap.getCameraPosition().target;
                mMarker.setPosition(mLocation);
                updateLocationText();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putDouble("latitude", mLocation.latitude);
        outState.putDouble("longitude", mLocation.longitude);
        outState.putInt("map_container_id", mMapContainerId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        Extension.cancelPendingRequests(request_tag);
        Progressor.dismiss(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    final void updateLocationText() {
        textLocation.setText(String.format(Locale.getDefault(), "Location: %.6f, %.6f", mLocation.latitude, mLocation.longitude));
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void saveLocation() {
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        final LatLng location = mLocation;
        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_save_location,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        showToast("Tuition center location saved.");
                        setResult(RESULT_OK);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Error saving location. Check internet connection and try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("teacher_id", mTeacherId);
                params.put("latitude", String.valueOf(location.latitude));
                params.put("longitude", String.valueOf(location.longitude));
                params.put("savelocation", "yes");
                Utils.dumpParams(URL_save_location, params);
                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }
}
