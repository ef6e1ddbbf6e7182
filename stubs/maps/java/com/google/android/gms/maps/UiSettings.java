// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps), with only the members this
// app calls. The real library is not served by Maven Central.
package com.google.android.gms.maps;

/**
 * Which of the map's own controls are on. The stand-in draws none of them; it keeps the choices.
 */
public final class UiSettings {
	private boolean zoomControlsEnabled = true;
	private boolean compassEnabled = true;
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
