/*
 * Tests the priority in ConfigData.activeProfile and the times nextSwitchTime returns, with noon()
 * fixing the hour so rows between 08:00 and 14:00 fall before, around or after now.
 */
package com.lorrolin;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConfigDataTest extends AppTestCase {
	@Test
	public void activeProfileIsTemporalThenAutomaticThenManual() {
		noon();
		int a = addProfile("A", Action.RING, 5, false);
		int b = addProfile("B", Action.SILENT, 0, false);
		int c = addProfile("C", Action.VIBRATE, 3, false);
		// Normal exists as id 1, but no "profile" preference is set yet, so nothing is active and
		// there is no name.
		assertEquals(-1, ConfigData.activeProfile(app()));
		assertNull(ConfigData.activeProfileName(app()));

		prefs().edit().putInt("profile", 1).commit();
		assertEquals("Normal", ConfigData.activeProfileName(app()));

		// the timed row that holds now wins over the day's default
		int now = addSchedule("Now", a, 11 * 60, 13 * 60, b);
		prefs().edit().putInt("automatic", now).commit();
		assertEquals(b, ConfigData.activeProfile(app()));
		int later = addSchedule("Later", a, 13 * 60, 14 * 60, b);
		prefs().edit().putInt("automatic", later).commit();
		// The 13:00 to 14:00 row has not begun at noon, so only the default row, a, matches.
		assertEquals(a, ConfigData.activeProfile(app()));

		prefs().edit().putInt("temporal", c).putLong("temporal-stop", System.currentTimeMillis() + 60000).commit();
		assertEquals(c, ConfigData.activeProfile(app()));
		// A past stop makes the temporal id be ignored though it is still stored.
		prefs().edit().putLong("temporal-stop", System.currentTimeMillis() - 1).commit();
		assertEquals(a, ConfigData.activeProfile(app()));

		prefs().edit().putInt("automatic", -1).commit();
		assertEquals(1, ConfigData.activeProfile(app()));
	}

	@Test
	public void nextSwitchTimeIsTheTemporalStopOrTheNextRowBoundary() {
		noon();
		// No temporal and no automatic mode give -1, which is below any current time.
		assertTrue(ConfigData.nextSwitchTime(app()) <= System.currentTimeMillis());

		int work = addSchedule("Work", 1, 13 * 60, 14 * 60, 1);
		// This 08:00 to 09:00 row is already past, so 13:00, the earliest start or stop ahead,
		// wins.
		addScheduleRow(work, 8 * 60, 9 * 60, 1);
		prefs().edit().putInt("automatic", work).commit();
		assertEquals(today(13, 0), ConfigData.nextSwitchTime(app()));

		int lunch = addSchedule("Lunch", 1, 11 * 60, 12 * 60 + 30, 1);
		prefs().edit().putInt("automatic", lunch).commit();
		// 11:00 has passed; the 12:30 stop is the only boundary ahead.
		assertEquals(today(12, 30), ConfigData.nextSwitchTime(app()));

		// nothing left today: midnight
		int morning = addSchedule("Morning", 1, 8 * 60, 9 * 60, 1);
		prefs().edit().putInt("automatic", morning).commit();
		// Both boundaries precede noon, so next stays 24 * 60 and the result is the start of
		// tomorrow.
		assertEquals(today(0, 0) + 24 * 60 * 60000L, ConfigData.nextSwitchTime(app()));

		long stop = System.currentTimeMillis() + 60000;
		prefs().edit().putInt("temporal", 1).putLong("temporal-stop", stop).commit();
		assertEquals(stop, ConfigData.nextSwitchTime(app()));
	}
}
