// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker the map
// holds (position, icon, title, snippet, anchor, tag, info-window state) until it is removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
	private final String id;
	private final Collection<Marker> owner;
	private LatLng position;
	private final BitmapDescriptor icon;
	private final String title;
	private final String snippet;
	private float anchorU;
	private float anchorV;
	private Object tag;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker; the marker stays in owner (the map's markers) until removed. */
	public Marker(String id, MarkerOptions options, Collection<Marker> owner) {
		this.id = id;
		this.owner = owner;
		this.position = options.getPosition();
		this.icon = options.getIcon();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.anchorU = options.getAnchorU();
		this.anchorV = options.getAnchorV();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latlng) {
		if (latlng == null) {
			throw new IllegalArgumentException("latlng cannot be null - a position is required.");
		}
		position = latlng;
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

	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		infoWindowShown = false;
		owner.remove(this);
	}

	@Override
	public String toString() {
		return "Marker{id=" + id + ", position=" + position + ", title=" + title + "}";
	}
}
