/*
 * Metro station record parsed from a JSON string; after construction only its vacancy count can
 * change. The private constructor means parse is the only way to create one.
 */
package com.galvidex.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metro station entity
 */
public class Metro implements Serializable {

	private static final long serialVersionUID = -4999703397994715479L;

	private final long id;
	private final String name;
	private final String line;
	private final double latitude;
	private final double longitude;
	private int vacancyCount;

	private Metro(long id, String name, String line, double lat, double lon,
			int vacancyCount) {
		this.id = id;
		this.name = name;
		this.line = line;
		this.latitude = lat;
		this.longitude = lon;
		this.vacancyCount = vacancyCount;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getLine() {
		return line;
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}

	public int getVacancyCount() {
		return vacancyCount;
	}

	public void setVacancyCount(int vacancyCount) {
		this.vacancyCount = vacancyCount;
	}

	/**
	 * Every key is required: a missing id, name, line, lat, lon or vacancy_count throws
	 * JSONException, and so does a string that is not a JSON object.
	 */
	public static Metro parse(String jsonStr) throws JSONException {
		JSONObject json = new JSONObject(jsonStr);
		return new Metro(json.getLong("id"), json.getString("name"),
				json.getString("line"), json.getDouble("lat"),
				json.getDouble("lon"), json.getInt("vacancy_count"));
	}

	/**
	 * Two stations are equal when their ids match, whatever their name, coordinates or count.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Metro && getId() == ((Metro) o).getId();
	}

}
