/*
 * Serializable vacancy record, built with its id, the only final field, and then filled in through
 * setters. equals and hashCode use that id alone, so lists and sets treat two objects with the
 * same id as one entry; MapHelper's contains check relies on this. getDistance measures in metres
 * from the user's newest location fix and falls back to the last load position kept by
 * VacancyManagerEx.
 */
package com.galvidex.android.model;

import android.location.Location;

import com.evvalin.utils.Locator;
import com.galvidex.android.helpers.MapHelper;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * One vacancy as the server sends it. Two vacancies are equal when their ids are.
 */
public class Vacancy implements Serializable {
	private static final long serialVersionUID = -2719573560393162731L;

	private final long vacancyId;
	private String address;
	private String addressTitle;
	private double latitude;
	private double longitude;
	private int salaryBegin;
	private int salaryEnd;
	/**
	 * Boxed, so it stays null until set, unlike the int fields, which start at 0.
	 */
	private Integer scheduleType;
	private String responsibility;
	private String bonus;
	private String title;
	private String workdays;
	private String worktimeFrom;
	private String worktimeTo;
	private String phone;
	private boolean isFavorite;
	private boolean isResponded;
	/**
	 * MapHelper picks the pin drawable from this value: 1 to 5 each have their own pin, and any
	 * other value gets pin_0.
	 */
	private int pinColor;
	private Employer employer;

	public Vacancy(long id) {
		this.vacancyId = id;
	}

	public long getVacancyId() {
		return vacancyId;
	}

	/**
	 * Metres from the user's location, or from the position of the last load while there is no
	 * location fix.
	 */
	public float getDistance() {
		// Computed afresh on each call, so the same vacancy can report a new distance once a
		// location fix arrives or the last load position changes.
		return MapHelper.distanceTo(distanceOrigin(), new LatLng(latitude, longitude));
	}

	/**
	 * Where distances are measured from: the user's location, or the position of the last load
	 * while there is no location fix.
	 */
	static LatLng distanceOrigin() {
		// A fix from any enabled provider takes precedence over the stored load position.
		Location location = Locator.getInstance().getCurrentLocation();
		if (location != null)
			return new LatLng(location.getLatitude(), location.getLongitude());
		return VacancyManagerEx.getInstance().getLastPosition();
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddressTitle() {
		return addressTitle;
	}

	public void setAddressTitle(String addressTitle) {
		this.addressTitle = addressTitle;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getSalaryBegin() {
		return salaryBegin;
	}

	public void setSalaryBegin(int salaryBegin) {
		this.salaryBegin = salaryBegin;
	}

	public int getSalaryEnd() {
		return salaryEnd;
	}

	public void setSalaryEnd(int salaryEnd) {
		this.salaryEnd = salaryEnd;
	}

	public Integer getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(Integer scheduleType) {
		this.scheduleType = scheduleType;
	}

	public String getResponsibility() {
		return responsibility;
	}

	public void setResponsibility(String responsibility) {
		this.responsibility = responsibility;
	}

	public String getBonus() {
		return bonus;
	}

	public void setBonus(String bonus) {
		this.bonus = bonus;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWorkdays() {
		return workdays;
	}

	public void setWorkdays(String workdays) {
		this.workdays = workdays;
	}

	public String getWorktimeFrom() {
		return worktimeFrom;
	}

	public void setWorktimeFrom(String worktimeFrom) {
		this.worktimeFrom = worktimeFrom;
	}

	public String getWorktimeTo() {
		return worktimeTo;
	}

	public void setWorktimeTo(String worktimeTo) {
		this.worktimeTo = worktimeTo;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public boolean getIsResponded() {
		return isResponded;
	}

	public void setIsResponded(boolean isResponded) {
		this.isResponded = isResponded;
	}

	public int getPinColor() {
		return pinColor;
	}

	public void setPinColor(int pinColor) {
		this.pinColor = pinColor;
	}

	public Employer getEmployer() {
		return employer;
	}

	public void setEmployer(Employer employer) {
		this.employer = employer;
	}

	@Override
	public boolean equals(Object o) {
		// Only ids are compared, so two objects with the same id but different fields are equal.
		return o instanceof Vacancy && ((Vacancy) o).getVacancyId() == vacancyId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its halves, as Long.hashCode does, so equal
		// ids give equal hashes; id 0x100000001 gives 1 ^ 1 = 0.
		return (int) (vacancyId ^ (vacancyId >>> 32));
	}
}
