/*
 * Each call inflates a fresh picker layout and keeps its two pickers in fields, which the OK
 * button's listener later reads through format, so one instance serves one open dialog at a time.
 * The field's text is parsed first so the pickers open on it; cancel leaves the field untouched.
 */
package com.dravodex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a time (type 0, written as H:mm, e.g. "7:00") or a date and time (any other type, written
 * as yyyy-MM-dd H:mm) and writes it into the given EditText. The picker starts at the text already
 * in the field when it can be read, else at the current time.
 */
public class DateTimePickerDialog {

	private final Activity activity;
	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateTimePickerDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Builds the dialog and returns it already showing; the same type must drive parsing, picker
	 * visibility and formatting, which is why the listener captures it.
	 */
	public AlertDialog dateTimePickDialog(final EditText inputDate, final int type) {
		LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.time, null);
		datePicker = (DatePicker) layout.findViewById(R.id.datepicker);
		timePicker = (TimePicker) layout.findViewById(R.id.timepicker);
		// 24-hour mode keeps the hour read back by format in 0..23, matching the H part of the
		// output.
		timePicker.setIs24HourView(true);

		Calendar calendar = Calendar.getInstance();
		String text = inputDate.getText().toString().trim();
		// A blank or unreadable field leaves the calendar at now, so the pickers open on the
		// current date and time.
		parseInto(calendar, text, type);
		if (type == 0) {
			datePicker.setVisibility(View.GONE);
		} else {
			// Calendar months are 0-based, as DatePicker expects; no change listener is given
			// because the value is only read on OK.
			datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), null);
		}
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(type == 0 ? "选择时间" : "选择日期和时间")
				.setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing focus commits a value still being typed into the picker's text
						// field before it is read.
						timePicker.clearFocus();
						inputDate.setText(format(type));
					}
				})
				.setNegativeButton("取消", null)
				.show();
		return dialog;
	}

	/**
	 * Hour 7 and minute 5 give "7:05"; with a date, the year is padded to four digits and month
	 * and day to two, and 1 is added because getMonth is 0-based.
	 */
	private String format(int type) {
		String time = String.format(Locale.US, "%d:%02d", timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());
		if (type == 0) {
			return time;
		}
		datePicker.clearFocus();
		return String.format(Locale.US, "%04d-%02d-%02d ", datePicker.getYear(), datePicker.getMonth() + 1,
				datePicker.getDayOfMonth()) + time;
	}

	/**
	 * Reads "H:mm" (type 0) or "yyyy-MM-dd H:mm" into the calendar; unreadable text is ignored.
	 */
	private static void parseInto(Calendar calendar, String text, int type) {
		// Too few parts, non-digits or a missing minute throw an index or number exception and
		// land in the catch; a date already set before the time failed stays set, so a valid date
		// with no time keeps that date at the current time.
		try {
			String time = text;
			if (type != 0) {
				String[] parts = text.split(" ");
				String[] date = parts[0].split("-");
				calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
				time = parts.length > 1 ? parts[1] : "";
			}
			String[] hm = time.split(":");
			int hour = Integer.parseInt(hm[0].trim());
			int minute = Integer.parseInt(hm[1].trim());
			// An out-of-range time such as 25:00 is skipped rather than rolled into the next day,
			// which Calendar's lenient set would do.
			if (hour >= 0 && hour < 24 && minute >= 0 && minute < 60) {
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
			}
		} catch (RuntimeException e) {
			// not a time: keep the current one
		}
	}
}
