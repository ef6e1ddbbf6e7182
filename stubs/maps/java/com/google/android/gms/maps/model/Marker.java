// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model), with only the members this
// app calls. The real library is not served by Maven Central.
// Stand-in only: the public constructor (GoogleMap.addMarker uses it) and getIconBitmap (what the
// map draws for this marker; tests may read it).
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * A pin on a GoogleMap, drawn with its icon's bottom centre at its position. Equal by identity.
 */
public final class Marker {
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;
	private boolean removed;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * False once the marker has left its map (remove() or the map's clear()).
	 */
	public boolean isVisible() {
		return !removed;
	}

	public void remove() {
		removed = true;
	}

	public Bitmap getIconBitmap(Resources res) {
		return icon.getBitmap(res);
	}
}
