/*
 * Drives the list screens in Robolectric against the server started by Harness: the tabs of
 * VacancyListsActivity (near, metro, categories), the FilteredMapActivity a metro or category row
 * opens with its panel and FilteredListActivity, and the new-vacancies map. openLists starts
 * MainActivity, waits for the 30 vacancies and metro data, then opens the lists from the control
 * button. page, find and tapRow switch tabs, locate rows by name and tap them, opened reads the
 * chosen vacancy back from the started intent, and tapMarker turns a LatLng into a screen point so
 * it can tap a pin.
 */
package com.galvidex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvidex.android.Harness;
import com.galvidex.android.R;
import com.galvidex.android.model.Metro;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyCategory;
import com.galvidex.android.model.VacancyManagerEx;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lists, metro and category maps with their list, and new vacancies. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	private VacancyManagerEx m;

	@BeforeClass
	public static void server() throws Exception {
		Harness.startServer();
	}

	@Before
	public void fresh() throws Exception {
		Harness.freshState();
		m = VacancyManagerEx.getInstance();
	}

	private VacancyListsActivity openLists() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for all 30 vacancies before opening the lists, so every tab is built from the full
		// set.
		Harness.waitFor(() -> VacancyManagerEx.getInstance().getFilteredResults().getVacancyList().size() == 30);
		main.findViewById(R.id.control).performClick();
		VacancyListsActivity la = Robolectric.buildActivity(VacancyListsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The metro list fills in after the vacancies, so the helper waits for it before
		// returning.
		Harness.waitFor(() -> !VacancyManagerEx.getInstance().getFilteredResults().getMetroList().isEmpty());
		return la;
	}

	/**
	 * Clicks tab number tab in the titles strip, idles a second for the pager to settle, then
	 * finds the page's fragment by the tag FragmentPagerAdapter gives it, "android:switcher:" plus
	 * the pager id and position.
	 */
	private static ListView page(VacancyListsActivity la, int tab) {
		((ViewGroup) ((ViewGroup) la.findViewById(R.id.titles)).getChildAt(0)).getChildAt(tab).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return (ListView) la.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab).getView().findViewById(R.id.list);
	}

	private static int find(ListView list, String name) {
		// Walks the adapter until a name matches, treating items that are not Metro as
		// VacancyCategory; with no bound it fails with an exception when the name is absent.
		for (int i = 0; ; i++) {
			Object o = list.getAdapter().getItem(i);
			if (name.equals(o instanceof Metro ? ((Metro) o).getName() : ((VacancyCategory) o).getName()))
				return i;
		}
	}

	private static Intent tapRow(Activity a, ListView list, int pos) {
		// Scrolls the row into view and idles so layout runs, because getChildAt counts only
		// visible children, offset by the first visible position.
		list.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		return shadowOf(a).getNextStartedActivity();
	}

	private static Object opened(Intent card) {
		// Picks the entry at EXTRA_OFFSET from EXTRA_VACANCY_LIST; without an offset the default
		// -1 makes get throw.
		return ((List<?>) card.getSerializableExtra(VacancyActivity.EXTRA_VACANCY_LIST)).get(card.getIntExtra(VacancyActivity.EXTRA_OFFSET, -1));
	}

	private static GoogleMap map(android.support.v4.app.FragmentActivity a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** A tap on the left part of the pin at p, through the map view (the stand-in's Web-Mercator projection). */
	private static void tapMarker(FilteredMapActivity a, LatLng p) {
		View v = a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// Pixel offsets in world space between p and the camera target are added to the view's
		// centre, since the target is drawn there.
		double[] w = world(v, p, map(a).getCameraPosition().zoom), c = world(v, map(a).getCameraPosition().target, map(a).getCameraPosition().zoom);
		// The -15 and -5 move the tap left and up from the anchor, onto the left part of the pin's
		// body.
		float x = (float) (v.getWidth() / 2.0 + w[0] - c[0] - 15), y = (float) (v.getHeight() / 2.0 + w[1] - c[1] - 5);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static double[] world(View v, LatLng p, float zoom) {
		// The world is 256 × density × 2^zoom pixels wide; x grows linearly with longitude and y
		// follows the Mercator formula. At the equator, sin is 0, so y is 0.5 × size, and
		// longitude 0 gives x = size / 2, the world's centre.
		double size = 256 * v.getResources().getDisplayMetrics().density * Math.pow(2, zoom), sin = Math.sin(Math.toRadians(p.latitude));
		return new double[] { (p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size };
	}

	@Test
	public void listsShowDistanceBandsMetroLettersAndCategoryCounts() throws Exception {
		VacancyListsActivity la = openLists();
		ViewGroup tabs = (ViewGroup) ((ViewGroup) la.findViewById(R.id.titles)).getChildAt(0);
		// The three tab titles, read in order.
		assertEquals("РядомМетроКатегории", "" + ((TextView) tabs.getChildAt(0)).getText() + ((TextView) tabs.getChildAt(1)).getText() + ((TextView) tabs.getChildAt(2)).getText());

		ListView near = page(la, 0);
		// The near list must keep distances non-decreasing across all 30 rows.
		for (int i = 1; i < 30; i++)
			assertTrue(((Vacancy) near.getAdapter().getItem(i - 1)).getDistance() <= ((Vacancy) near.getAdapter().getItem(i)).getDistance());
		assertEquals("Не дальше 1 км", ((TextView) near.getChildAt(0).findViewById(R.id.sectionTitle)).getText().toString());
		// Tapping row 1 must open a card at that row's vacancy.
		assertEquals(near.getAdapter().getItem(1), opened(tapRow(la, near, 1)));
		near.setSelection(29);
		shadowOf(Looper.getMainLooper()).idle();
		// Position 30 is past the last of the 30 vacancies, the footer row; a tap on it must start
		// nothing.
		View footer = near.getChildAt(30 - near.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		near.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, footer.getTop() + 5, 0));
		near.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, footer.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(la).getNextStartedActivity());

		ListView metro = page(la, 1);
		assertEquals(1, ((ViewPager) la.findViewById(R.id.viewPager)).getCurrentItem());
		// Scrolls down 200 pixels six times, then up three times, so the check runs on a stretch
		// in the middle of the list.
		for (int k = -6; k < 3; k++) {
			metro.scrollListBy(k < 0 ? 200 : -200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < metro.getChildCount(); i++) {
			int pos = metro.getFirstVisiblePosition() + i;
			String name = ((Metro) metro.getAdapter().getItem(pos)).getName();
			String above = pos == 0 ? " " : ((Metro) metro.getAdapter().getItem(pos - 1)).getName();
			// Names must rise strictly; the " " before row 0 sorts below any name and differs from
			// every first letter, so row 0 gets a header.
			assertTrue(above.compareTo(name) < 0);
			// A section header shows exactly where the first letter changes from the row above.
			assertEquals(above.charAt(0) != name.charAt(0), metro.getChildAt(i).findViewById(R.id.sectionBox).getVisibility() == View.VISIBLE);
		}

		ListView cats = page(la, 2);
		int sum = 0;
		for (int i = 0; i < cats.getChildCount(); i++) {
			int count = ((VacancyCategory) cats.getAdapter().getItem(i)).getVacancyCount();
			assertEquals("" + count, ((TextView) cats.getChildAt(i).findViewById(R.id.vacancy_count)).getText().toString());
			sum += count;
		}
		// The visible rows show their counts, and these counts add up to all 30 vacancies.
		assertEquals(30, sum);
		// The control button finishes the lists screen.
		la.findViewById(R.id.control).performClick();
		assertTrue(la.isFinishing());

		// Without metro data the pager has two pages, and index 1 is then the categories list.
		m.setHasMetro(false);
		VacancyListsActivity noMetro = Robolectric.buildActivity(VacancyListsActivity.class).setup().get();
		assertEquals(2, ((ViewPager) noMetro.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertTrue(page(noMetro, 1).getAdapter().getItem(0) instanceof VacancyCategory);
	}

	@Test
	public void metroAndCategoryRowsOpenFilteredMapsWithPanelAndSortedList() throws Exception {
		VacancyListsActivity la = openLists();
		ListView metro = page(la, 1);
		Intent i = tapRow(la, metro, find(metro, "Чистые пруды"));
		FilteredMapActivity fm = Robolectric.buildActivity(FilteredMapActivity.class, i).setup().get();
		// The metro filter's vacancies sit on two markers, and the test waits for the load to
		// finish as well.
		Harness.waitFor(() -> map(fm).getMarkers().size() == 2 && !m.isVacancyLoading());
		assertEquals("Чистые пруды", ((TextView) fm.findViewById(R.id.action_bar).findViewById(R.id.title)).getText().toString());
		// Three vacancies are loaded, and the filter carries metro id 9.
		assertEquals(3, fm.filter.getResults().getVacancyList().size());
		assertEquals(9, fm.filter.getMetroId());

		// Taps a pin of that filter, which opens the panel with this address and three rows.
		tapMarker(fm, new LatLng(55.7625, 37.6362));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(((com.galvidex.android.views.Panel) fm.findViewById(R.id.panel)).isOpen());
		ListView rows = (ListView) fm.findViewById(R.id.vacancyList);
		assertEquals("ул. Мясницкая, 15", ((TextView) rows.findViewById(R.id.address2)).getText().toString());
		assertEquals(3, rows.getAdapter().getCount());
		// Panel row 2 must open a card at that row's vacancy.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		assertEquals(rows.getAdapter().getItem(2), opened(shadowOf(fm).getNextStartedActivity()));

		fm.findViewById(R.id.control).performClick();
		// The control button opens FilteredListActivity over the same three vacancies, sorted by
		// distance.
		FilteredListActivity fl = Robolectric.buildActivity(FilteredListActivity.class, shadowOf(fm).getNextStartedActivity()).setup().get();
		ListView list = (ListView) fl.findViewById(R.id.vacancy_list);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(((Vacancy) list.getAdapter().getItem(0)).getDistance() <= ((Vacancy) list.getAdapter().getItem(1)).getDistance());
		assertTrue(((Vacancy) list.getAdapter().getItem(1)).getDistance() <= ((Vacancy) list.getAdapter().getItem(2)).getDistance());
		assertEquals(list.getAdapter().getItem(2), opened(tapRow(fl, list, 2)));

		ListView cats = page(la, 2);
		// The category row opens a map with three markers and category id 6.
		FilteredMapActivity cm = Robolectric.buildActivity(FilteredMapActivity.class, tapRow(la, cats, find(cats, "Охрана"))).setup().get();
		Harness.waitFor(() -> map(cm).getMarkers().size() == 3 && !m.isVacancyLoading());
		assertEquals(6, cm.filter.getCategoryId());
		assertEquals("Охрана", ((TextView) cm.findViewById(R.id.action_bar).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void newVacanciesMapLoadsTheLastOnes() throws Exception {
		Harness.authorize();
		// EXTRA_NEW_VACANCIES makes the map load the latest vacancies instead of a metro or
		// category filter.
		Intent i = new Intent().putExtra(FilteredMapActivity.EXTRA_NEW_VACANCIES, true);
		FilteredMapActivity fm = Robolectric.buildActivity(FilteredMapActivity.class, i).setup().get();
		Harness.waitFor(() -> !map(fm).getMarkers().isEmpty() && !m.isVacancyLoading());
		Set<Long> ids = new HashSet<Long>();
		for (Vacancy v : fm.filter.getResults().getVacancyList())
			ids.add(v.getVacancyId());
		// Ten vacancies are expected, on only eight markers, so some share a position.
		assertEquals(new HashSet<Long>(java.util.Arrays.asList(30L, 29L, 10L, 4L, 1L, 7L, 2L, 12L, 16L, 5L)), ids);
		assertEquals(8, map(fm).getMarkers().size());
		assertEquals(fm.getString(R.string.new_vacancies), ((TextView) fm.findViewById(R.id.action_bar).findViewById(R.id.title)).getText().toString());
		fm.findViewById(R.id.control).performClick();
		FilteredListActivity fl = Robolectric.buildActivity(FilteredListActivity.class, shadowOf(fm).getNextStartedActivity()).setup().get();
		assertEquals(fm.getString(R.string.new_vacancies), ((TextView) fl.findViewById(R.id.action_bar).findViewById(R.id.title)).getText().toString());
		// The list from the control button shows all ten, not the eight markers.
		assertEquals(10, ((ListView) fl.findViewById(R.id.vacancy_list)).getAdapter().getCount());
	}
}
