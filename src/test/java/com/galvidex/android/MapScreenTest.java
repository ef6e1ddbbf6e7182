/*
 * Drives MainActivity in Robolectric with native graphics against the server started by Harness:
 * camera moves and the reload position and zoom they leave in VacancyManagerEx, marker taps that
 * open the Panel, markers surviving pause, resume and reset, panel rows that open the
 * VacancyActivity pager, and a card header that opens MapSingleActivity. launch builds the
 * activity and blocks until the first load has drawn markers and finished. settle waits for any
 * load to finish before pausing, so no request runs on into the next test. Gestures are synthetic
 * MotionEvents, and idle advances the main looper so posted work runs.
 */
package com.galvidex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvidex.android.helpers.MapHelper;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.ui.MainActivity;
import com.galvidex.android.ui.MapSingleActivity;
import com.galvidex.android.ui.VacancyActivity;
import com.galvidex.android.views.Panel;
import com.galvidex.android.views.SliderIndicator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen's camera, marker panel, card pager and single map, against the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
	/**
	 * The marker the panel and card tests tap; the panel test expects four list entries there.
	 */
	private static final LatLng TVERSKAYA = new LatLng(55.7579, 37.611);
	/**
	 * Kept so settle can pause the activity and the resume test can cycle its lifecycle.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private GoogleMap map;
	private View mapView;

	@BeforeClass
	public static void server() throws Exception {
		Harness.startServer();
	}

	@Before
	public void launch() throws Exception {
		Harness.freshState();
		// setup() runs the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		SupportMapFragment f = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
		map = f.getMap();
		mapView = f.getView();
		// Both conditions are needed: markers can appear while a load is still running, and later
		// assertions read the manager's state.
		Harness.waitFor(() -> !map.getMarkers().isEmpty() && !VacancyManagerEx.getInstance().isVacancyLoading());
	}

	@After
	public void settle() throws Exception {
		// Waits for any load started by the test, then pauses, so the next test starts with
		// nothing in flight.
		Harness.waitFor(() -> !VacancyManagerEx.getInstance().isVacancyLoading());
		controller.pause();
	}

	private static void touch(View v, float x, float y, float x2, float y2) {
		// Sends DOWN, MOVE and UP over 90 ms; equal start and end points make a tap, different
		// ones make a drag.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private static void idle() {
		// Moves the main looper's clock forward 100 ms, so camera callbacks and delayed tasks
		// posted by the map run before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void assertAt(LatLng expected, LatLng actual) {
		// A tolerance of 1e-9 degrees allows only rounding error.
		assertEquals(expected.latitude, actual.latitude, 1e-9);
		assertEquals(expected.longitude, actual.longitude, 1e-9);
	}

	private void moveCamera(double lat, double lon, float zoom) throws Exception {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
		idle();
	}

	/** Brings the marker at p just below the centre at zoom 15 and taps the centre, on its pin. */
	private void tapMarker(LatLng p) throws Exception {
		// 0.0005° of latitude at zoom 15 near 55.75° is about 21 pixels times the display density,
		// which puts the pin's body under the screen centre.
		moveCamera(p.latitude + 0.0005, p.longitude, 15);
		float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
		touch(mapView, x, y, x, y);
		idle();
	}

	@Test
	public void cameraReloadsPastOneKilometreOrOneZoomStep() throws Exception {
		VacancyManagerEx m = VacancyManagerEx.getInstance();
		LatLng start = m.getLastPosition();
		// 0.008° is about 0.9 km, under the 1 km threshold, so the manager is expected to keep the
		// same position object and report the whole zoom step 10 for 10.9.
		moveCamera(start.latitude + 0.008, start.longitude, 10.9f);
		assertSame(start, m.getLastPosition());
		assertEquals(10f, m.getZoom(), 0);

		// Reaching zoom 11 is a full step, and the reported zoom follows it.
		moveCamera(start.latitude, start.longitude, 11f);
		assertEquals(11f, m.getZoom(), 0);

		// A 40-pixel drag at zoom 11 is expected to move the camera more than a kilometre, which
		// replaces the manager's last position.
		touch(mapView, 100, 100, 140, 100);
		idle();
		// assertSame shows the manager keeps the camera's target object itself.
		assertSame(map.getCameraPosition().target, m.getLastPosition());
		assertTrue(MapHelper.distanceTo(start, m.getLastPosition()) > 1000);
	}

	@Test
	public void markerTapOpensPanelWithItsVacanciesAndMapTapOrBackClosesIt() throws Exception {
		Panel panel = (Panel) activity.findViewById(R.id.panel);
		TextView title = (TextView) activity.findViewById(R.id.address1);
		ListView list = (ListView) activity.findViewById(R.id.vacancyList);
		tapMarker(TVERSKAYA);
		assertTrue(panel.isOpen());
		// The tap recentres the camera exactly on the marker.
		assertAt(TVERSKAYA, map.getCameraPosition().target);
		assertEquals("Торговый центр «Тверской»", title.getText().toString());
		assertEquals("ул. Тверская, 7", ((TextView) activity.findViewById(R.id.address2)).getText().toString());
		assertEquals(4, list.getCount());
		for (int i = 1; i < 4; i++)
			assertEquals(TVERSKAYA.latitude, ((Vacancy) list.getItemAtPosition(i)).getLatitude(), 0);
		// The divider is hidden on row 1 and shown on row 2.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.divider).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.divider).getVisibility());

		// A tap near the top edge, away from any marker, closes the panel.
		touch(mapView, 160, 10, 160, 10);
		assertFalse(panel.isOpen());

		// A second marker whose panel hides the first address line.
		tapMarker(new LatLng(55.7505, 37.596));
		assertTrue(panel.isOpen());
		assertEquals(View.GONE, title.getVisibility());
		// Back is expected to close the open panel rather than leave the screen.
		activity.onBackPressed();
		assertFalse(panel.isOpen());
	}

	@Test
	public void markersComeBackAfterResumeAndReset() throws Exception {
		int shown = map.getMarkers().size();
		// Pausing and resuming must redraw the same number of markers.
		controller.pause().resume();
		assertEquals(shown, map.getMarkers().size());
		// The reset button must also leave the marker count unchanged.
		activity.findViewById(R.id.reset_button).performClick();
		assertEquals(shown, map.getMarkers().size());
	}

	/**
	 * Returns the child whose left edge equals the pager's scroll offset, which is the page on
	 * screen; the loop has no bound, so it fails with an exception once the children run out.
	 */
	private static View page(ViewPager pager) {
		for (int i = 0; ; i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return pager.getChildAt(i);
	}

	/**
	 * Returns the index of the first dot whose background has the selected colour; like page, it
	 * fails with an exception if no dot matches.
	 */
	private static int selectedDot(SliderIndicator dots) {
		for (int i = 0; ; i++)
			if (((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor() == 0xFF1E88E5)
				return i;
	}

	@Test
	public void panelRowOpensCardPagerAtItsVacancyAndDotsFollowSwipes() throws Exception {
		tapMarker(TVERSKAYA);
		ListView list = (ListView) activity.findViewById(R.id.vacancyList);
		// Clicking panel row 2 makes MainActivity start VacancyActivity, which the test then
		// builds from the recorded intent.
		list.performItemClick(list.getChildAt(2), 2, 0);
		VacancyActivity card = Robolectric.buildActivity(VacancyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		idle();
		ViewPager pager = (ViewPager) card.findViewById(R.id.vacancypager);
		SliderIndicator dots = (SliderIndicator) ((ViewGroup) card.findViewById(R.id.rootBox)).getChildAt(2);
		// Row 2 of the panel opens the pager at item 1, and the dots mark the same index.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, selectedDot(dots));
		View page = page(pager);
		assertEquals("Бариста", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals("30000 – 40000 руб.", ((TextView) page.findViewById(R.id.salaryLabel)).getText().toString());
		assertEquals("Гибкий график", ((TextView) page.findViewById(R.id.shedule)).getText().toString());
		assertEquals("с 08:00 до 20:00", ((TextView) page.findViewById(R.id.worktime)).getText().toString());
		ImageView logo = (ImageView) page.findViewById(R.id.logo);
		// The logo loads asynchronously, so the test polls until a drawable appears.
		Harness.waitFor(() -> logo.getDrawable() != null);

		pager.beginFakeDrag();
		// A negative drag moves the content left, which advances to the next page, and the
		// selected dot follows to index 2.
		pager.fakeDragBy(-200);
		pager.endFakeDrag();
		idle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, selectedDot(dots));
	}

	@Test
	public void cardHeaderOpensSingleMapWithTheLogoOnThePin() throws Exception {
		// Vacancy id 3 from the first load; the assertions below expect it at TVERSKAYA.
		Vacancy v = VacancyManagerEx.getInstance().getAllVacancies().get(3L);
		ArrayList<Vacancy> one = new ArrayList<Vacancy>();
		one.add(v);
		// A one-element list under EXTRA_VACANCY_LIST makes a card with a single page.
		VacancyActivity card = Robolectric.buildActivity(VacancyActivity.class,
				new Intent(activity, VacancyActivity.class).putExtra(VacancyActivity.EXTRA_VACANCY_LIST, one)).setup().get();
		idle();
		// Clicking the header makes the card start MapSingleActivity, which is built from the
		// recorded intent.
		card.findViewById(R.id.headerBox).performClick();
		MapSingleActivity single = Robolectric.buildActivity(MapSingleActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
		final GoogleMap pinMap = ((SupportMapFragment) single.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Harness.waitFor(() -> !pinMap.getMarkers().isEmpty());

		assertEquals("ЧОП «Щит»", ((TextView) single.findViewById(R.id.title)).getText().toString());
		assertEquals(1, pinMap.getMarkers().size());
		assertAt(TVERSKAYA, pinMap.getMarkers().get(0).getPosition());
		Bitmap pin = BitmapFactory.decodeResource(single.getResources(), R.drawable.pin_5);
		Bitmap drawn = pinMap.getMarkers().get(0).getIconBitmap(single.getResources());
		// The drawn icon keeps pin_5's height but its pixels differ, so the logo has been drawn
		// onto the pin.
		assertEquals(pin.getHeight(), drawn.getHeight());
		assertFalse(pin.sameAs(drawn));
	}
}
