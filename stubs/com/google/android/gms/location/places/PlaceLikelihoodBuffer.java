// Stand-in for Google Play services' com.google.android.gms.location.places.PlaceLikelihoodBuffer:
// the likely current places of a PlaceDetectionApi.getCurrentPlace answer, with its status; release() frees it.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaceLikelihoodBuffer implements Result, DataBuffer<PlaceLikelihood> {
	private final Status status;
	private final List<PlaceLikelihood> items;
	private boolean released;

	PlaceLikelihoodBuffer(Status status, List<? extends PlaceLikelihood> items) {
		this.status = status;
		this.items = new ArrayList<PlaceLikelihood>(items);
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
	public PlaceLikelihood get(int position) {
		if (released) {
			throw new IllegalStateException("Buffer was released");
		}
		return items.get(position);
	}

	@Override
	public Iterator<PlaceLikelihood> iterator() {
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
