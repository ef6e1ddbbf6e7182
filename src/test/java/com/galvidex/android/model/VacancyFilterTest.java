/*
 * Checks the request parameters each VacancyFilter writes through prepareRequest, from the
 * manager's current and search filters and from their metro and category copies. It also checks
 * that listeners hear a change once however often they were added, that nothing is heard in reset
 * mode or from a copy, and what reset() keeps and clears.
 */
package com.galvidex.android.model;

import android.content.Context;
import android.net.ConnectivityManager;

import com.galvidex.android.Harness;
import com.galvidex.android.views.DropdownShedule.SheduleType;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** VacancyFilter: what each filter and its copies send, reset mode, reset() and listeners. */
@RunWith(RobolectricTestRunner.class)
public class VacancyFilterTest {
	/**
	 * Subclassing RequestParams gives access to its protected urlParams map, and the TreeMap sorts
	 * the keys so the printed string compares reliably.
	 */
	private static class Params extends RequestParams {
		static String of(VacancyFilter f) {
			Params p = new Params();
			f.prepareRequest(p);
			return new TreeMap<String, String>(p.urlParams).toString();
		}
	}

	@Before
	public void fresh() throws Exception {
		Harness.freshState();
	}

	@Test
	public void requestCarriesPositionOrAddressAndOnlyTheSetCriteria() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network is set, so the assertion that follows depends only on what the current
		// filter recorded from the call.
		shadowOf(cm).setActiveNetworkInfo(null);
		VacancyManagerEx m = VacancyManagerEx.getInstance();
		m.loadVacancies(new LatLng(55.5, 37.25), 14.7f);
		// The float zoom 14.7 is sent as 14.
		assertEquals("{lat=55.5, lon=37.25, zoom=14}", Params.of(m.getCurrentFilter()));

		VacancyFilter f = m.getSearchFilter();
		// Fresh search-filter defaults: salary 0 to 100000 and worktype 0, with the same position
		// and zoom as the current filter.
		assertEquals("{lat=55.5, lon=37.25, max_salary=100000, min_salary=0, worktype=0, zoom=14}", Params.of(f));
		f.setAddress("Тверская");
		f.setVacancyTitle("курьер");
		f.setCurrentSalaryBegin(10000);
		f.setCurrentSalaryEnd(50000);
		f.setCurrentSheduleType(SheduleType.FLEX);
		// Once an address is set, lat, lon and zoom are no longer sent; FLEX is sent as worktype=1
		// and the metro copy adds mid=9.
		assertEquals("{address=Тверская, max_salary=50000, mid=9, min_salary=10000, position=курьер, worktype=1}",
				Params.of(VacancyFilter.copyWithMetro(f, 9)));
		// Making a category copy of the metro copy sends cid=4 and drops mid.
		assertEquals("{address=Тверская, cid=4, max_salary=50000, min_salary=10000, position=курьер, worktype=1}",
				Params.of(VacancyFilter.copyWithCategory(VacancyFilter.copyWithMetro(f, 9), 4)));
	}

	@Test
	public void listenersHearEachChangeOnceOutsideResetMode() {
		VacancyFilter f = new VacancyFilter();
		// A one-element array lets the lambda count calls.
		final int[] calls = new int[1];
		VacancyFilter.OnFilterChangedListener l = () -> calls[0]++;
		f.addOnFilterChangeListener(l);
		// The same listener is added twice but is expected to be called once per change.
		f.addOnFilterChangeListener(l);
		f.setVacancyTitle("повар");
		assertEquals(1, calls[0]);
		// In reset mode the following setters notify nobody.
		f.setResetMode(true);
		f.setAddress("Арбат");
		f.setCurrentSalaryBegin(5000);
		f.setCurrentSalaryEnd(9000);
		f.setCurrentSheduleType(SheduleType.FLEX);
		f.setResetMode(false);
		// Changing a copy does not reach the listeners of the original.
		VacancyFilter.copyWithMetro(f, 3).setAddress("Покровка");
		f.setMetroId(3);
		f.setPresearchCount(7);
		// setMetroId, setPresearchCount and reset() are expected to leave the count at 1.
		f.reset();
		assertEquals(1, calls[0]);
		// After reset() the filter still sends mid=3, with the position, zoom and default criteria
		// shown.
		assertEquals("{lat=55.75166702270508, lon=37.61777877807617, max_salary=100000, mid=3, min_salary=0, worktype=0, zoom=12}", Params.of(f));
		assertEquals(VacancyFilter.PRESEARCH_NONE, f.getPresearchCount());
		f.setAddress("Арбат");
		assertEquals(2, calls[0]);
		f.removeOnFilterChangeListener(l);
		// With the listener removed, changes are no longer heard.
		f.setAddress("");
		assertEquals(2, calls[0]);
	}
}
