package com.evvalin.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.galvidex.android.App;

/**
 * The user's location: the newest fix the system's enabled providers hold.
 */
public class Locator {
	private static Locator instance;

	public static Locator getInstance() {
		if (instance == null)
			instance = new Locator();
		return instance;
	}

	/**
	 * @return null while no provider has a fix
	 */
	public Location getCurrentLocation() {
		LocationManager lm = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		return best;
	}
}
