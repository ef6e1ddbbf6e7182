/*
 * Ties one map marker to the vacancies shown at it, so several vacancies can share a marker.
 * Identity comes from the marker alone, so a wrapper built around a marker can be used to find its
 * stored counterpart in a collection.
 */
package com.galvidex.android.model;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class VacancyMarker {

    private Marker marker;
    private List<Vacancy> vacancies;

    /**
     * Both constructors start with an empty, mutable vacancy list; the no-argument one leaves the
     * marker null until setMarker is called.
     */
    public VacancyMarker(Marker m) {
        setMarker(m);
        vacancies = new ArrayList<Vacancy>();
    }

    public VacancyMarker() {
        vacancies = new ArrayList<Vacancy>();
    }

    public void addVacancy(Vacancy v) {
        vacancies.add(v);
    }

    /**
     * Removes only the first entry equal to v, and ignores a vacancy that is not in the list.
     */
    public void removeVacancy(Vacancy v) {
        vacancies.remove(v);
    }

    /**
     * Returns the live list, so edits made through it change this wrapper.
     */
    public List<Vacancy> getVacancyList() {
        return vacancies;
    }

    public Marker getMarker() {
        return marker;
    }

    /**
     * The hash depends on the marker, so a wrapper stored in a hash set or used as a map key stays
     * filed under its old hash after this call.
     */
    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Two wrappers are equal when their markers are equal (or both unset), whatever vacancies they
     * hold; the hash follows the marker.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if(o instanceof VacancyMarker) {
            VacancyMarker vm = (VacancyMarker)o;
            equals = this.marker == null ? vm.getMarker() == null : this.marker.equals(vm.getMarker());
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return marker == null ? 0 : marker.hashCode();
    }

}
