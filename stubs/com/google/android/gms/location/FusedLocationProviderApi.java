// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi:
// the device's last known location. The device's fix is read from the system properties
// device.lat and device.lng (degrees); without them the device has no fix and null is returned.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

	FusedLocationProviderApi() {
	}

	public Location getLastLocation(GoogleApiClient client) {
		Double lat = readDegrees("device.lat");
		Double lng = readDegrees("device.lng");
		if (lat == null || lng == null) {
			return null;
		}
		Location location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static Double readDegrees(String property) {
		String value = System.getProperty(property);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			return Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
