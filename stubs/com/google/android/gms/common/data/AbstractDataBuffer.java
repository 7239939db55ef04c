// Stand-in for Google Play services' com.google.android.gms.common.data.AbstractDataBuffer: the
// common body of the API answers' buffers (PlaceBuffer, PlaceLikelihoodBuffer,
// AutocompletePredictionBuffer), holding their items until release() frees them.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements DataBuffer<T> {
	private final List<T> items;
	private boolean released;

	protected AbstractDataBuffer(List<? extends T> items) {
		this.items = new ArrayList<T>(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T get(int position) {
		if (released) {
			throw new IllegalStateException("Buffer was released");
		}
		return items.get(position);
	}

	@Override
	public Iterator<T> iterator() {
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
