// Stand-in for Google Play services' com.google.android.gms.location.places.PlaceDetectionApi:
// the places the device is likely at, from the device's fix (system properties device.lat/lng)
// and its place list (DevicePlaces). Without a fix there are no likely places.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class PlaceDetectionApi {

	PlaceDetectionApi() {
	}

	public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter) {
		List<PlaceLikelihood> likely = new ArrayList<PlaceLikelihood>();
		for (PlaceLikelihood pl : DevicePlaces.likelihoods(LocationServices.FusedLocationApi.getLastLocation(client))) {
			if (filter == null || filter.matches(pl.getPlace())) {
				likely.add(pl);
			}
		}
		return new PendingResult<PlaceLikelihoodBuffer>(
				new PlaceLikelihoodBuffer(new Status(CommonStatusCodes.SUCCESS), likely));
	}
}
