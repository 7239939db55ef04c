// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition: where the
// map's camera looks (target, zoom, tilt, bearing); parcelable so a screen can save it.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class CameraPosition implements Parcelable {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		if (target == null) {
			throw new NullPointerException("null camera target");
		}
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
		return new CameraPosition(target, zoom, 0f, 0f);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(target.latitude);
		dest.writeDouble(target.longitude);
		dest.writeFloat(zoom);
		dest.writeFloat(tilt);
		dest.writeFloat(bearing);
	}

	public static final Creator<CameraPosition> CREATOR = new Creator<CameraPosition>() {
		@Override
		public CameraPosition createFromParcel(Parcel in) {
			LatLng target = new LatLng(in.readDouble(), in.readDouble());
			return new CameraPosition(target, in.readFloat(), in.readFloat(), in.readFloat());
		}

		@Override
		public CameraPosition[] newArray(int size) {
			return new CameraPosition[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CameraPosition)) {
			return false;
		}
		CameraPosition other = (CameraPosition) o;
		return target.equals(other.target) && zoom == other.zoom && tilt == other.tilt && bearing == other.bearing;
	}

	@Override
	public int hashCode() {
		return ((target.hashCode() * 31 + Float.floatToIntBits(zoom)) * 31 + Float.floatToIntBits(tilt)) * 31
				+ Float.floatToIntBits(bearing);
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
	}
}
