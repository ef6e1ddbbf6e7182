/*
 * Checks VacancyManagerEx's two filters: the default one and the search one, which search mode
 * swaps in, and reset(), which restores and empties only the search filter. It also checks loads:
 * each registered listener reports how many new vacancies arrived, and a load with its own filter
 * and callback reports only to that callback.
 */
package com.galvidex.android.model;

import com.galvidex.android.Harness;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** VacancyManagerEx: the default and search filters, reset, and what loads add and report. */
@RunWith(RobolectricTestRunner.class)
public class VacancyManagerExTest {
	@BeforeClass
	public static void server() throws Exception {
		Harness.startServer();
	}

	@Before
	public void fresh() throws Exception {
		Harness.freshState();
	}

	@Test
	public void searchModeSwitchesFiltersAndResetRestoresTheSearchFilter() {
		VacancyManagerEx m = VacancyManagerEx.getInstance();
		VacancyFilter def = m.getCurrentFilter(), search = m.getSearchFilter();
		// One vacancy in the default results, used at the end to show that reset() leaves them
		// alone.
		def.getResults().addVacancy(new Vacancy(1));
		search.setVacancyTitle("повар");
		// Outside search mode, reset() still clears the search filter's title.
		m.reset();
		assertEquals("", search.getVacancyTitle());
		m.setSearching(true);
		// In search mode, the filtered results are the search filter's own results.
		assertSame(search.getResults(), m.getFilteredResults());
		search.setCurrentSalaryEnd(5000);
		search.getResults().addVacancy(new Vacancy(2));
		m.reset();
		// reset() puts the salary end back to 100000 and empties the search results.
		assertEquals(100000, search.getCurrentSalaryEnd());
		assertEquals(0, search.getResults().getVacancyList().size());
		m.setSearching(false);
		assertSame(def, m.getCurrentFilter());
		// The default filter and its one vacancy come back unchanged when search mode ends.
		assertEquals(1, def.getResults().getVacancyList().size());
	}

	@Test
	public void loadsAddOnlyNewVacanciesAndTellTheirListeners() throws Exception {
		Harness.authorize();
		VacancyManagerEx m = VacancyManagerEx.getInstance();
		final List<Integer> heard = new ArrayList<Integer>();
		VacancyManagerEx.OnVacancyLoadedListener l = v -> heard.add(v.size());
		m.addOnVacancyLoadedListener(l);
		// The listener is registered twice, yet the counts below show no doubled entries.
		m.addOnVacancyLoadedListener(l);
		m.loadVacancies(VacancyManagerEx.DEFAULT_CITY, VacancyManagerEx.DEFAULT_CITY_ZOOM);
		Harness.waitFor(() -> heard.size() == 3);
		m.loadVacancies(VacancyManagerEx.DEFAULT_CITY, VacancyManagerEx.DEFAULT_CITY_ZOOM);
		Harness.waitFor(() -> heard.size() == 4);
		// The first load reports 0, 0 and 30, and the second reports 0 because every vacancy is
		// already known; the results stay at 30.
		assertEquals(Arrays.asList(0, 0, 30, 0), heard);
		assertEquals(30, m.getFilteredResults().getVacancyList().size());

		final List<Vacancy> own = new ArrayList<Vacancy>();
		// A category load with its own callback hands 3 vacancies to that callback, reports
		// nothing to the manager's listeners, and adds nothing to the 30 already held.
		m.loadVacancies(VacancyFilter.copyWithCategory(m.getCurrentFilter(), 6), VacancyManagerEx.DEFAULT_CITY, 12f, v -> own.addAll(v));
		Harness.waitFor(() -> !own.isEmpty());
		assertEquals(3, own.size());
		assertEquals(4, heard.size());
		assertEquals(30, m.getAllVacancies().size());
	}
}
