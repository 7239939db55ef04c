// Stand-in for Google Play services' com.google.android.gms.maps.Projection: the part of the
// world the camera shows on the map's view, worked out in the maps' Web-Mercator projection
// (256 dp wide world at zoom 0, doubling with each zoom level). A snapshot: later camera moves
// don't change it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final VisibleRegion visibleRegion;

	Projection(CameraPosition camera, int width, int height, float density) {
		double world = worldSize(camera.zoom, density);
		double cx = x(camera.target.longitude) * world;
		double cy = y(camera.target.latitude) * world;
		double west;
		double east;
		if (width >= world) {
			west = -180.0;
			east = 179.999999;
		} else {
			west = longitude((cx - width / 2.0) / world);
			east = longitude((cx + width / 2.0) / world);
		}
		double north = latitude((cy - height / 2.0) / world);
		double south = latitude((cy + height / 2.0) / world);
		LatLng nearLeft = new LatLng(south, west);
		LatLng nearRight = new LatLng(south, east);
		LatLng farLeft = new LatLng(north, west);
		LatLng farRight = new LatLng(north, east);
		visibleRegion = new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
				new LatLngBounds(nearLeft, farRight));
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}

	static double worldSize(float zoom, float density) {
		return 256.0 * density * Math.pow(2.0, zoom);
	}

	/** Longitude as a fraction of the world's width, 0 at -180. */
	static double x(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** Latitude as a fraction of the world's height, 0 at the top. */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitude(double x) {
		return x * 360.0 - 180.0;
	}

	static double latitude(double y) {
		y = Math.max(0.0, Math.min(1.0, y));
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}
