package com.galvidex.android;

import com.galvidex.android.api.Auth;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.ui.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J1: a first launch authorizes, loads the vacancies around DEFAULT_CITY and draws markers. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@BeforeClass
	public static void server() throws Exception {
		Harness.startServer();
	}

	@Before
	public void fresh() throws Exception {
		Harness.freshState();
	}

	@Test
	public void firstLaunchAuthorizesLoadsAndDrawsMarkers() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		Harness.waitFor(() -> !map.getMarkers().isEmpty() && !VacancyManagerEx.getInstance().isVacancyLoading());

		assertNotNull(Auth.getInstance().getAccessToken());
		assertEquals(30, VacancyManagerEx.getInstance().getFilteredResults().getVacancyList().size());
		assertTrue(map.getMarkers().size() < 30);
	}
}
