// Stand-in for Google Play services' com.google.android.gms.location.places.PlaceLikelihood: a
// place the device may be at, with how likely that is (0..1).
package com.google.android.gms.location.places;

public class PlaceLikelihood {
	private final Place place;
	private final float likelihood;

	PlaceLikelihood(Place place, float likelihood) {
		this.place = place;
		this.likelihood = likelihood;
	}

	public Place getPlace() {
		return place;
	}

	public float getLikelihood() {
		return likelihood;
	}
}
