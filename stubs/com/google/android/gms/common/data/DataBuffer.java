// Stand-in for Google Play services' com.google.android.gms.common.data.DataBuffer: the items of
// an API answer, readable until release() frees them.
package com.google.android.gms.common.data;

public interface DataBuffer<T> extends Iterable<T> {
	int getCount();

	T get(int position);

	void release();

	boolean isClosed();
}
