// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), with only the members this
// app calls. The real library is not served by Maven Central.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory: a new target, a new zoom, or both.
 */
public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;

	/**
	 * target null keeps the current one, zoom NaN keeps the current one.
	 */
	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition apply(CameraPosition from) {
		return new CameraPosition.Builder()
				.target(target != null ? target : from.target)
				.zoom(Float.isNaN(zoom) ? from.zoom : zoom)
				.build();
	}
}
