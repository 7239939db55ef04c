// Stand-in for Google Play services' com.google.android.gms.location.places.Places: the Places
// APIs and their entry points.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
	public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
	public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");
	public static final GeoDataApi GeoDataApi = new GeoDataApi();
	public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();

	private Places() {
	}
}
