// Stand-in for Google Play services' com.google.android.gms.common.data.DataBufferUtils: copies a
// buffer's items into a list that outlives the buffer, then releases the buffer.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {
	private DataBufferUtils() {
	}

	public static <T> ArrayList<T> freezeAndClose(DataBuffer<T> buffer) {
		ArrayList<T> list = new ArrayList<T>(buffer.getCount());
		try {
			for (T item : buffer) {
				list.add(item);
			}
		} finally {
			buffer.release();
		}
		return list;
	}
}
