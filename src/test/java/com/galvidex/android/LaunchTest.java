/*
 * Launches MainActivity against the local API server under three network conditions and checks
 * what the user sees: the progress dialog, toasts, markers on the map and the stored access token.
 * The server starts once for the class before the application is created, and each test begins
 * from a fresh VacancyManagerEx. The server-down test points the app at a closed port only while
 * launching, then checks that a retry two seconds later reaches the running server.
 */
package com.galvidex.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.galvidex.android.api.Auth;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.ui.MainActivity;
import com.galvidex.android.views.ActionBar;
import com.galvidex.android.views.Panel;
import com.galvidex.android.views.SearchPanel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch of MainActivity without a token, online, offline and with the server down. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private ActivityController<MainActivity> controller;

	@BeforeClass
	public static void server() throws Exception {
		Harness.startServer();
	}

	@Before
	public void fresh() throws Exception {
		Harness.freshState();
	}

	@After
	public void pause() {
		// Pauses an activity a test left running; a test that destroys its own sets the controller
		// to null first.
		if (controller != null)
			controller.pause();
	}

	private MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private static GoogleMap map(MainActivity a) {
		// The GoogleMap behind the map fragment in MainActivity's layout.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void firstLaunchAuthorizesLoadsAndDrawsMarkers() throws Exception {
		MainActivity activity = launch();
		final GoogleMap map = map(activity);
		ViewGroup slide = (ViewGroup) activity.findViewById(R.id.slide);
		assertTrue(slide.getChildAt(0) instanceof SearchPanel);
		assertTrue(slide.getChildAt(1).findViewById(R.id.action_bar) instanceof ActionBar);
		assertTrue(slide.getChildAt(1).findViewById(R.id.panel) instanceof Panel);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map).isInLayout());
		// The first dialog on launch is the progress dialog, which must be gone once loading ends.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);

		// Waits until markers are drawn and loading has stopped, so the counts below are final.
		Harness.waitFor(() -> !map.getMarkers().isEmpty() && !VacancyManagerEx.getInstance().isVacancyLoading());

		assertFalse(progress.isShowing());
		assertNotNull(Auth.getInstance().getAccessToken());
		assertEquals(30, VacancyManagerEx.getInstance().getFilteredResults().getVacancyList().size());
		// Fewer markers than the 30 loaded vacancies.
		assertTrue(map.getMarkers().size() < 30);

		// Once the activity is destroyed, a new load still fills the vacancy list to 30 but draws
		// nothing on the cleared map.
		controller.pause().stop().destroy();
		controller = null;
		map.clear();
		VacancyManagerEx.getInstance().getFilteredResults().getVacancyList().clear();
		VacancyManagerEx.getInstance().loadVacancies(VacancyManagerEx.DEFAULT_CITY, VacancyManagerEx.DEFAULT_CITY_ZOOM);
		Harness.waitFor(() -> VacancyManagerEx.getInstance().getFilteredResults().getVacancyList().size() == 30);
		assertTrue(map.getMarkers().isEmpty());
	}

	@Test
	public void offlineShowsNoInternetAndAsksNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = launch();
		// Three seconds of looper time lets posted work run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		// No progress dialog and no token: offline, the app asks the server for nothing.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(Auth.getInstance().getAccessToken());
		// Tapping the profile while offline opens no activity.
		activity.findViewById(R.id.userProfile).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void serverDownShowsFailureAndRetriesAfterTwoSeconds() throws Exception {
		// A fix at DEFAULT_CITY keeps the first camera change from loading: loopj retries a failed GET
		// with SystemClock.sleep, which would move Robolectric's clock past the 2 s.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(VacancyManagerEx.DEFAULT_CITY.latitude);
		here.setLongitude(VacancyManagerEx.DEFAULT_CITY.longitude);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		String api = System.getProperty("galvidex.api");
		// Binds a free port and closes it at once, so connections to that port are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		MainActivity activity;
		try {
			System.setProperty("galvidex.api", "http://127.0.0.1:" + closed.getLocalPort() + "/");
			activity = launch();
			Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			// Restored whatever happens, so the retry and later tests reach the running server.
			System.setProperty("galvidex.api", api);
		}
		Dialog first = ShadowDialog.getLatestDialog();
		// Failed authorization shows its toast, closes the progress dialog and leaves no token.
		assertEquals(activity.getString(R.string.auth_failure), ShadowToast.getTextOfLatestToast());
		assertFalse(first.isShowing());
		assertNull(Auth.getInstance().getAccessToken());

		// At 1.9 s there is no new dialog yet; at 2 s the retry shows a fresh one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertSame(first, ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotSame(first, ShadowDialog.getLatestDialog());
		final GoogleMap map = map(activity);
		// The retry against the restored address loads markers and gets a token.
		Harness.waitFor(() -> !map.getMarkers().isEmpty() && !VacancyManagerEx.getInstance().isVacancyLoading());
		assertNotNull(Auth.getInstance().getAccessToken());
	}
}
