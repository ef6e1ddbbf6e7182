// Stand-in for Google Maps' LatLng (com.google.android.gms.maps.model), with only the members
// this app calls. The real library is not served by Maven Central.
package com.google.android.gms.maps.model;

/**
 * A point on the earth in degrees.
 */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
