/*
 * Holds vacancy search criteria and turns them into request parameters. Salary bounds exist twice:
 * static global limits shared by every instance, and per-instance current values that start from
 * them. Setters for address, title, salary and schedule notify registered listeners unless reset
 * mode is on. Category, metro, presearch count and results change without notice. copyWithMetro
 * and copyWithCategory build a fresh filter from an old one's criteria.
 */
package com.galvidex.android.model;

import com.loopj.android.http.RequestParams;
import com.galvidex.android.views.DropdownShedule.SheduleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Vacancy search criteria; notifies listeners when they change
 */
public class VacancyFilter implements Serializable {
	private static final long serialVersionUID = 8002840356188010302L;
	public static final int PRESEARCH_NONE = -1;
	public static final String EXTRA_FILTER = "extra_filter";
	/**
	 * Static, so setSalaryBegin and setSalaryEnd on any instance change the defaults used by new
	 * filters and by reset.
	 */
	private static int globalSalaryBegin = 0;
	private static int globalSalaryEnd = 100000;
	/**
	 * Initialised from the static values at construction, so a new filter picks up the latest
	 * global range.
	 */
	private int currentSalaryBegin = globalSalaryBegin;
	private int currentSalaryEnd = globalSalaryEnd;
	private SheduleType currentSheduleType = SheduleType.ANY;
	private String address = "";
	private String vacancyTitle = "";
	private long categoryId;
	private long metroId;
	private boolean isDefault;
	private int presearchCount = PRESEARCH_NONE;
	private boolean resetMode;
	private boolean isLoadNew;

	private FilteredResult results = new FilteredResult();

	/**
	 * Default filter with salary 0 to 0 and a null schedule. prepareRequest then sends neither
	 * salary nor worktype, because it needs a positive end and a non-null schedule.
	 */
	public static VacancyFilter getDeafault() {
		VacancyFilter f = new VacancyFilter();
		f.currentSalaryBegin = 0;
		f.currentSalaryEnd = 0;
		f.currentSheduleType = null;
		f.isDefault = true;
		return f;
	}

	/**
	 * Listeners are called in the order added; addOnFilterChangeListener keeps duplicates out.
	 */
	List<OnFilterChangedListener> listeners = new ArrayList<VacancyFilter.OnFilterChangedListener>();

	public void setResetMode(boolean resetMode) {
		this.resetMode = resetMode;
	}

	public static int getSalaryBegin() {
		return globalSalaryBegin;
	}

	public void setSalaryBegin(int salaryBegin) {
		// Moves both the shared global bound and this filter's current bound, and notifies no
		// listener.
		globalSalaryBegin = salaryBegin;
		currentSalaryBegin = salaryBegin;
	}

	public static int getSalaryEnd() {
		return globalSalaryEnd;
	}

	public void setSalaryEnd(int salaryEnd) {
		globalSalaryEnd = salaryEnd;
		currentSalaryEnd = salaryEnd;
	}

	public int getCurrentSalaryBegin() {
		return currentSalaryBegin;
	}

	public void setCurrentSalaryBegin(int currentSalaryBegin) {
		this.currentSalaryBegin = currentSalaryBegin;
		// Reset mode lets a caller change several fields without a burst of onChanged calls. It
		// stays on until setResetMode(false).
		if (!resetMode) {
			for (OnFilterChangedListener l : listeners) {
				l.onChanged();
			}
		}
	}

	public int getCurrentSalaryEnd() {
		return currentSalaryEnd;
	}

	public void setCurrentSalaryEnd(int currentSalaryEnd) {
		this.currentSalaryEnd = currentSalaryEnd;
		if (!resetMode) {
			for (OnFilterChangedListener l : listeners) {
				l.onChanged();
			}
		}
	}

	public SheduleType getCurrentSheduleType() {
		return currentSheduleType;
	}

	public void setCurrentSheduleType(SheduleType currentSheduleType) {
		this.currentSheduleType = currentSheduleType;
		if (!resetMode) {
			for (OnFilterChangedListener l : listeners) {
				l.onChanged();
			}
		}
	}

	public String getVacancyTitle() {
		return vacancyTitle;
	}

	public void setVacancyTitle(String vacancyTitle) {
		this.vacancyTitle = vacancyTitle;
		if (!resetMode) {
			for (OnFilterChangedListener l : listeners) {
				l.onChanged();
			}
		}
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
		if (!resetMode) {
			for (OnFilterChangedListener l : listeners) {
				l.onChanged();
			}
		}
	}

	/**
	 * Restores the defaults without notifying listeners; category, metro, results and the flags
	 * are left as they are.
	 */
	public void reset() {
		address = "";
		vacancyTitle = "";
		currentSalaryBegin = globalSalaryBegin;
		currentSalaryEnd = globalSalaryEnd;
		currentSheduleType = SheduleType.ANY;
		presearchCount = PRESEARCH_NONE;
	}

	/**
	 * Add new listener to notify if address, vacancy title, salary, schedule
	 * type changes
	 */
	public void addOnFilterChangeListener(OnFilterChangedListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeOnFilterChangeListener(OnFilterChangedListener l) {
		listeners.remove(l);
	}

	/**
	 * Get number of vacancies available with current filter without actually
	 * loading them
	 * 
	 * @return {@link #PRESEARCH_NONE} if no count has been set
	 */
	public int getPresearchCount() {
		return presearchCount;
	}

	public void setPresearchCount(int presearchCount) {
		this.presearchCount = presearchCount;
	}

	public void prepareRequest(RequestParams params) {
		// With no address, the request is placed by the last map position and zoom, with the zoom
		// cut to an int; for example 14.7 is sent as 14. With an address, position and zoom are
		// left out.
		if (getAddress().length() == 0) {
			params.put("lat",
					Double.toString(VacancyManagerEx.getInstance()
							.getLastPosition().latitude));
			params.put("lon",
					Double.toString(VacancyManagerEx.getInstance()
							.getLastPosition().longitude));
			params.put("zoom",
					Integer.toString((int) VacancyManagerEx.getInstance()
							.getZoom()));
		} else {
			params.put("address", getAddress());
		}
		// Salary is sent only when begin is not negative and end is positive. For example, 0 to 0
		// sends nothing, and 0 to 50000 sends both bounds.
		if (getCurrentSalaryBegin() >= 0 && getCurrentSalaryEnd() > 0) {
			params.put("min_salary",
					Integer.toString(getCurrentSalaryBegin()));
			params.put("max_salary",
					Integer.toString(getCurrentSalaryEnd()));
		}
		if (getCurrentSheduleType() != null) {
			params.put("worktype",
					Integer.toString(getCurrentSheduleType().value));
		}
		if (getVacancyTitle().length() > 0) {
			params.put("position", getVacancyTitle());
		}
		// An id of 0 or below, the field default, means no metro or category limit.
		if (metroId > 0)
		  params.put("mid", Long.toString(metroId));
		if (categoryId > 0)
		  params.put("cid", Long.toString(categoryId));
	}

	/**
	 * The new filter starts with no listeners and reset mode off, so its setters notify nobody.
	 * Category id, results and the flags are not carried over.
	 */
	public static VacancyFilter copyWithMetro(VacancyFilter old, long mid) {
		VacancyFilter filter = new VacancyFilter();
		filter.setAddress(old.address);
		filter.setCurrentSheduleType(old.currentSheduleType);
		filter.setPresearchCount(old.presearchCount);
		filter.setCurrentSalaryBegin(old.currentSalaryBegin);
		filter.setCurrentSalaryEnd(old.currentSalaryEnd);
		filter.setVacancyTitle(old.vacancyTitle);
		filter.setMetroId(mid);
		return filter;
	}
	
	/**
	 * Same as copyWithMetro, except that it sets the category id and the metro id stays 0.
	 */
	public static VacancyFilter copyWithCategory(VacancyFilter old, long cid) {
		VacancyFilter filter = new VacancyFilter();
		filter.setAddress(old.address);
		filter.setCurrentSheduleType(old.currentSheduleType);
		filter.setPresearchCount(old.presearchCount);
		filter.setCurrentSalaryBegin(old.currentSalaryBegin);
		filter.setCurrentSalaryEnd(old.currentSalaryEnd);
		filter.setVacancyTitle(old.vacancyTitle);
		filter.setCategoryId(cid);
		return filter;
	}
	

	public interface OnFilterChangedListener {
		public void onChanged();
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public long getMetroId() {
		return metroId;
	}

	public void setMetroId(long metroId) {
		this.metroId = metroId;
	}

	public FilteredResult getResults() {
		return results;
	}

	public void setResults(FilteredResult results) {
		this.results = results;
	}

	public boolean isLoadNew() {
		return isLoadNew;
	}

	public void setLoadNew(boolean isLoadNew) {
		this.isLoadNew = isLoadNew;
	}

}
