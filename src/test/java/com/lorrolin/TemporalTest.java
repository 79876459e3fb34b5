/*
 * Tests for the QuickTemporal and TemporalProfileSettings activities and the ProfileRestore
 * receiver. They check the "temporal" and "temporal-stop" preferences, the alarm set for the stop
 * and the profile that ConfigData reports as active. The test data uses addProfile's last argument
 * to mark a profile as a favourite, and these screens offer favourites.
 */
package com.lorrolin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TemporalTest extends AppTestCase {
	// the temporal profile and its stop, checked against the span asked for
	private void assertTemporal(int profile, long before, long span) {
		long stop = prefs().getLong("temporal-stop", -1);
		assertEquals(profile, prefs().getInt("temporal", -1));
		assertTrue(stop >= before + span && stop <= System.currentTimeMillis() + span);
		assertEquals(stop + 1000, alarms().getNextScheduledAlarm().triggerAtTime);
		assertEquals(profile, ConfigData.activeProfile(app()));
	}

	@Test
	public void quickTemporalStartsAFavouriteForAWhile() {
		addProfile("Loud", Action.RING, 7, false);
		int quiet = addProfile("Quiet", Action.SILENT, 0, true);
		QuickTemporal a = Robolectric.buildActivity(QuickTemporal.class).setup().get();
		// Four entries, of which entry 2 offers the favourite Quiet for one hour; Loud is not a
		// favourite.
		assertEquals(4, a.getListView().getCount());
		assertEquals("Quiet for 1 hour", a.getListView().getItemAtPosition(2).toString());

		long before = System.currentTimeMillis();
		clickItem(a.getListView(), 2);
		assertTemporal(quiet, before, 60 * 60000L);
		assertTrue(a.isFinishing());

		QuickTemporal b = Robolectric.buildActivity(QuickTemporal.class).setup().get();
		click(withText(b, "Advanced"));
		assertEquals(TemporalProfileSettings.class.getName(), started(b));
		QuickTemporal c = Robolectric.buildActivity(QuickTemporal.class).setup().get();
		click(withText(c, "Close"));
		assertTrue(c.isFinishing());
	}

	@Test
	public void temporalProfileSettingsStartsAndStops() {
		int quiet = addProfile("Quiet", Action.SILENT, 0, true);
		TemporalProfileSettings a = Robolectric.buildActivity(TemporalProfileSettings.class).setup().get();
		RadioGroup favourites = (RadioGroup)a.findViewById(R.id.profiles);
		// Only the one favourite gets a radio button. The stop button reads "Close" while no
		// temporal profile runs.
		assertEquals(1, favourites.getChildCount());
		assertEquals("Close", ((Button)a.findViewById(R.id.stop)).getText().toString());
		idle();
		// After idling, the favourite's button is checked, and its view id is the profile id.
		assertEquals(quiet, favourites.getCheckedRadioButtonId());
		assertFalse(((RadioButton)a.findViewById(R.id.custom)).isChecked());

		click(favourites.findViewById(quiet));
		((Spinner)a.findViewById(R.id.time)).setSelection(3);
		long before = System.currentTimeMillis();
		click(a.findViewById(R.id.start));
		// Spinner position 3 gives 90 minutes.
		assertTemporal(quiet, before, 90 * 60000L);
		assertTrue(a.isFinishing());

		// any profile, through the spinner
		TemporalProfileSettings b = Robolectric.buildActivity(TemporalProfileSettings.class).setup().get();
		// A temporal profile is running now, so the same button reads "Stop".
		assertEquals("Stop", ((Button)b.findViewById(R.id.stop)).getText().toString());
		click(b.findViewById(R.id.custom));
		assertTrue(((RadioButton)b.findViewById(R.id.custom)).isChecked());
		assertEquals(-1, ((RadioGroup)b.findViewById(R.id.profiles)).getCheckedRadioButtonId());
		before = System.currentTimeMillis();
		click(b.findViewById(R.id.start));
		// The custom choice with nothing changed starts profile 1 for 15 minutes.
		assertTemporal(1, before, 15 * 60000L);

		TemporalProfileSettings c = Robolectric.buildActivity(TemporalProfileSettings.class).setup().get();
		click(c.findViewById(R.id.stop));
		assertEquals(-1, prefs().getInt("temporal", 0));
		assertEquals(-1, prefs().getLong("temporal-stop", 0));
		// Stopping clears both keys and broadcasts to ProfileChange, so the active profile can be
		// worked out again.
		assertEquals(ProfileChange.class.getName(), shadowOf(app()).getBroadcastIntents().get(0).getComponent().getClassName());
		assertTrue(c.isFinishing());
	}

	@Test
	public void profileRestoreEndsTheTemporalProfile() {
		// The temporal profile still has a minute left, yet ProfileRestore must clear both keys.
		prefs().edit().putInt("temporal", 1).putLong("temporal-stop", System.currentTimeMillis() + 60000).commit();
		app().sendBroadcast(new Intent(app(), ProfileRestore.class));
		idle();
		assertEquals(-1, prefs().getInt("temporal", 0));
		assertEquals(-1, prefs().getLong("temporal-stop", 0));
	}
}
