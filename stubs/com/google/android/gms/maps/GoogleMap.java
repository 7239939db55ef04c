// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. No map renderer can be
// had, so this map draws nothing: it keeps what the app and android-maps-utils give it (markers,
// circles, camera position, my-location flag, listeners), tells its listeners on the main looper
// as a real map does (map loaded once its view is laid out, camera idle after each camera move),
// and lets a test read its markers and click a marker or its info window (performMarkerClick,
// performInfoWindowClick).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final UiSettings uiSettings = new UiSettings();
	private View view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
	private boolean loaded;
	private boolean myLocationEnabled;
	private int nextMarkerId;
	private OnMapLoadedCallback mapLoadedCallback;
	private OnCameraIdleListener cameraIdleListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;

	private final Runnable cameraIdle = new Runnable() {
		@Override
		public void run() {
			if (cameraIdleListener != null) {
				cameraIdleListener.onCameraIdle();
			}
		}
	};

	GoogleMap(View view) {
		attach(view);
	}

	/** The map shows in view; once the view is attached and laid out the map has loaded. */
	void attach(View view) {
		this.view = view;
		view.post(new Runnable() {
			@Override
			public void run() {
				if (!loaded) {
					loaded = true;
					deliverMapLoaded();
					handler.post(cameraIdle);
				}
			}
		});
	}

	private void deliverMapLoaded() {
		OnMapLoadedCallback callback = mapLoadedCallback;
		mapLoadedCallback = null;
		if (callback != null) {
			callback.onMapLoaded();
		}
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		if (loaded) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliverMapLoaded();
				}
			});
		}
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + (nextMarkerId++), options, markers);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles);
		circles.add(circle);
		return circle;
	}

	/** The markers on the map now, oldest first. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** The circles on the map now, oldest first. */
	public List<Circle> getCircles() {
		return Collections.unmodifiableList(new ArrayList<Circle>(circles));
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		int width = view.getWidth();
		int height = view.getHeight();
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		if (width <= 0 || height <= 0) {
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		return new Projection(camera, width, height, metrics.density);
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update);
	}

	public void animateCamera(CameraUpdate update) {
		setCamera(update);
	}

	public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
		setCamera(update);
		if (callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
		handler.removeCallbacks(cameraIdle);
		handler.post(cameraIdle);
	}

	private void setCamera(CameraUpdate update) {
		CameraPosition next = update.apply(camera, view.getWidth(), view.getHeight(),
				view.getResources().getDisplayMetrics().density);
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
		camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
		handler.removeCallbacks(cameraIdle);
		handler.post(cameraIdle);
	}

	/**
	 * A tap on the marker: the click listener is asked first; if it doesn't consume the click the
	 * map does what it does by default, shows the marker's info window (when it has a title) and
	 * centres the camera on it. Returns whether the listener consumed the click.
	 */
	public boolean performMarkerClick(Marker marker) {
		boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
		if (!consumed) {
			if (marker.getTitle() != null) {
				marker.showInfoWindow();
			}
			camera = new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing);
			handler.removeCallbacks(cameraIdle);
			handler.post(cameraIdle);
		}
		return consumed;
	}

	/** A tap on the marker's info window. */
	public void performInfoWindowClick(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
