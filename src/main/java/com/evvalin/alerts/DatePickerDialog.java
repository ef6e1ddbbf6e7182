/*
 * Shows two wheel-style picker dialogs built from CenteredListView columns and reports the chosen
 * moment as epoch milliseconds through OnDateSelectedListener. showForDate edits one Calendar
 * through a day column and a month column. showForTime edits another through a day, an hour and a
 * minute column. Each column's selection callback writes straight into its dialog's calendar, and
 * the Done button passes that calendar's current millis to the listener, while Cancel closes
 * without calling it. daysBetween turns a stored time into the index of the time dialog's day
 * column.
 */
package com.evvalin.alerts;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evvalin.alerts.Messenger.MessageBuilder;
import com.evvalin.utils.CenteredListView;
import com.evvalin.utils.CenteredListView.OnItemSelectedListener;
import com.evvalin.utils.DIPConvertor;
import com.galvidex.android.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DatePickerDialog {
	public interface OnDateSelectedListener {
		public void onDateSelected(long time);
	}

	/**
	 * Sentinel passed as initialTime when there is no prior value; showForDate then starts twenty
	 * years before now and showForTime starts at the current moment.
	 */
	public static final long DATE_UNKNOWN = Long.MIN_VALUE;

	private DatePickerDialog() {
	}

	/**
	 * Returns a new array holding the first newLenght entries; a newLenght above oldArray's length
	 * makes System.arraycopy throw IndexOutOfBoundsException. Used to cut the 31 day labels down
	 * to one month's length.
	 */
	private static String[] copyOf(String[] oldArray, int newLenght) {
		String[] newArray = new String[newLenght];
		System.arraycopy(oldArray, 0, newArray, 0, newLenght);
		return newArray;
	}

	/**
	 * Shows the day-and-month picker. The calendar starts at initialTime, or the DATE_UNKNOWN
	 * default, and the column callbacks update it in place, so Done reports the last selected day
	 * and month with the year and time of day of the start value.
	 */
	public static void showForDate(final Context context, long initialTime, final OnDateSelectedListener listener) {
		MessageBuilder builder = new MessageBuilder();

		// Labels "1" to "31"; each month shows only a prefix of this array.
		String[] days = new String[31];
		for (int i = 0, d = 1; i < 31; i++, d++) {
			days[i] = Integer.toString(d);
		}

		String[] months = new String[] { context.getString(R.string.january), context.getString(R.string.february), context.getString(R.string.march),
				context.getString(R.string.april), context.getString(R.string.may), context.getString(R.string.june), context.getString(R.string.july),
				context.getString(R.string.august), context.getString(R.string.september), context.getString(R.string.october),
				context.getString(R.string.november), context.getString(R.string.december) };

		final Calendar calendar = new GregorianCalendar();
		// If the current year is Y, these 86 labels run from Y-99 through Y-14.
		String[] years = new String[86];
		int startYear = calendar.get(Calendar.YEAR) - 99;
		for (int i = 0, y = startYear; i < 86; i++, y++) {
			years[i] = Integer.toString(y);
		}

		if (initialTime == DATE_UNKNOWN) {
			calendar.add(Calendar.YEAR, -20);
		} else {
			calendar.setTimeInMillis(initialTime);
		}
		calendar.set(Calendar.SECOND, 1);

		// Offset of the start year into the year labels, clamped to 0..85 so years outside that
		// span map to the first or last label.
		int selectedYear = Math.max(0, Math.min(85, calendar.get(Calendar.YEAR) - startYear));
		final int selectedMonth = calendar.get(Calendar.MONTH);
		// Zero-based, so the 1st of the month is index 0.
		final int selectedDay = calendar.get(Calendar.DAY_OF_MONTH) - 1;

		ViewGroup v = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.date_picker_dialog, null);

		final CenteredListView dayPicker = (CenteredListView) v.findViewById(R.id.dayPicker);

		dayPicker.setInfinite(true);
		// Sized by the start month, e.g. 30 labels when the start date is in April.
		dayPicker.setAdapter(new ArrayAdapter<String>(context, R.layout.white_cell, copyOf(days, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))));
		dayPicker.setCellHeight(DIPConvertor.dptopx(48));
		dayPicker.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(CenteredListView listView, int selectedIndex) {
				// Index 0 is day 1, so the calendar's day of month follows the column directly.
				calendar.set(Calendar.DATE, selectedIndex + 1);
			}
		});
		dayPicker.setSelectedIndex(selectedDay);

		final CenteredListView monthPicker = (CenteredListView) v.findViewById(R.id.monthPicker);
		monthPicker.setInfinite(true);
		monthPicker.setAdapter(new ArrayAdapter<String>(context, R.layout.white_cell, months));
		monthPicker.setCellHeight(DIPConvertor.dptopx(48));
		monthPicker.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(CenteredListView listView, int selectedIndex) {
				// Read before the day column is rebuilt below, so the user's day survives a month
				// change where it fits.
				int previousSelectedIndex = dayPicker.getSelectedIndex();

				// Day is set to 1 before the month changes so a lenient Calendar cannot roll over,
				// e.g. 31 January moved to February would otherwise land in March.
				calendar.set(Calendar.DATE, 1);
				calendar.set(Calendar.MONTH, selectedIndex);
				String[] newDays = copyOf(days, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				dayPicker.setAdapter(new ArrayAdapter<String>(context, R.layout.white_cell, newDays));

				// Clamps the old day to the new month, e.g. index 30 (the 31st) in a 30-day month
				// becomes 29, the 30th.
				if (previousSelectedIndex >= newDays.length) {
					previousSelectedIndex = newDays.length - 1;
				}
				dayPicker.setSelectedIndex(previousSelectedIndex);
				// Writes the clamped day back, since the calendar was left on day 1 above.
				calendar.set(Calendar.DATE, previousSelectedIndex + 1);
			}
		});
		// Set only after the day column exists, because the month callback rebuilds that column
		// and reads its selection.
		monthPicker.setSelectedIndex(selectedMonth);

		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Millis of the calendar as last edited, interpreted in the device's default time
				// zone.
				listener.onDateSelected(calendar.getTimeInMillis());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		new MyAlertDialog(context, builder.create(), v).show();
	}

	/**
	 * Negative when day1 is later. Across years it counts the rest of the earlier year plus the
	 * later date's day-of-year, so Dec 31 to Jan 1 gives 365 - 365 + 1 = 1. Days of any whole
	 * years in between are not added.
	 */
	private static int daysBetween(Calendar day1, Calendar day2) {
		if (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR)) {
			return day2.get(Calendar.DAY_OF_YEAR) - day1.get(Calendar.DAY_OF_YEAR);
		}

		final Calendar earlier;
		final Calendar later;
		final int startSign;
		if (day1.after(day2)) {
			earlier = day2;
			later = day1;
			startSign = -1;
		} else {
			earlier = day1;
			later = day2;
			startSign = 1;
		}

		int tally = 0;
		tally += earlier.getActualMaximum(Calendar.DAY_OF_YEAR) - earlier.get(Calendar.DAY_OF_YEAR);
		tally += (later.get(Calendar.DAY_OF_YEAR));

		return tally * startSign;
	}

	/**
	 * Shows a day, hour and minute picker covering today and the following 182 days. selectedDate
	 * holds the chosen moment: the day callback rebuilds it from midnight today plus the index,
	 * and the hour and minute callbacks set those fields, so Done reports the last combination
	 * selected.
	 */
	public static void showForTime(final Context context, long initialTime, final OnDateSelectedListener listener) {
		MessageBuilder builder = new MessageBuilder();

		// Day labels use the "EE d MMM" pattern with month and weekday abbreviations replaced by
		// string resources, so only the pattern itself comes from this locale.
		Locale russian = new Locale("ru_RU");
		final SimpleDateFormat formatter = new SimpleDateFormat("EE d MMM", russian);
		formatter.setTimeZone(TimeZone.getDefault());
		DateFormatSymbols dfs = new DateFormatSymbols(russian);
		List<String> monthName = new ArrayList<String>(12);
		monthName.add(context.getString(R.string.january_short));
		monthName.add(context.getString(R.string.february_short));
		monthName.add(context.getString(R.string.march_short));
		monthName.add(context.getString(R.string.april_short));
		monthName.add(context.getString(R.string.may_short));
		monthName.add(context.getString(R.string.june_short));
		monthName.add(context.getString(R.string.july_short));
		monthName.add(context.getString(R.string.august_short));
		monthName.add(context.getString(R.string.september_short));
		monthName.add(context.getString(R.string.october_short));
		monthName.add(context.getString(R.string.november_short));
		monthName.add(context.getString(R.string.december_short));
		// Filled at the Calendar.SUNDAY (1) to Calendar.SATURDAY (7) positions that
		// DateFormatSymbols uses for weekdays; position 0 stays empty.
		String[] shortDayNames = new String[8];
		shortDayNames[2] = context.getString(R.string.monday_short);
		shortDayNames[3] = context.getString(R.string.tuesday_short);
		shortDayNames[4] = context.getString(R.string.wednesday_short);
		shortDayNames[5] = context.getString(R.string.thursday_short);
		shortDayNames[6] = context.getString(R.string.friday_short);
		shortDayNames[7] = context.getString(R.string.saturday_short);
		shortDayNames[1] = context.getString(R.string.sunday_short);
		dfs.setShortMonths(monthName.toArray(new String[0]));
		dfs.setShortWeekdays(shortDayNames);
		formatter.setDateFormatSymbols(dfs);

		// 183 entries: "today", "tomorrow", then formatted dates starting two days ahead, so index
		// i is always i days after today.
		String[] days = new String[366 - 183];
		final Calendar now = new GregorianCalendar();
		final long nowMs = now.getTimeInMillis();
		// Midnight today in the default time zone; every day index counts from here.
		final Calendar baseTime = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		days[0] = context.getString(R.string.today);
		days[1] = context.getString(R.string.tomorrow);
		now.add(Calendar.DAY_OF_YEAR, 2);
		for (int i = 2; i < days.length; i++) {
			days[i] = formatter.format(now.getTime());
			now.add(Calendar.DAY_OF_YEAR, 1);
		}
		// Restores now after the loop advanced it through the list.
		now.setTimeInMillis(nowMs);

		String[] hours = new String[24];
		for (int i = 0; i < hours.length; i++) {
			hours[i] = Integer.toString(i);
		}

		String[] minutes = new String[60];
		for (int i = 0; i < minutes.length; i++) {
			minutes[i] = Integer.toString(i);
		}

		final Calendar selectedDate = new GregorianCalendar();
		if (initialTime != DATE_UNKNOWN) {
			selectedDate.setTimeInMillis(initialTime);
		} else {
			selectedDate.setTimeInMillis(nowMs);
		}

		// Day index of the start time, clamped to 0..182, so past times select today and times
		// beyond the list select its last day. E.g. a start three days from now in the same year
		// gives 3.
		int selectedDayIndex = daysBetween(baseTime, selectedDate);
		if (selectedDayIndex < 0) {
			selectedDayIndex = 0;
		}
		if (selectedDayIndex > days.length - 1) {
			selectedDayIndex = days.length - 1;
		}
		final int selectedHourIndex = selectedDate.get(Calendar.HOUR_OF_DAY);
		final int selectedMinuteIndex = selectedDate.get(Calendar.MINUTE);

		ViewGroup v = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.date_time_picker_dialog, null);

		final CenteredListView dayPicker = (CenteredListView) v.findViewById(R.id.dayPicker);

		dayPicker.setInfinite(false);
		dayPicker.setAdapter(new ArrayAdapter<String>(context, R.layout.white_cell, days));
		dayPicker.setCellHeight(DIPConvertor.dptopx(48));
		dayPicker.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(CenteredListView listView, int selectedIndex) {

				// Hour and minute are read first because resetting to baseTime sets them to
				// midnight; they are then reapplied on the new day, while seconds and milliseconds
				// stay at baseTime's zero.
				final int hour = selectedDate.get(Calendar.HOUR_OF_DAY);
				final int minute = selectedDate.get(Calendar.MINUTE);

				selectedDate.setTimeInMillis(baseTime.getTimeInMillis());
				selectedDate.add(Calendar.DAY_OF_YEAR, selectedIndex);
				selectedDate.set(Calendar.HOUR_OF_DAY, hour);
				selectedDate.set(Calendar.MINUTE, minute);
			}
		});
		dayPicker.setSelectedIndex(selectedDayIndex);

		final CenteredListView hourPicker = (CenteredListView) v.findViewById(R.id.hourPicker);
		hourPicker.setInfinite(true);
		hourPicker.setAdapter(new ArrayAdapter<String>(context, R.layout.white_cell, hours));
		hourPicker.setCellHeight(DIPConvertor.dptopx(48));
		hourPicker.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(CenteredListView listView, int selectedIndex) {
				selectedDate.set(Calendar.HOUR_OF_DAY, selectedIndex);
			}
		});
		hourPicker.setSelectedIndex(selectedHourIndex);

		CenteredListView minutePicker = (CenteredListView) v.findViewById(R.id.minutePicker);
		minutePicker.setInfinite(true);
		minutePicker.setAdapter(new ArrayAdapter<String>(context, R.layout.white_cell, minutes));
		minutePicker.setCellHeight(DIPConvertor.dptopx(48));
		minutePicker.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(CenteredListView listView, int selectedIndex) {
				selectedDate.set(Calendar.MINUTE, selectedIndex);
			}
		});
		minutePicker.setSelectedIndex(selectedMinuteIndex);

		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onDateSelected(selectedDate.getTimeInMillis());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		new MyAlertDialog(context, builder.create(), v).show();
	}
}
