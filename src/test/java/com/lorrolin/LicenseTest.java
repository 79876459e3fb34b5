/*
 * Checks the licence screen: accepting stores "license-acepted", starts Launcher2 and finishes,
 * and a later launch goes straight to Launcher2; declining finishes without starting anything, and
 * cancelling stores nothing, so the dialog is shown again.
 */
package com.lorrolin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LicenseTest extends AppTestCase {
	@Test
	public void acceptOpensLauncher2AndIsRemembered() {
		License l = Robolectric.buildActivity(License.class).setup().get();
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("without warranty"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("license-acepted", false));
		Intent next = shadowOf(l).getNextStartedActivity();
		assertEquals(Launcher2.class.getName(), next.getComponent().getClassName());
		assertTrue(l.isFinishing());
		// Launcher2 is opened with the intent the licence screen started, as a real hand-off
		// would.
		Launcher2 main = Robolectric.buildActivity(Launcher2.class, next).setup().get();
		// Its first row is Normal, the profile ConfigData.onCreate seeds.
		assertEquals("Normal", rowText(main.getListView(), 0, android.R.id.text1));

		License again = Robolectric.buildActivity(License.class).setup().get();
		assertEquals(Launcher2.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declineFinishesAndAsksAgain() {
		License l = Robolectric.buildActivity(License.class).setup().get();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(l.isFinishing());
		assertNull(shadowOf(l).getNextStartedActivity());

		Robolectric.buildActivity(License.class).setup();
		assertTrue(dialog().isShowing());
		dialog().cancel();
		// The cancel is handled through the looper, hence idle() before reading the preference.
		idle();
		assertFalse(prefs().getBoolean("license-acepted", false));
	}
}
