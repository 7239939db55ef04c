// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLngBounds: a
// latitude/longitude rectangle (it may cross the 180th meridian) that tests and grows to hold
// points, with a Builder that grows one from points.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public boolean contains(LatLng point) {
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
				&& containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
	}

	public LatLngBounds including(LatLng point) {
		double south = Math.min(southwest.latitude, point.latitude);
		double north = Math.max(northeast.latitude, point.latitude);
		double west = southwest.longitude;
		double east = northeast.longitude;
		double lng = point.longitude;
		if (!containsLongitude(west, east, lng)) {
			if (westwardDistance(west, lng) < eastwardDistance(east, lng)) {
				west = lng;
			} else {
				east = lng;
			}
		}
		return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
	}

	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2.0;
		double west = southwest.longitude;
		double east = northeast.longitude;
		double lng = west <= east ? (east + west) / 2.0 : (east + 360.0 + west) / 2.0;
		return new LatLng(lat, lng);
	}

	static boolean containsLongitude(double west, double east, double lng) {
		return west <= east ? (west <= lng && lng <= east) : (west <= lng || lng <= east);
	}

	/** How far the western edge must move west to reach lng. */
	static double westwardDistance(double west, double lng) {
		return ((west - lng) + 360.0) % 360.0;
	}

	/** How far the eastern edge must move east to reach lng. */
	static double eastwardDistance(double east, double lng) {
		return ((lng - east) + 360.0) % 360.0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLngBounds)) {
			return false;
		}
		LatLngBounds other = (LatLngBounds) o;
		return southwest.equals(other.southwest) && northeast.equals(other.northeast);
	}

	@Override
	public int hashCode() {
		return 31 * southwest.hashCode() + northeast.hashCode();
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!containsLongitude(west, east, lng)) {
				if (westwardDistance(west, lng) < eastwardDistance(east, lng)) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
