// Stand-in for Google Play services' com.google.android.gms.location.SettingsApi: checks the
// device's location settings. The device's settings satisfy every request, so the answer is
// SUCCESS; the states tell whether the device has a fix (system properties device.lat/device.lng).
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

	SettingsApi() {
	}

	public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
			LocationSettingsRequest locationSettingsRequest) {
		boolean present = LocationServices.FusedLocationApi.getLastLocation(client) != null;
		LocationSettingsStates states = new LocationSettingsStates(present, true);
		return new PendingResult<LocationSettingsResult>(
				new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS), states));
	}
}
