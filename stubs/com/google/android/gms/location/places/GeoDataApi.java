// Stand-in for Google Play services' com.google.android.gms.location.places.GeoDataApi: looks
// places up by id and offers places for a typed query, from the device's place list (DevicePlaces).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class GeoDataApi {

	GeoDataApi() {
	}

	public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
		List<Place> found = new ArrayList<Place>();
		for (String id : placeIds) {
			Place p = DevicePlaces.find(id);
			if (p != null) {
				found.add(p);
			}
		}
		// As in Play services, ids the service doesn't know give a failed status.
		Status status = found.isEmpty() ? new Status(CommonStatusCodes.ERROR, "No place with that id")
				: new Status(CommonStatusCodes.SUCCESS);
		return new PendingResult<PlaceBuffer>(new PlaceBuffer(status, found));
	}

	public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
			String query, LatLngBounds bounds, AutocompleteFilter filter) {
		return new PendingResult<AutocompletePredictionBuffer>(new AutocompletePredictionBuffer(
				new Status(CommonStatusCodes.SUCCESS), DevicePlaces.predictions(query, bounds, filter)));
	}
}
