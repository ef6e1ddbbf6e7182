/*
 * Drives VacancyActivity against a server that Harness starts once per class, and re-authorizes
 * before each test. Each test loads vacancies through the VacancyManagerEx singleton and opens the
 * card on the first one. It taps views with synthetic touch events at their centres and advances
 * the paused main looper by set amounts. It then checks both the card's views and the ids that the
 * server lists for the user. The activity gets a parcelled copy of the vacancy, but the tests poll
 * the manager's own instance, so they pass only if the card's changes reach that instance as well.
 */
package com.galvidex.android.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galvidex.android.App;
import com.galvidex.android.Harness;
import com.galvidex.android.R;
import com.galvidex.android.model.Employer;
import com.galvidex.android.model.User;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.ui.EditProfileActivity;
import com.galvidex.android.ui.VacancyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourite and respond on a VacancyDetails card, tapped as a user taps. */
@RunWith(RobolectricTestRunner.class)
public class VacancyDetailsTest {
	/**
	 * Set by open and torn down by close; it stays null in a test that fails before any card is
	 * opened.
	 */
	private ActivityController<VacancyActivity> controller;

	@BeforeClass
	public static void server() throws Exception {
		Harness.startServer();
	}

	@Before
	public void fresh() throws Exception {
		// The emptiness checks in the tests assume that each test starts with no favourites or
		// responses, so the reset and authorization run before every test.
		Harness.freshState();
		Harness.authorize();
	}

	@After
	public void close() {
		// Only the last opened activity is destroyed here; failedRequestsLeaveTheFlags destroys
		// its first one itself before opening another.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** The first vacancy of a load around the default city, as kept in the shared map. */
	private static Vacancy loaded() throws Exception {
		final VacancyManagerEx m = VacancyManagerEx.getInstance();
		m.loadVacancies();
		// Both conditions are needed: a non-empty list alone could still be mid-load. If the
		// filtered results are empty, get(0) throws.
		Harness.waitFor(() -> !m.getAllVacancies().isEmpty() && !m.isVacancyLoading());
		return m.getFilteredResults().getVacancyList().get(0);
	}

	/** A card opened with the app's extras, parcelled as the system delivers them (a copy). */
	private View open(Vacancy v) {
		Intent i = new Intent().putExtra(VacancyActivity.EXTRA_VACANCY_LIST, new ArrayList<>(Arrays.asList(v))).putExtra(VacancyActivity.EXTRA_OFFSET, 0);
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		// Rewinding is needed before reading; without it createFromParcel would start reading at
		// the end of the written data.
		p.setDataPosition(0);
		controller = Robolectric.buildActivity(VacancyActivity.class, Intent.CREATOR.createFromParcel(p)).setup();
		// Gives the posts made during setup time to run before the views are read.
		idle(100);
		return controller.get().getWindow().getDecorView();
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tap(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// This is the view's centre in window coordinates; a 200x40 view at (20,100) is tapped at
		// (120,120). Dispatching to the root makes normal hit-testing choose the target, so a
		// hidden or covered view does not receive the tap.
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// The click itself is posted on ACTION_UP, so the looper must run before its effects can
		// be seen.
		idle(10);
	}

	/** Ids the server lists under favorites/list or vacancies/responses, read by the app's loader. */
	private static List<Long> serverIds(int type) throws Exception {
		final List<Long> ids = new ArrayList<>();
		// A one-element array, because the lambda can only capture effectively final locals and
		// must still signal completion.
		final boolean[] done = new boolean[1];
		VacancyManagerEx.getInstance().loadUserVacancies(type, list -> {
			for (Vacancy v : list)
				ids.add(v.getVacancyId());
			done[0] = true;
		});
		Harness.waitFor(() -> done[0]);
		return ids;
	}

	private static void storeUser(String first, String last, String phone, int year) {
		User u = new User(first, last);
		u.setPhone(phone);
		u.setBirthYear(year);
		User.storeUser(u);
	}

	private static void visible(View face) {
		assertEquals(View.VISIBLE, face.getVisibility());
	}

	@Test
	public void favouriteTapAddsAndTapAgainRemoves() throws Exception {
		final Vacancy shared = loaded();
		View card = open(shared);
		TextView back = card.findViewById(R.id.remove_from_favorite);

		tap(card.findViewById(R.id.add_in_favorite));
		Harness.waitFor(() -> shared.getIsFavorite());
		// 600 ms of looper time covers the delayed swap of the two views before visibility is
		// checked.
		idle(600);
		visible(back);
		assertEquals(card.getContext().getString(R.string.added), back.getText().toString());
		assertEquals(Arrays.asList(shared.getVacancyId()), serverIds(VacancyManagerEx.USER_FAVORITE));

		tap(back);
		Harness.waitFor(() -> !shared.getIsFavorite());
		idle(600);
		visible(card.findViewById(R.id.add_in_favorite));
		assertEquals(Collections.emptyList(), serverIds(VacancyManagerEx.USER_FAVORITE));
	}

	@Test
	public void respondShowsThanksThenPhoneDialsAndTapAgainRemoves() throws Exception {
		final Vacancy shared = loaded();
		// The profile is complete before the card opens, so the response goes out instead of the
		// profile editor opening.
		storeUser("Иван", "Петров", "9161234567", 1990);
		View card = open(shared);
		TextView label = card.findViewById(R.id.responseSendLabel);

		// The first tap only reveals response2; the request is sent by the tap on response2.
		tap(card.findViewById(R.id.response1));
		idle(600);
		visible(card.findViewById(R.id.response2));
		tap(card.findViewById(R.id.response2));
		idle(1500);
		Harness.waitFor(() -> shared.getIsResponded());
		visible(card.findViewById(R.id.response3));
		visible(label);
		assertTrue(label.getText().toString().contains(shared.getPhone()));
		assertEquals(Arrays.asList(shared.getVacancyId()), serverIds(VacancyManagerEx.USER_RESPONSE));

		tap(label);
		// getNextStartedActivity removes the intent it returns, so each check sees only the starts
		// made since the previous one.
		Intent dial = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:" + shared.getPhone()), dial.getData());

		tap(card.findViewById(R.id.response3));
		Harness.waitFor(() -> !shared.getIsResponded());
		idle(600);
		visible(card.findViewById(R.id.response1));
		assertEquals(View.GONE, label.getVisibility());
		assertEquals(Collections.emptyList(), serverIds(VacancyManagerEx.USER_RESPONSE));
	}

	@Test
	public void incompleteProfileOpensEditorAndSendsNothing() throws Exception {
		Vacancy shared = loaded();
		View card = open(shared);
		// Each row leaves out one field: first name, last name or phone is empty, or the birth
		// year is -1.
		String[][] users = { { "", "Петров", "9161234567", "1990" }, { "Иван", "", "9161234567", "1990" },
				{ "Иван", "Петров", "", "1990" }, { "Иван", "Петров", "9161234567", "-1" } };
		for (String[] u : users) {
			storeUser(u[0], u[1], u[2], Integer.parseInt(u[3]));
			tap(card.findViewById(R.id.response1));
			assertEquals(EditProfileActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		}
		// After two seconds the card must still offer response1, which proves that no response was
		// sent later either.
		idle(2000);
		visible(card.findViewById(R.id.response1));
		assertFalse(shared.getIsResponded());
		assertEquals(Collections.emptyList(), serverIds(VacancyManagerEx.USER_RESPONSE));
	}

	@Test
	public void failedRequestsLeaveTheFlags() throws Exception {
		storeUser("Иван", "Петров", "9161234567", 1990);
		Vacancy shared = loaded();
		shared.setIsFavorite(true);
		shared.setIsResponded(true);
		View card = open(shared);
		// Replacing the stored token makes every request fail authorization while both flags start
		// out true.
		App.getInstance().getSharedPreferences().edit().putString("auth_token", "unknown").commit();
		tap(card.findViewById(R.id.add_in_favorite));
		tap(card.findViewById(R.id.response3));
		settle();
		assertTrue(shared.getIsFavorite());
		assertTrue(shared.getIsResponded());

		Harness.authorize();
		// No vacancy with this id exists on the server, so marking it is refused and both server
		// lists must stay empty.
		Vacancy unknown = new Vacancy(999999);
		unknown.setScheduleType(0);
		unknown.setPhone("");
		unknown.setEmployer(new Employer(1L, "", "", ""));
		// open overwrites controller, so the first activity is destroyed here or it would never be
		// torn down.
		controller.pause().stop().destroy();
		card = open(unknown);
		tap(card.findViewById(R.id.add_in_favorite));
		tap(card.findViewById(R.id.response1));
		settle();
		assertEquals(Collections.emptyList(), serverIds(VacancyManagerEx.USER_FAVORITE));
		assertEquals(Collections.emptyList(), serverIds(VacancyManagerEx.USER_RESPONSE));
	}

	/** Lets the answers to the requests just sent arrive. */
	private static void settle() throws Exception {
		// Fifty rounds of 20 ms: the real sleep lets answers arrive on network threads, and the
		// looper time runs what they post to the main thread.
		for (int i = 0; i < 50; i++) {
			idle(20);
			Thread.sleep(20);
		}
	}
}
