/*
 * Static helpers that turn server JSON objects into vacancy and citizenship entities and sort
 * vacancies by distance. Every field is read with the throwing getters, so a missing or wrongly
 * typed key aborts the whole parse with JSONException.
 */
package com.galvidex.android.model;

import com.google.android.gms.maps.model.LatLng;
import com.galvidex.android.helpers.MapHelper;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GalvidexParser {
	
	public static Vacancy parseVacancyFromJson(JSONObject json) throws JSONException {
		Vacancy v = new Vacancy(json.getLong("id"));
		v.setAddress(json.getString("address"));
		v.setAddressTitle(json.getString("address_title"));
		v.setLatitude(json.getDouble("lat"));
		v.setLongitude(json.getDouble("lon"));
		v.setSalaryBegin(json.getInt("salary_begin"));
		v.setSalaryEnd(json.getInt("salary_end"));
		v.setScheduleType(json.getInt("schedule_type"));
		v.setResponsibility(json.getString("responsibility"));
		v.setBonus(json.getString("bonus"));
		v.setTitle(json.getString("title"));
		v.setWorkdays(json.getString("workdays"));
		v.setWorktimeFrom(json.getString("timefrom"));
		v.setWorktimeTo(json.getString("timeto"));
		v.setPhone(json.getString("phone"));
		
		v.setIsFavorite(json.getBoolean("is_favorite"));
		v.setIsResponded(json.getBoolean("is_responded"));
		// Pin colours above 5 fall back to 0; for example 7 becomes 0, while 3 is kept. Negative
		// values pass unchanged.
		v.setPinColor(json.getInt("pin_color"));
		if (v.getPinColor() > 5)
			v.setPinColor(0);
		
		// The employer is built from flat employer_ fields of the same object, not from a nested
		// object.
		Employer e = new Employer(json.getLong("employer_id"));
		e.setTitle(json.getString("employer_title"));
		e.setImage(json.getString("employer_image_medium"));
		e.setImageSmall(json.getString("employer_image_small"));
		v.setEmployer(e);

		return v;
	}
	
	/**
	 * Sorts in place, nearest first, by selection: each later element is compared with the current
	 * minimum, which costs O(n²) distance calls. Distances are measured from the same origin as
	 * Vacancy.getDistance.
	 */
	public static void sortVacancyList(List<Vacancy> list) {
		LatLng origin = Vacancy.distanceOrigin();
		for (int i = 0; i < list.size(); ++i) {
			// d1 holds the distance of whatever element sits at i now. After a swap it takes the
			// nearer value, so later j are compared against the new minimum.
			float d1 = MapHelper.distanceTo(origin, new LatLng(
					list.get(i).getLatitude(), list.get(i).getLongitude()));
			for (int j = i + 1; j < list.size(); ++j) {
				final float d2 = MapHelper
						.distanceTo(origin, new LatLng(list.get(j)
								.getLatitude(), list.get(j).getLongitude()));
				if (d2 < d1) {
					Collections.swap(list, i, j);
					d1 = d2;
				}
			}
		}
	}

	public static Citizenship parseCitizenship(JSONObject json) throws JSONException {
		return new Citizenship(json.getLong("id"), json.getString("name"));
	}
}
