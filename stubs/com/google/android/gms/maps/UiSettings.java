// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: which of the map's
// own controls are shown.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}
}
