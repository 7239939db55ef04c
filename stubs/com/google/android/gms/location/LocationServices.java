// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the
// location API and its fused-location and settings entry points.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
	public static final Api API = new Api("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
	public static final SettingsApi SettingsApi = new SettingsApi();

	private LocationServices() {
	}
}
