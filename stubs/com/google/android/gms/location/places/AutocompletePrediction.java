// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePrediction:
// one place offered for a typed query (see DevicePlaces for where the places come from).
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import java.util.List;

public interface AutocompletePrediction {
	String getPlaceId();

	List<Integer> getPlaceTypes();

	CharSequence getPrimaryText(CharacterStyle matchStyle);

	CharSequence getSecondaryText(CharacterStyle matchStyle);

	CharSequence getFullText(CharacterStyle matchStyle);
}
