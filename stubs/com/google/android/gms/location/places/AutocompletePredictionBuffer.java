// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePredictionBuffer:
// the predictions of a GeoDataApi.getAutocompletePredictions answer, with its status; release() frees it.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> implements Result {
	private final Status status;

	AutocompletePredictionBuffer(Status status, List<? extends AutocompletePrediction> items) {
		super(items);
		this.status = status;
	}

	@Override
	public Status getStatus() {
		return status;
	}
}
