/*
 * Checks the schedule chooser: a long press opens Scheduler for that schedule, the Scheduler
 * button opens it too, a tap stores the schedule under "automatic" and finishes, and a reopened
 * chooser marks that row Active.
 */
package com.lorrolin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AutomaticChooserTest extends AppTestCase {
	@Test
	public void choosingAScheduleMakesItsProfileActive() {
		int quiet = addProfile("Quiet", Action.SILENT, 0, false);
		// Both schedules have only a default row, so the chosen one's profile is active at any
		// hour and no noon() is needed.
		addSchedule("Home", 1, -1, -1, 0);
		int work = addSchedule("Work", quiet, -1, -1, 0);
		prefs().edit().putInt("profile", 1).commit();
		AutomaticChooser a = Robolectric.buildActivity(AutomaticChooser.class).setup().get();
		assertEquals(2, a.getListView().getCount());

		// Called straight on the listener with a null view; position 1 is the second schedule,
		// Work.
		a.getListView().getOnItemLongClickListener().onItemLongClick(a.getListView(), null, 1, 0);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(Scheduler.class.getName(), edit.getComponent().getClassName());
		assertEquals(work, edit.getIntExtra("schedule", -1));
		click(withText(a, "Scheduler"));
		assertEquals(Scheduler.class.getName(), started(a));

		clickItem(a.getListView(), 1);
		assertEquals(work, prefs().getInt("automatic", -1));
		assertEquals(quiet, ConfigData.activeProfile(app()));
		assertTrue(a.isFinishing());

		AutomaticChooser b = Robolectric.buildActivity(AutomaticChooser.class).setup().get();
		assertEquals("Active", rowText(b.getListView(), 1, R.id.text2));
		click(withText(b, "Close"));
		assertTrue(b.isFinishing());
	}
}
