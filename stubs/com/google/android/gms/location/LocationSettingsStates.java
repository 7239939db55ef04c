// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsStates:
// whether the device has a location and whether it can be used.
package com.google.android.gms.location;

public final class LocationSettingsStates {
	private final boolean locationPresent;
	private final boolean locationUsable;

	public LocationSettingsStates(boolean locationPresent, boolean locationUsable) {
		this.locationPresent = locationPresent;
		this.locationUsable = locationUsable;
	}

	public boolean isLocationPresent() {
		return locationPresent;
	}

	public boolean isLocationUsable() {
		return locationUsable;
	}
}
