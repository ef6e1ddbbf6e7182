/*
 * Robolectric tests of the profile pager's tabs and lists, the edit-profile form with its
 * validation alerts, and the storage of User. Server state is seeded through post, which sends
 * authorized form fields and blocks until the request finishes. The other helpers read one pager
 * page by fragment tag, list the vacancy ids of a page, fill the form and save it, or pick a row
 * from a dialog list. Each test starts from reset state with an access token.
 */
package com.galvidex.android.ui;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import com.galvidex.android.Harness;
import com.galvidex.android.R;
import com.galvidex.android.api.Auth;
import com.galvidex.android.api.GalvidexRestClient;
import com.galvidex.android.model.Citizenship;
import com.galvidex.android.model.User;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyManagerEx;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile pager, the profile form, and the form's and User's rules. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@BeforeClass
	public static void server() throws Exception {
		Harness.startServer();
	}

	@Before
	public void fresh() throws Exception {
		Harness.freshState();
		Harness.authorize();
	}

	/**
	 * fields alternate name and value. For example, post("p", "firstname", "Мария") sends
	 * auth_token plus firstname=Мария. An odd count reads past the end of the array and throws.
	 * The one-element array lets the handler set the flag from inside the anonymous class, and
	 * onFinish follows success and failure alike.
	 */
	private static void post(String path, String... fields) throws Exception {
		final boolean[] done = new boolean[1];
		RequestParams p = new RequestParams();
		p.put("auth_token", Auth.getInstance().getAccessToken());
		for (int i = 0; i < fields.length; i += 2)
			p.put(fields[i], fields[i + 1]);
		GalvidexRestClient.post(path, p, new AsyncHttpResponseHandler() {
			public void onFinish() {
				done[0] = true;
			}
		});
		Harness.waitFor(() -> done[0]);
	}

	private static ListView page(ProfileViewPagerActivity a, int i) throws Exception {
		// Pager fragments are found by the "android:switcher:<pager id>:<position>" tag that
		// FragmentPagerAdapter gives them. The wait holds the test until the page's list is
		// visible.
		ListView l = (ListView) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i).getView().findViewById(R.id.list);
		Harness.waitFor(() -> l.getVisibility() == View.VISIBLE);
		return l;
	}

	private static List<Long> ids(ListView l) {
		List<Long> ids = new ArrayList<>();
		// Stops one short of the adapter count, so the last item is never read. An adapter of 3
		// items yields 2 ids.
		for (int i = 0; i < l.getAdapter().getCount() - 1; i++)
			ids.add(((Vacancy) l.getAdapter().getItem(i)).getVacancyId());
		return ids;
	}

	private static String text(Activity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Fills the three fields and clicks save, then expects the newest alert to carry the alert
	 * string. Alerts from earlier calls are ignored.
	 */
	private static void check(Activity a, String first, String last, String phone, int alert) {
		((EditText) a.findViewById(R.id.firstname)).setText(first);
		((EditText) a.findViewById(R.id.lastname)).setText(last);
		((EditText) a.findViewById(R.id.phone)).setText(phone);
		a.findViewById(R.id.save).performClick();
		assertEquals(a.getString(alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static void pick(Activity root, int box, int row) {
		root.findViewById(box).performClick();
		// The box opens an alert whose view is a ListView. row is the position clicked in it.
		shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(row);
	}

	@Test
	public void profileButtonOpensTabsWhoseListsDropWhatACardUndid() throws Exception {
		User u = new User("Анна", "Петрова");
		u.setPhone("9161234567");
		u.setBirthYear(1990);
		User.storeUser(u);
		// Seeds favourites 1 and 4 and a response to 1. The tabs should then list [1] under
		// responses and two ids under favourites.
		post("favorites/1");
		post("favorites/4");
		post("vacancies/1/response");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.userProfile).performClick();
		// Built from the intent that the profile button started, so the pager runs with the extras
		// MainActivity gives it.
		ActivityController<ProfileViewPagerActivity> c = Robolectric.buildActivity(ProfileViewPagerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		ProfileViewPagerActivity a = c.get();
		ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.titles)).getChildAt(0);
		assertEquals("Профиль", text(a, R.id.title));
		tabs.getChildAt(2).performClick();
		assertEquals("Отклики", text(a, R.id.title));
		ListView responses = page(a, 2);
		tabs.getChildAt(1).performClick();
		assertEquals("Избранное", text(a, R.id.title));
		ListView favorites = page(a, 1);
		assertEquals(Arrays.asList(1L), ids(responses));
		assertEquals(2, ids(favorites).size());

		// Opens the card of vacancy 1 at its current list position. The pager is paused as it
		// would be when the card covers it.
		favorites.performItemClick(null, ids(favorites).indexOf(1L), 0);
		c.pause();
		ActivityController<VacancyActivity> card = Robolectric.buildActivity(VacancyActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		card.get().findViewById(R.id.add_in_favorite).performClick();
		card.get().findViewById(R.id.response1).performClick();
		Map<Long, Vacancy> all = VacancyManagerEx.getInstance().getAllVacancies();
		// The card's two buttons undo the favourite and the response. The test waits until both
		// flags are off on vacancy 1 in the shared vacancy map.
		Harness.waitFor(() -> !all.get(1L).getIsFavorite() && !all.get(1L).getIsResponded());
		card.pause().stop().destroy();
		// After resuming, the same list views must no longer show vacancy 1: favourites keep only
		// 4 and responses are empty.
		c.resume();
		assertEquals(Arrays.asList(4L), ids(favorites));
		assertTrue(ids(responses).isEmpty());
		c.pause();
	}

	@Test
	public void formShowsStoredThenServerProfileAndSaveStoresPostsAndCloses() throws Exception {
		// The server profile deliberately differs from the stored one. After create, the stored
		// name shows. Once the activity starts and resumes, the server's values replace it, with
		// citizenship 3 shown as "Белорусское".
		post("mobileuser/profile", "firstname", "Мария", "lastname", "Иванова", "phone", "9161234567",
				"birthday", "1985", "gender", "2", "citizenship_id", "3");
		User.storeUser(new User("Анна", "Петрова"));
		ActivityController<EditProfileActivity> c = Robolectric.buildActivity(EditProfileActivity.class).create();
		EditProfileActivity a = c.get();
		assertEquals("Анна", text(a, R.id.firstname));
		c.start().resume().visible();
		Harness.waitFor(() -> text(a, R.id.firstname).equals("Мария"));
		assertEquals("1985", text(a, R.id.year));
		assertEquals("Белорусское", text(a, R.id.citizenship));

		// Year row 1 is expected to be the current year minus 17, and citizenship row 1 has id 2.
		// Saving must store these with the server's last name and gender 2 read as FEMALE, then
		// finish the activity.
		pick(a, R.id.yearBox, 1);
		pick(a, R.id.citizenshipBox, 1);
		int year = Calendar.getInstance().get(Calendar.YEAR) - 17;
		assertEquals(Integer.toString(year), text(a, R.id.year));
		a.findViewById(R.id.save).performClick();
		Harness.waitFor(a::isFinishing);
		User s = User.getUser();
		assertEquals("Иванова", s.getLastname());
		assertEquals(User.Gender.FEMALE, s.getGender());
		assertEquals(year, s.getBirthYear());
		assertEquals(2, s.getCitizenship().getId());
		c.pause();
	}

	@Test
	public void genderLabelsToggleAndSaveReportsTheFirstFailingCheck() throws Exception {
		User.storeUser(new User("Анна", ""));
		ActivityController<EditProfileActivity> c = Robolectric.buildActivity(EditProfileActivity.class).setup();
		EditProfileActivity a = c.get();
		// Waits for the form to show an empty first name before checking the toggles.
		Harness.waitFor(() -> text(a, R.id.firstname).isEmpty());
		TextView male = (TextView) a.findViewById(R.id.gender_male), female = (TextView) a.findViewById(R.id.gender_female);
		// A chosen label takes its own colour (pink or blue) and the other turns light gray.
		female.performClick();
		assertEquals(a.getResources().getColor(R.color.profile_pink), female.getCurrentTextColor());
		assertEquals(a.getResources().getColor(R.color.profile_gray_light), male.getCurrentTextColor());
		male.performClick();
		assertEquals(a.getResources().getColor(R.color.profile_blue), male.getCurrentTextColor());

		// The order fixes which check wins. All fields empty gives the all-fields alert. An
		// 8-digit phone fails even with both names filled, and a 9-digit phone passes on to the
		// last-name check, then the first-name check. Only with all three filled and no year is
		// the birth-year alert shown.
		check(a, "", "", "", R.string.alert_all_fields_requried);
		check(a, "А", "Б", "12345678", R.string.alert_phone);
		check(a, "А", "", "123456789", R.string.alert_lastname);
		check(a, "", "Б", "123456789", R.string.alert_firstname);
		check(a, "А", "Б", "123456789", R.string.alert_birthyear);
		// With a year picked, empty fields no longer give the all-fields alert. The phone alert
		// comes first instead.
		pick(a, R.id.yearBox, 0);
		check(a, "", "", "", R.string.alert_phone);
		c.pause();
	}

	@Test
	public void storedUserReadsBackAndKeepsValuesANullLeaves() {
		// With nothing stored, getUser still returns a User: empty strings, YEAR_NONE, UNKNOWN
		// gender, no image URL and citizenship id 0.
		User none = User.getUser();
		assertEquals("", none.getFirstname() + none.getPhone() + none.getEmail());
		assertEquals(User.YEAR_NONE, none.getBirthYear());
		assertEquals(User.Gender.UNKNOWN, none.getGender());
		assertNull(none.getImageUrl());
		assertEquals(0, none.getCitizenship().getId());

		User u = new User("Анна", "Петрова");
		u.setEmail("a@b.ru");
		u.setPhone("9161234567");
		u.setImageUrl("http://x/p.png");
		u.setBirthYear(1990);
		u.setGender(User.Gender.FEMALE);
		u.setCitizenship(new Citizenship(2, "Украинское"));
		User.storeUser(u);
		// Storing a user built from names only is expected to keep the earlier email, phone and
		// image URL. Birth year returns to YEAR_NONE, gender reads MALE and citizenship is titled
		// "Российское".
		User.storeUser(new User("Иван", "Сидоров"));
		User s = User.getUser();
		assertEquals("Иван Сидоров a@b.ru 9161234567 http://x/p.png", s.getFirstname() + " " + s.getLastname() + " "
				+ s.getEmail() + " " + s.getPhone() + " " + s.getImageUrl());
		assertEquals(User.YEAR_NONE, s.getBirthYear());
		assertEquals(User.Gender.MALE, s.getGender());
		assertEquals("Российское", s.getCitizenship().getTitle());
	}
}
