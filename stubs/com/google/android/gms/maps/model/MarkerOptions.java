// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions: what a
// marker added to the map looks like and where it stands.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;
	private String snippet;
	private float anchorU = 0.5f;
	private float anchorV = 1.0f;

	public MarkerOptions position(LatLng latlng) {
		if (latlng == null) {
			throw new IllegalArgumentException("latlng cannot be null - a position is required.");
		}
		position = latlng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
		icon = iconDescriptor;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}
}
