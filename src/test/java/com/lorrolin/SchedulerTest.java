/*
 * Drives the Scheduler activity through its options menu, item dialogs, time pickers and day
 * buttons. It checks the schedule_profile rows in the database and the text of the list rows.
 * rows() condenses a schedule's rows into one string, and addItem() and pick() click through the
 * dialogs that dialog() returns. Robolectric shows one dialog at a time, so each helper acts on
 * the newest one.
 */
package com.lorrolin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SchedulerTest extends AppTestCase {
	/**
	 * Menu id that opens the dialog for a new timed item on the shown schedule.
	 */
	private static final int NEW_ITEM = Menu.FIRST + 99;

	/**
	 * Groups the schedule's rows by start, stop and profile, counts each group and joins them by
	 * start. For example, seven rows with start -1, stop -1 and profile 1 give "7x-1--1:1". A
	 * schedule with no rows gives null.
	 */
	private String rows(int schedule) {
		Cursor c = db().rawQuery("select group_concat(n) from (select count(*) || 'x' || start || '-' || stop || ':' || profile as n from schedule_profile where schedule_id = ? group by start, stop, profile order by start)",
				new String[] { String.valueOf(schedule) });
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	// picks a time with the item dialog's start or stop button
	private static void pick(AlertDialog item, int button, int hour, int minute) {
		// The start or stop button opens a TimePickerDialog, which is now the newest dialog; its
		// positive button stores the time in the item dialog.
		click(item.findViewById(button));
		TimePickerDialog picker = (TimePickerDialog)dialog();
		picker.updateTime(hour, minute);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	// the colour of a day button's background
	private static int colour(View day) {
		// getCurrent() picks the drawable for the button's present state, so a selected and an
		// unselected day compare differently.
		return ((GradientDrawable)day.getBackground().getCurrent()).getColor().getDefaultColor();
	}

	// a new item on every day but the unticked ones
	private static void addItem(Scheduler a, int start, int stop, int... untick) {
		shadowOf(a).clickMenuItem(NEW_ITEM);
		AlertDialog item = dialog();
		// Minutes are split into hour and minute; 570 becomes 9:30.
		pick(item, R.id.start, start / 60, start % 60);
		pick(item, R.id.stop, stop / 60, stop % 60);
		for (int day : untick)
			click(item.findViewById(day));
		click(item.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void newScheduleAndItemsAreStoredAndListed() {
		// Forces the 24-hour clock, so the list shows "09:00 - 17:00" and not a 12-hour form.
		Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "24");
		Scheduler a = Robolectric.buildActivity(Scheduler.class).setup().get();
		shadowOf(a).clickMenuItem(Menu.FIRST);
		((EditText)shadowOf(dialog()).getView()).setText("Work");
		press(DialogInterface.BUTTON_POSITIVE);
		// A new schedule holds seven rows with no times and profile 1, which the list shows as a
		// single DEFAULT row for Normal.
		assertEquals("7x-1--1:1", rows(1));
		assertEquals(1, a.getListView().getCount());
		assertEquals("DEFAULT", rowText(a.getListView(), 0, android.R.id.text1));
		assertEquals("Normal", rowText(a.getListView(), 0, R.id.text3));

		// an item on Monday and Wednesday only
		addItem(a, 9 * 60, 17 * 60, R.id.sun, R.id.tue, R.id.thu, R.id.fri, R.id.sat);
		// Only the two ticked days get a row, each from 540 to 1020 minutes.
		assertEquals("7x-1--1:1,2x540-1020:1", rows(1));

		// each of its days lists it with both days; the shown day's button has its own colour
		click(a.findViewById(R.id.wed));
		assertEquals("09:00 - 17:00", rowText(a.getListView(), 1, android.R.id.text1));
		assertEquals("Mon  Wed", rowText(a.getListView(), 1, R.id.text2));
		click(a.findViewById(R.id.mon));
		assertEquals("Mon  Wed", rowText(a.getListView(), 1, R.id.text2));
		// Clicking Mon selects it, so its colour differs from Wed, which now shares the unselected
		// colour with Tue.
		assertNotEquals(colour(a.findViewById(R.id.mon)), colour(a.findViewById(R.id.wed)));
		assertEquals(colour(a.findViewById(R.id.tue)), colour(a.findViewById(R.id.wed)));

		// editing opens on its days, and moving it leaves no old row
		clickItem(a.getListView(), 1);
		AlertDialog item = dialog();
		int[] days = { R.id.sun, R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri, R.id.sat };
		for (int i = 0; i < days.length; i++)
			assertEquals(days[i] == R.id.mon || days[i] == R.id.wed, ((CheckBox)item.findViewById(days[i])).isChecked());
		pick(item, R.id.start, 19, 0);
		pick(item, R.id.stop, 20, 0);
		click(item.getButton(DialogInterface.BUTTON_POSITIVE));
		// Editing rewrites both rows in place, so the count stays 2 and no 540-1020 row remains.
		assertEquals("7x-1--1:1,2x1140-1200:1", rows(1));

		// a second schedule is shown while the spinner's list draws the first; the rename is of the shown one
		shadowOf(a).clickMenuItem(Menu.FIRST);
		// The name dialog is accepted without typing, so the second schedule keeps the default
		// name that the rename dialog then shows.
		press(DialogInterface.BUTTON_POSITIVE);
		Spinner schedules = (Spinner)a.findViewById(R.id.schedule);
		// Building a drop-down view moves the adapter to the first schedule, yet the rename must
		// still target schedule 2, the one shown.
		schedules.getAdapter().getDropDownView(0, null, schedules);
		shadowOf(a).clickMenuItem(Menu.FIRST + 3);
		assertEquals("My Automatic Profile", ((EditText)shadowOf(dialog()).getView()).getText().toString());
		((EditText)shadowOf(dialog()).getView()).setText("Office");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, db().query("schedule", null, "_id = 2 and name = 'Office'", null, null, null, null).getCount());
	}

	@Test
	public void anItemReplacesTheRowsItOverlapsAndStopMustFollowStart() {
		Scheduler a = Robolectric.buildActivity(Scheduler.class).setup().get();
		shadowOf(a).clickMenuItem(Menu.FIRST);
		press(DialogInterface.BUTTON_POSITIVE);
		addItem(a, 9 * 60, 10 * 60);
		addItem(a, 10 * 60, 11 * 60);
		// A stop of 0 (midnight) is stored as 1440, the end of the day.
		addItem(a, 12 * 60, 0);
		assertEquals("7x-1--1:1,7x540-600:1,7x600-660:1,7x720-1440:1", rows(1));

		// 9:30-10:30 overlaps the first two; the midnight row is left
		addItem(a, 9 * 60 + 30, 10 * 60 + 30);
		assertEquals("7x-1--1:1,7x570-630:1,7x720-1440:1", rows(1));

		// A stop of 840 before a start of 900 is refused with a toast, and the stored rows must
		// not change.
		addItem(a, 15 * 60, 14 * 60);
		assertEquals("Stop time should be greater then start time. Operation canceled", ShadowToast.getTextOfLatestToast());
		assertEquals("7x-1--1:1,7x570-630:1,7x720-1440:1", rows(1));
	}

	@Test
	public void itemsAreEditedDeletedAndCleared() {
		int quiet = addProfile("Quiet", Action.SILENT, 0, false);
		int work = addSchedule("Work", 1, 9 * 60, 17 * 60, 1);
		Scheduler a = Robolectric.buildActivity(Scheduler.class, new android.content.Intent().putExtra("schedule", work)).setup().get();
		// The list shows two rows, the DEFAULT row and the 9:00-17:00 item.
		assertEquals(2, a.getListView().getCount());

		// the default row takes another profile, picked while the list's cursor stands on the other row
		long id = a.getListView().getItemIdAtPosition(0);
		// Reading row 1 moves the list's cursor there. The click on row 0 by its id must still
		// edit the default row, not the row under the cursor.
		rowText(a.getListView(), 1, R.id.text3);
		a.getListView().performItemClick(null, 0, id);
		idle();
		AlertDialog item = dialog();
		((android.widget.Spinner)item.findViewById(R.id.profile)).setSelection(1);
		click(item.getButton(DialogInterface.BUTTON_POSITIVE));
		// The default row, one row in this schedule, now holds the Quiet profile picked at spinner
		// position 1.
		assertTrue(rows(work).startsWith("1x-1--1:" + quiet + ","));

		// delete the timed row through its context menu
		a.getListView().showContextMenuForChild(a.getListView().getChildAt(1));
		// The cursor is moved to row 0 before the menu choice, so the delete must act on the row
		// that the menu was opened for.
		rowText(a.getListView(), 0, R.id.text3);
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertEquals(1, a.getListView().getCount());
		assertEquals("DEFAULT", rowText(a.getListView(), 0, android.R.id.text1));

		addItem(a, 8 * 60, 9 * 60);
		// Menu.FIRST + 2 is expected to drop the timed rows, and Menu.FIRST + 1 to drop every row,
		// after which rows() gives null.
		shadowOf(a).clickMenuItem(Menu.FIRST + 2);
		assertFalse(rows(work).contains("480-540"));
		shadowOf(a).clickMenuItem(Menu.FIRST + 1);
		assertNull(rows(work));
	}
}
