// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory:
// makes the marker image from a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		if (image == null) {
			throw new NullPointerException("null bitmap");
		}
		return new BitmapDescriptor(image);
	}
}
