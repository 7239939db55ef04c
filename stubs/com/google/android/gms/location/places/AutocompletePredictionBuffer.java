// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePredictionBuffer:
// the predictions of a GeoDataApi.getAutocompletePredictions answer, with its status; release() frees it.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Result, DataBuffer<AutocompletePrediction> {
	private final Status status;
	private final List<AutocompletePrediction> items;
	private boolean released;

	AutocompletePredictionBuffer(Status status, List<? extends AutocompletePrediction> items) {
		this.status = status;
		this.items = new ArrayList<AutocompletePrediction>(items);
	}

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public AutocompletePrediction get(int position) {
		if (released) {
			throw new IllegalStateException("Buffer was released");
		}
		return items.get(position);
	}

	@Override
	public Iterator<AutocompletePrediction> iterator() {
		if (released) {
			throw new IllegalStateException("Buffer was released");
		}
		return items.iterator();
	}

	@Override
	public void release() {
		released = true;
		items.clear();
	}

	@Override
	public boolean isClosed() {
		return released;
	}
}
