// Stand-in for Google Play services' com.google.android.gms.location.places.PlaceBuffer:
// the places of a GeoDataApi.getPlaceById answer, with its status; release() frees it.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaceBuffer implements Result, DataBuffer<Place> {
	private final Status status;
	private final List<Place> items;
	private boolean released;

	PlaceBuffer(Status status, List<? extends Place> items) {
		this.status = status;
		this.items = new ArrayList<Place>(items);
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
	public Place get(int position) {
		if (released) {
			throw new IllegalStateException("Buffer was released");
		}
		return items.get(position);
	}

	@Override
	public Iterator<Place> iterator() {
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
