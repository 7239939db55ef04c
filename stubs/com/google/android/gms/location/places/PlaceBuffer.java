// Stand-in for Google Play services' com.google.android.gms.location.places.PlaceBuffer:
// the places of a GeoDataApi.getPlaceById answer, with its status; release() frees it.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class PlaceBuffer extends AbstractDataBuffer<Place> implements Result {
	private final Status status;

	PlaceBuffer(Status status, List<? extends Place> items) {
		super(items);
		this.status = status;
	}

	@Override
	public Status getStatus() {
		return status;
	}
}
