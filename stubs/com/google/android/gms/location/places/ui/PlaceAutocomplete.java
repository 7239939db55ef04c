// Stand-in for Google Play services' com.google.android.gms.location.places.ui.PlaceAutocomplete:
// reads the answer of the autocomplete widget's activity from its result intent. The widget
// answers with the extra "place_id" (a place of the device's place list, see DevicePlaces) or,
// with RESULT_ERROR, the extras "status_code" and "status_message".
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;

public final class PlaceAutocomplete {
	public static final int RESULT_ERROR = 2;
	public static final String EXTRA_PLACE_ID = "place_id";
	public static final String EXTRA_STATUS_CODE = "status_code";
	public static final String EXTRA_STATUS_MESSAGE = "status_message";

	private PlaceAutocomplete() {
	}

	public static Place getPlace(Context context, Intent intent) {
		String placeId = intent == null ? null : intent.getStringExtra(EXTRA_PLACE_ID);
		if (placeId == null) {
			return null;
		}
		PlaceBuffer buffer = Places.GeoDataApi.getPlaceById(null, placeId).await();
		return buffer.getCount() > 0 ? buffer.get(0) : null;
	}

	public static Status getStatus(Context context, Intent intent) {
		if (intent == null) {
			return new Status(CommonStatusCodes.ERROR);
		}
		return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.SUCCESS),
				intent.getStringExtra(EXTRA_STATUS_MESSAGE));
	}
}
