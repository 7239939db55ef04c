// Stand-in for Google Play services' com.google.android.gms.location.places.Place: one place
// of the Places API, here one entry of the device's place list (see DevicePlaces).
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Place {
	String getId();

	CharSequence getName();

	CharSequence getAddress();

	CharSequence getPhoneNumber();

	LatLng getLatLng();

	Uri getWebsiteUri();

	List<Integer> getPlaceTypes();

	CharSequence getAttributions();
}
