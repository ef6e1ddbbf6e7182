/*
 * Drives DatePickerDialog's wheels with synthetic finger drags under Robolectric and reads back
 * the cell on each wheel's middle line. Each test shows a dialog on an activity from
 * MessengerTest.start and fetches wheels from the latest dialog after running the main looper. It
 * then drags them by whole cells and checks centred labels, selected indexes, day counts and the
 * time handed over on Done.
 */
package com.evvalin.alerts;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvalin.utils.CenteredListView;
import com.galvidex.android.R;
import com.galvidex.android.ui.FilteredListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The wheel pickers of DatePickerDialog, driven by finger drags. */
@RunWith(RobolectricTestRunner.class)
public class DatePickerDialogTest {
	private FilteredListActivity activity;
	/**
	 * One-slot array so the anonymous listener can store the picked time; it stays 0 until Done is
	 * pressed.
	 */
	private final long[] picked = new long[1];
	private final DatePickerDialog.OnDateSelectedListener listener = new DatePickerDialog.OnDateSelectedListener() {
		public void onDateSelected(long time) {
			picked[0] = time;
		}
	};

	@Before
	public void start() throws Exception {
		activity = MessengerTest.start().get();
	}

	private static CenteredListView wheel(int id) {
		// Runs pending main-looper work first, so the dialog just shown is laid out before its
		// wheel is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return (CenteredListView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** Drags by whole cells (positive: finger up, to later cells) and lifts without a fling. */
	private static void drag(CenteredListView w, int cells) {
		// Adds the touch slop in the drag's own direction, so the move passes the slop by exactly
		// the given cells. Example: cells -2, cell height 48 and slop 8 give dy -104, and the
		// finger moves down from 70 to 174.
		int dy = cells * w.getCellHeight() + Integer.signum(cells) * ViewConfiguration.get(w.getContext()).getScaledTouchSlop();
		long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 70, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 70 - dy, 0));
		// A second move to the same spot much later leaves the finger at rest before it lifts, so
		// the release carries no fling speed.
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, 70 - dy, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 10, 70 - dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The label of the cell under the wheel's middle line. */
	private static String centre(CenteredListView w) {
		ViewGroup cells = (ViewGroup) w.getChildAt(0);
		// Middle line in content coordinates: scroll offset plus half the visible height.
		int middle = w.getScrollY() + w.getHeight() / 2;
		for (int i = 0; i < cells.getChildCount(); i++) {
			View c = cells.getChildAt(i);
			// Each cell is placed by its top margin and spans one cell height from there.
			int top = ((ViewGroup.MarginLayoutParams) c.getLayoutParams()).topMargin;
			if (top <= middle && middle < top + w.getCellHeight())
				return ((TextView) c).getText().toString();
		}
		return null;
	}

	private static void done() {
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pickingAMonthTrimsTheDaysAndDoneHandsThePickedDate() {
		// Starts on the last day of March in a leap year; going back to February must pull the day
		// down to 29.
		DatePickerDialog.showForDate(activity, new GregorianCalendar(2020, Calendar.MARCH, 31).getTimeInMillis(), listener);
		CenteredListView days = wheel(R.id.dayPicker), months = wheel(R.id.monthPicker);
		assertEquals("31", centre(days));
		assertEquals("Март", centre(months));
		drag(months, -1);
		assertEquals(29, days.getAdapter().getCount());
		assertEquals("29", centre(days));
		drag(days, -2);
		drag(months, 2);
		assertEquals(30, days.getAdapter().getCount());
		// Day 27, picked in February, fits April's 30 days and stays.
		assertEquals("27", centre(days));
		done();
		// The handed time is the chosen day at 00:00:01, not at midnight.
		assertEquals(new GregorianCalendar(2020, Calendar.APRIL, 27, 0, 0, 1).getTimeInMillis(), picked[0]);
	}

	@Test
	public void timeWheelsStartAtTheGivenTimeAndKeepItAcrossADayChange() {
		Calendar c = new GregorianCalendar();
		c.add(Calendar.DAY_OF_YEAR, 3);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 15);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		DatePickerDialog.showForTime(activity, c.getTimeInMillis(), listener);
		CenteredListView days = wheel(R.id.dayPicker);
		// The day wheel's index counts days from today, so three days ahead is index 3.
		assertEquals(3, days.getSelectedIndex());
		assertEquals("10", centre(wheel(R.id.hourPicker)));
		drag(days, 1);
		// Twenty cells back from minute 15 wraps past 0: 15 - 20 = -5 lands on 55.
		drag(wheel(R.id.minutePicker), -20);
		assertEquals("55", centre(wheel(R.id.minutePicker)));
		done();
		c.add(Calendar.DAY_OF_YEAR, 1);
		c.set(Calendar.MINUTE, 55);
		assertEquals(c.getTimeInMillis(), picked[0]);
	}

	@Test
	public void infiniteWheelsWrapAndTheFiniteDayWheelStopsAtItsEnds() {
		DatePickerDialog.showForDate(activity, new GregorianCalendar(2021, Calendar.JANUARY, 15).getTimeInMillis(), listener);
		CenteredListView months = wheel(R.id.monthPicker);
		drag(months, -1);
		assertEquals("Декабрь", centre(months));
		assertEquals(11, months.getSelectedIndex());
		drag(months, -11);
		assertEquals("Январь", centre(months));
		assertEquals(0, months.getSelectedIndex());
		// Twenty-five cells on from index 0 land on 25 mod 12 = 1.
		drag(months, 25);
		assertEquals(1, months.getSelectedIndex());

		// With DATE_UNKNOWN the day wheel is finite: dragging before its first cell stays at 0,
		// and 200 cells on stops at its last index, 182.
		DatePickerDialog.showForTime(activity, DatePickerDialog.DATE_UNKNOWN, listener);
		CenteredListView days = wheel(R.id.dayPicker);
		drag(days, -2);
		assertEquals(0, days.getSelectedIndex());
		drag(days, 200);
		assertEquals(182, days.getSelectedIndex());

		// A wheel with no adapter must come through a fling and its settling without throwing;
		// nothing is asserted here.
		CenteredListView noAdapter = new CenteredListView(activity);
		noAdapter.setCellHeight(48);
		noAdapter.fling(5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void daysBetweenIsSignedWithinAndAcrossYears() throws Exception {
		// daysBetween is private and static, hence reflection and a null receiver.
		Method m = DatePickerDialog.class.getDeclaredMethod("daysBetween", Calendar.class, Calendar.class);
		m.setAccessible(true);
		Calendar feb1 = new GregorianCalendar(2020, Calendar.FEBRUARY, 1), mar1 = new GregorianCalendar(2020, Calendar.MARCH, 1);
		Calendar dec20 = new GregorianCalendar(2020, Calendar.DECEMBER, 20), jan5 = new GregorianCalendar(2021, Calendar.JANUARY, 5);
		assertEquals(29, m.invoke(null, feb1, mar1));
		assertEquals(-29, m.invoke(null, mar1, feb1));
		// Across the year end: 11 days to the last of December plus 5 into January gives 16;
		// swapping the arguments flips the sign.
		assertEquals(16, m.invoke(null, dec20, jan5));
		assertEquals(-16, m.invoke(null, jan5, dec20));
	}
}
