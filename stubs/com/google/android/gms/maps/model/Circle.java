// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle: a circle the map
// holds (centre, radius in metres) until it is removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
	private final Collection<Circle> owner;
	private LatLng center;
	private double radius;

	/** Made by GoogleMap.addCircle; the circle stays in owner (the map's circles) until removed. */
	public Circle(CircleOptions options, Collection<Circle> owner) {
		this.owner = owner;
		this.center = options.getCenter();
		this.radius = options.getRadius();
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public void remove() {
		owner.remove(this);
	}
}
