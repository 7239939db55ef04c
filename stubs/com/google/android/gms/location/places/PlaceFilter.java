// Stand-in for Google Play services' com.google.android.gms.location.places.PlaceFilter: limits
// current-place answers to the given place ids (none given: every place).
package com.google.android.gms.location.places;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class PlaceFilter {
	private final Set<String> placeIds;

	public PlaceFilter(String... placeIds) {
		this.placeIds = new HashSet<String>(Arrays.asList(placeIds));
	}

	public boolean matches(Place place) {
		return placeIds.isEmpty() || placeIds.contains(place.getId());
	}
}
