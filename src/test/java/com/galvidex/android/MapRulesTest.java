/*
 * Checks three rules behind the map screen without launching an activity: vacancies at one
 * position merge into one marker through MapHelper, VacancyAdapter puts a distance-band header
 * where the band changes, and VacancyRow and VacancyDetails format salary and schedule texts.
 * Every vacancy comes from the vacancy helper, which places it straight north of DEFAULT_CITY, so
 * its distance depends on dLat alone. The server is started once for the class and Harness resets
 * shared state before each test.
 */
package com.galvidex.android;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galvidex.android.helpers.MapHelper;
import com.galvidex.android.model.Employer;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyAdapter;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.model.VacancyMarker;
import com.galvidex.android.views.VacancyDetails;
import com.galvidex.android.views.VacancyRow;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The rules under the map screen: marker grouping, distance bands of the list, salary texts. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
	@BeforeClass
	public static void server() throws Exception {
		// Runs once, before the first test of the class, so all tests share one server.
		Harness.startServer();
	}

	@Before
	public void fresh() throws Exception {
		// Runs before every test, so marker, filter and manager state from an earlier test does
		// not leak into the next.
		Harness.freshState();
	}

	/** A vacancy dLat degrees north of DEFAULT_CITY (0.01 is about 1.1 km). */
	private static Vacancy vacancy(long id, double dLat, int salaryBegin, int salaryEnd) {
		Vacancy v = new Vacancy(id);
		v.setLatitude(VacancyManagerEx.DEFAULT_CITY.latitude + dLat);
		v.setLongitude(VacancyManagerEx.DEFAULT_CITY.longitude);
		v.setSalaryBegin(salaryBegin);
		v.setSalaryEnd(salaryEnd);
		// Cycles the schedule type with the id: ids 1, 2, 3 and 4 give 1, 2, 0 and 1, which the
		// salary test expects to read as Гибкий, Сменный, Любой and Гибкий.
		v.setScheduleType((int) id % 3);
		v.setPhone("");
		v.setEmployer(new Employer(id, "", "", ""));
		return v;
	}

	@Test
	public void vacanciesAtOnePositionShareOneMarkerAndComeBackAfterClear() {
		// The markers list is passed to every addMarkersToMap call, so it carries the helper's
		// marker records from one call to the next.
		GoogleMap map = new SupportMapFragment().getMap();
		List<VacancyMarker> markers = new ArrayList<VacancyMarker>();
		// a and b share DEFAULT_CITY exactly, while c is 0.01° (about 1.1 km) north, so only a and
		// b can share a marker.
		Vacancy a = vacancy(1, 0, 0, 0), b = vacancy(2, 0, 0, 0), c = vacancy(3, 0.01, 0, 0);
		MapHelper.addMarkersToMap(map, Arrays.asList(a, b), markers);
		// b is passed a second time and c is new, yet the map is expected to hold just two
		// markers: one for a and b, one for c.
		MapHelper.addMarkersToMap(map, Arrays.asList(b, c), markers);
		assertEquals(2, map.getMarkers().size());
		// The first marker keeps its vacancies in the order they were added, and b is not listed
		// twice.
		assertEquals(Arrays.asList(a, b), MapHelper.findVacancyMarker(markers, map.getMarkers().get(0)).getVacancyList());

		// clear() empties only the map; the markers list keeps its two records.
		map.clear();
		MapHelper.addMarkersToMap(map, Arrays.asList(a, b, c), markers);
		assertEquals(2, map.getMarkers().size());
		// The records are reused after the clear rather than added again, so the list stays at two
		// instead of growing to four.
		assertEquals(2, markers.size());
		assertSame(c, MapHelper.findVacancyMarker(markers, map.getMarkers().get(1)).getVacancyList().get(0));
	}

	/**
	 * Builds the row with no recycled view and no parent, and returns the header text only when
	 * the header is visible, so null means the row has no header.
	 */
	private static String header(VacancyAdapter adapter, int position) {
		TextView title = (TextView) adapter.getView(position, null, null).findViewById(R.id.sectionTitle);
		return title.getVisibility() == View.VISIBLE ? title.getText().toString() : null;
	}

	@Test
	public void listHeadersNameTheDistanceBandWhereItChanges() {
		// Offsets of 0.005, 0.006, 0.02, 0.06 and 0.061 degrees are about 0.55, 0.67, 2.2, 6.7 and
		// 6.8 km, which fall in the 1 km, 1 km, 3 km, over 5 km and over 5 km bands.
		VacancyAdapter adapter = new VacancyAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
				vacancy(1, 0.005, 0, 0), vacancy(2, 0.006, 0, 0), vacancy(3, 0.02, 0, 0),
				vacancy(4, 0.06, 0, 0), vacancy(5, 0.061, 0, 0)));
		assertEquals("Не дальше 1 км", header(adapter, 0));
		assertNull(header(adapter, 1));
		assertEquals("Не дальше 3 км", header(adapter, 2));
		assertEquals("Дальше 5 км", header(adapter, 3));
		assertNull(header(adapter, 4));

		// 0.04° is about 4.4 km, so the second row skips the 3 km band and its header names the 5
		// km band it actually falls in.
		adapter = new VacancyAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
				vacancy(1, 0.005, 0, 0), vacancy(2, 0.04, 0, 0)));
		assertEquals("Не дальше 5 км", header(adapter, 1));
		// A lone far vacancy still gets a header on the first row.
		adapter = new VacancyAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(vacancy(1, 0.06, 0, 0)));
		assertEquals("Дальше 5 км", header(adapter, 0));
	}

	@Test
	public void salaryTextsForBothOneOrNoBoundsOnRowAndCard() {
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		// The casts require the root views of these two layouts to be VacancyRow and
		// VacancyDetails.
		VacancyRow row = (VacancyRow) inflater.inflate(R.layout.vacancy_row, null);
		VacancyDetails card = (VacancyDetails) inflater.inflate(R.layout.vacancy_details_view, null);
		// Zero stands for an unset bound: both set gives a range with an en dash, only the end
		// gives "до", only the start gives "от", and neither gives the no-salary text.
		Vacancy[] vacancies = { vacancy(1, 0, 30000, 40000), vacancy(2, 0, 0, 50000), vacancy(3, 0, 40000, 0), vacancy(4, 0, 0, 0) };
		String[] salaries = { "30000 – 40000 руб.", "до 50000 руб.", "от 40000 руб.", "Зарплата не указана" };
		String[] schedules = { "Гибкий график", "Сменный график", "Любой график", "Гибкий график" };
		// Gives the logo a drawable before any bind, so the final assertion shows that binding
		// cleared it.
		row.getLogo().setImageResource(R.drawable.pin_1);
		// The same row and card are bound four times over, so each bind must overwrite every text
		// left by the previous vacancy.
		for (int i = 0; i < 4; i++) {
			row.bind(vacancies[i]);
			card.bind(vacancies[i]);
			assertEquals(salaries[i], ((TextView) row.findViewById(R.id.salary)).getText().toString());
			assertEquals(salaries[i], ((TextView) card.findViewById(R.id.salaryLabel)).getText().toString());
			assertEquals(schedules[i], ((TextView) card.findViewById(R.id.shedule)).getText().toString());
		}
		assertNull(row.getLogo().getDrawable());
	}
}
