// Stand-in for Google Play services' com.google.android.gms.location.places.PlaceLikelihoodBuffer:
// the likely current places of a PlaceDetectionApi.getCurrentPlace answer, with its status; release() frees it.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class PlaceLikelihoodBuffer extends AbstractDataBuffer<PlaceLikelihood> implements Result {
	private final Status status;

	PlaceLikelihoodBuffer(Status status, List<? extends PlaceLikelihood> items) {
		super(items);
		this.status = status;
	}

	@Override
	public Status getStatus() {
		return status;
	}
}
