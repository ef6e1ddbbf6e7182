// Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps.model), with only the
// members this app calls. The real library is not served by Maven Central.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks (target) and how close (zoom: the world is 256 * 2^zoom dp wide).
 */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	private CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static final class Builder {
		private LatLng target;
		private float zoom;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom);
		}
	}
}
