/*
 * Robolectric tests that send the ProfileChange and boot broadcasts and then read the shared
 * preferences and the shadow alarm manager to see what the receivers did. Each step first writes
 * the preference keys "profile", "temporal", "temporal-stop" and "automatic", then sends the
 * broadcast and idles. The expected results are that an ended temporal profile is cleared to -1
 * and an alarm is set one second after the next switch.
 */
package com.lorrolin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ReceiversTest extends AppTestCase {
	/**
	 * Sends an explicit broadcast to ProfileChange and calls idle() so the receiver has run before
	 * the asserts read what it wrote.
	 */
	private void profileChange() {
		app().sendBroadcast(new Intent(app(), ProfileChange.class));
		idle();
	}

	@Test
	public void profileChangeDropsAnEndedTemporalProfileAndArmsTheNextSwitch() {
		noon();
		int quiet = addProfile("Quiet", Action.SILENT, 0, false);
		// ended, though its profile stays the active one
		prefs().edit().putInt("profile", quiet).putInt("temporal", quiet).putLong("temporal-stop", System.currentTimeMillis() - 1000).commit();
		profileChange();
		// Both keys go back to -1 and reload-toggle is set. No alarm is left, since neither a
		// temporal profile nor a schedule remains.
		assertEquals(-1, prefs().getInt("temporal", 0));
		assertEquals(-1, prefs().getLong("temporal-stop", 0));
		assertTrue(prefs().getBoolean("reload-toggle", false));
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// a running temporal profile stays, and its end is the next switch
		long stop = System.currentTimeMillis() + 60000;
		prefs().edit().putInt("temporal", quiet).putLong("temporal-stop", stop).commit();
		profileChange();
		assertEquals(quiet, prefs().getInt("temporal", 0));
		assertFalse(prefs().getBoolean("reload-toggle", true));
		// The alarm fires one second after the stop; for stop = now + 60000 it is now + 61000.
		assertEquals(stop + 1000, alarms().peekNextScheduledAlarm().triggerAtTime);

		// The clock was set by noon(), so the schedule's item from 11:00 to 13:30 (660 to 810
		// minutes) is running, and the next switch is its stop plus the same second.
		prefs().edit().putInt("temporal", -1).putInt("automatic", addSchedule("Work", 1, 11 * 60, 13 * 60 + 30, quiet)).commit();
		profileChange();
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(today(13, 30) + 1000, alarms().peekNextScheduledAlarm().triggerAtTime);

		// With "automatic" at -1 and no temporal profile, the alarm is cancelled rather than left
		// at 13:30.
		prefs().edit().putInt("automatic", -1).commit();
		profileChange();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void bootClearsAnEndedTemporalProfileAndStartsTheListener() {
		prefs().edit().putInt("temporal", 1).putLong("temporal-stop", System.currentTimeMillis() - 1000).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
		idle();
		assertEquals(-1, prefs().getInt("temporal", 0));
		assertEquals(InCallListener.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// Every sent broadcast is scanned, because the boot receiver's ProfileChange broadcast is
		// told apart from the others only by its component.
		boolean changed = false;
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			changed |= i.getComponent() != null && ProfileChange.class.getName().equals(i.getComponent().getClassName());
		assertTrue(changed);

		// A temporal profile that has not yet ended must survive a boot unchanged.
		long stop = System.currentTimeMillis() + 60000;
		prefs().edit().putInt("temporal", 1).putLong("temporal-stop", stop).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
		idle();
		assertEquals(1, prefs().getInt("temporal", 0));
	}
}
