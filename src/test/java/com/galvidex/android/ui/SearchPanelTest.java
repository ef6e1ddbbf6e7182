/*
 * Robolectric tests of MainActivity's search panel against the harness server. Each test builds a
 * fresh activity and waits until the map shows all 27 markers and loading has stopped, then keeps
 * the shared search filter and the search button. The button's label serves as the live match
 * count: awaitLabel waits for the formatted count, or for the nothing-found string when the count
 * is zero. dragThumb moves a salary thumb by touch events placed at fractions of the bar's width.
 */
package com.galvidex.android.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvidex.android.Harness;
import com.galvidex.android.R;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyFilter;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.views.DropdownShedule.SheduleType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.slidingmenu.lib.SlidingMenu;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search panel, the address label, and the panel's rules on salary, reset and repeated search. */
@RunWith(RobolectricTestRunner.class)
public class SearchPanelTest {
	/**
	 * Set again by start before each test, so no test sees another's activity, map or filter.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity a;
	private GoogleMap map;
	private VacancyFilter f;
	private Button search;

	@BeforeClass
	public static void server() throws Exception {
		Harness.startServer();
	}

	@Before
	public void start() throws Exception {
		Harness.freshState();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
		map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// 27 markers is the unfiltered set, which the reset test expects back. Waiting for loading
		// to end as well means later label counts start from idle.
		Harness.waitFor(() -> map.getMarkers().size() == 27 && !VacancyManagerEx.getInstance().isVacancyLoading());
		f = VacancyManagerEx.getInstance().getSearchFilter();
		search = (Button) a.findViewById(R.id.search_button);
	}

	private void awaitLabel(int count) throws InterruptedException {
		// A count of zero uses search_nothing instead of the format, so no "0" label is ever
		// awaited.
		String label = count == 0 ? a.getString(R.string.search_nothing) : a.getString(R.string.find_button_label_format, count);
		Harness.waitFor(() -> search.getText().toString().equals(label));
	}

	private void dragThumb(float from, float to) {
		// Child 1 of the salary box is the range bar. from and to are fractions of its width, so
		// on the 0 to 100000 range a drag from 0 to 0.5 lands at 50000.
		View bar = ((ViewGroup) a.findViewById(R.id.range_salary_box)).getChildAt(1);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * bar.getWidth(), 5, 0));
		// The up event shares the down time t and is stamped 50 ms later, so the two form one
		// gesture.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to * bar.getWidth(), 5, 0));
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String shedule() {
		return ((TextView) a.findViewById(R.id.shedule).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void panelCountsEachChangeSearchesAndResets() throws Exception {
		a.findViewById(R.id.search).performClick();
		assertTrue(((SlidingMenu) a.findViewById(R.id.slide)).isBehindShowing());
		((EditText) a.findViewById(R.id.vacancy)).setText("курьер");
		awaitLabel(4);
		((EditText) a.findViewById(R.id.address)).setText("мясницкая");
		awaitLabel(1);
		a.findViewById(R.id.addressClear).performClick();
		assertEquals("", text(R.id.address) + f.getAddress());
		awaitLabel(4);
		dragThumb(0, 0.5f);
		awaitLabel(3);
		assertEquals(50000, f.getCurrentSalaryBegin());
		assertEquals("50000 руб.", text(R.id.salary_min));

		a.findViewById(R.id.shedule).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView popup = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		popup.performItemClick(popup.getChildAt(1), 1, 1);
		awaitLabel(0);
		assertEquals(SheduleType.REPLACEMENT, f.getCurrentSheduleType());
		assertEquals("Сменный график", shedule());
		// With zero matches, search opens no results activity.
		search.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());

		a.findViewById(R.id.vacancyClear).performClick();
		awaitLabel(6);
		search.performClick();
		// Once the vacancy text is cleared (6 matches), search opens the result lists and makes
		// the panel's filter the current one. After pause and resume, the map shows those 6.
		assertEquals(VacancyListsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertSame(f, VacancyManagerEx.getInstance().getCurrentFilter());
		Harness.waitFor(() -> f.getResults().getVacancyList().size() == 6);
		controller.pause().resume();
		assertEquals(6, map.getMarkers().size());

		a.findViewById(R.id.search).performClick();
		// Reset is expected to end searching, bring back all 27 markers and restore the salary
		// labels, the schedule and the button text, as well as the filter values.
		a.findViewById(R.id.reset_button).performClick();
		assertFalse(VacancyManagerEx.getInstance().isSearching());
		assertEquals(27, map.getMarkers().size());
		assertEquals("0 руб.100000 руб.Любой график" + a.getString(R.string.search),
				text(R.id.salary_min) + text(R.id.salary_max) + shedule() + search.getText());
		assertEquals(0, f.getCurrentSalaryBegin());
		assertEquals(SheduleType.ANY, f.getCurrentSheduleType());
	}

	@Test
	public void searchButtonOpensMenuAndLabelsTheAddressOfTheNewestFix() throws Exception {
		SlidingMenu menu = (SlidingMenu) a.findViewById(R.id.slide);
		a.findViewById(R.id.search).performClick();
		assertTrue(menu.isBehindShowing());
		// Back closes the open menu.
		a.onBackPressed();
		assertFalse(menu.isBehindShowing());

		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		Location old = new Location(LocationManager.NETWORK_PROVIDER), fix = new Location(LocationManager.GPS_PROVIDER);
		old.setLatitude(55.644);
		old.setLongitude(37.52);
		fix.setLatitude(55.7665);
		fix.setLongitude(37.6151);
		// Two enabled providers, with the GPS fix one second newer. The label must show the
		// address of that newer fix.
		fix.setTime(old.getTime() + 1000);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		a.findViewById(R.id.search).performClick();
		assertTrue(menu.isBehindShowing());
		Harness.waitFor(() -> text(R.id.addressLabel).length() > 0);
		assertEquals("ул. Петровка, 20", text(R.id.addressLabel));
	}

	@Test
	public void thumbsWriteTheFilterAfterResetAndANewSearchDropsTheOldResults() throws Exception {
		a.findViewById(R.id.search).performClick();
		// Dragging the max thumb to the middle writes 50000 at once and gives 30 matches.
		// Repeating the drag after a reset checks that the thumbs still write the filter.
		dragThumb(1, 0.5f);
		assertEquals(50000, f.getCurrentSalaryEnd());
		awaitLabel(30);
		a.findViewById(R.id.reset_button).performClick();
		assertEquals(100000, f.getCurrentSalaryEnd());
		a.findViewById(R.id.search).performClick();
		dragThumb(1, 0.5f);
		assertEquals(50000, f.getCurrentSalaryEnd());
		awaitLabel(30);

		((EditText) a.findViewById(R.id.vacancy)).setText("курьер");
		awaitLabel(4);
		// The first search loads 4 results. The second, for "повар", must replace them: one
		// result, vacancy 12.
		search.performClick();
		Harness.waitFor(() -> f.getResults().getVacancyList().size() == 4);
		((EditText) a.findViewById(R.id.vacancy)).setText("повар");
		awaitLabel(1);
		search.performClick();
		Harness.waitFor(() -> !VacancyManagerEx.getInstance().isVacancyLoading() && !f.getResults().getVacancyList().isEmpty());
		assertEquals(new Vacancy(12), VacancyManagerEx.getInstance().getFilteredResults().getVacancyList().get(0));
		assertEquals(1, f.getResults().getVacancyList().size());
	}
}
