/*
 * Serializable holder for one filter's results, with growable lists of metro stations, vacancy
 * categories and vacancies. The add methods fill the lists, and the getters return the live lists,
 * so a change made through a returned list shows here.
 */
package com.galvidex.android.model;

import java.io.Serializable;
import java.util.ArrayList;

public class FilteredResult implements Serializable {

	private static final long serialVersionUID = 4462473238267279883L;
	public static final String EXTRA_FILTERED_RESULT = "extra_filtered_result";
	
	private ArrayList<Metro> metroList = new ArrayList<Metro>();
	private ArrayList<VacancyCategory> categoryList = new ArrayList<VacancyCategory>();
	private ArrayList<Vacancy> vacancyList = new ArrayList<Vacancy>();

	
	public ArrayList<Vacancy> getVacancyList() {
		return vacancyList;
	}

	public ArrayList<VacancyCategory> getCategoryList() {
		return categoryList;
	}

	public ArrayList<Metro> getMetroList() {
		return metroList;
	}


	public void addMetro(Metro m) {
		metroList.add(m);
	}

	public void addCategory(VacancyCategory c) {
		categoryList.add(c);
	}

	public void addVacancy(Vacancy v) {
		vacancyList.add(v);
	}

}
