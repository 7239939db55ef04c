// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory: the camera
// moves the app makes (to a point and zoom, to a saved position, to fit bounds in the view).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate(new CameraUpdate.Move() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
			}
		});
	}

	public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
		return new CameraUpdate(new CameraUpdate.Move() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				return cameraPosition;
			}
		});
	}

	/** Centres the bounds and zooms as far in as lets them fit in the view less padding on each side. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate(new CameraUpdate.Move() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				if (width <= 0 || height <= 0) {
					throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
							+ "Most likely, layout has not yet occured for the map view.");
				}
				double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
				if (lngSpan < 0) {
					lngSpan += 360.0;
				}
				double north = Projection.y(bounds.northeast.latitude);
				double south = Projection.y(bounds.southwest.latitude);
				double fracX = lngSpan / 360.0;
				double fracY = south - north;
				double availW = width - 2.0 * padding;
				double availH = height - 2.0 * padding;
				double zoom = GoogleMap.MAX_ZOOM;
				if (availW <= 0 || availH <= 0) {
					zoom = GoogleMap.MIN_ZOOM;
				} else {
					if (fracX > 0) {
						zoom = Math.min(zoom, log2(availW / (Projection.worldSize(0, density) * fracX)));
					}
					if (fracY > 0) {
						zoom = Math.min(zoom, log2(availH / (Projection.worldSize(0, density) * fracY)));
					}
				}
				zoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
				LatLng center = new LatLng(Projection.latitude((north + south) / 2.0),
						bounds.southwest.longitude + lngSpan / 2.0);
				return new CameraPosition(center, (float) zoom, 0f, 0f);
			}
		});
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2.0);
	}
}
