package com.galvidex.android.helpers;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galvidex.android.R;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyMarker;

import java.util.Iterator;
import java.util.List;

public class MapHelper {

	/**
	 * Distance in metres between two points on the WGS84 ellipsoid.
	 */
	public static float distanceTo(LatLng from, LatLng to) {
		float[] results = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		return results[0];
	}

	/**
	 * The pin drawable for the vacancy's pin colour 0..5; any other colour gets pin_0.
	 */
	public static int leadingColorForVacancy(Vacancy v) {
		switch (v.getPinColor()) {
		case 1:
			return R.drawable.pin_1;
		case 2:
			return R.drawable.pin_2;
		case 3:
			return R.drawable.pin_3;
		case 4:
			return R.drawable.pin_4;
		case 5:
			return R.drawable.pin_5;
		default:
			return R.drawable.pin_0;
		}
	}

	/**
	 * The wrapper holding the given marker, or null when none does.
	 */
	public static VacancyMarker findVacancyMarker(List<VacancyMarker> markers, Marker marker) {
		for (VacancyMarker vm : markers) {
			if (vm.getMarker().equals(marker))
				return vm;
		}
		return null;
	}

	/**
	 * Adds the vacancies to the map, one marker per position: a vacancy at the position of an
	 * existing marker joins that marker's list, otherwise a new marker is added, coloured by the
	 * vacancy's pin. Markers already on the map stay. Wrappers whose marker has left the map (by
	 * map.clear() or remove()) are dropped first, so a call after clear() draws the given vacancies
	 * afresh. Does nothing without a map.
	 */
	public static void addMarkersToMap(GoogleMap map, List<Vacancy> vacancies, List<VacancyMarker> markers) {
		if (map == null)
			return;

		Iterator<VacancyMarker> it = markers.iterator();
		while (it.hasNext()) {
			if (!it.next().getMarker().isVisible())
				it.remove();
		}

		for (Vacancy v : vacancies) {
			VacancyMarker vm = null;
			for (VacancyMarker m : markers) {
				Vacancy first = m.getVacancyList().get(0);
				if (first.getLatitude() == v.getLatitude() && first.getLongitude() == v.getLongitude()) {
					vm = m;
					break;
				}
			}
			if (vm == null) {
				Marker marker = map.addMarker(new MarkerOptions()
						.position(new LatLng(v.getLatitude(), v.getLongitude()))
						.icon(BitmapDescriptorFactory.fromResource(leadingColorForVacancy(v))));
				vm = new VacancyMarker(marker);
				markers.add(vm);
			}
			if (!vm.getVacancyList().contains(v))
				vm.addVacancy(v);
		}
	}
}
