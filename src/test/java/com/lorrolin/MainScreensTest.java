/*
 * Exercises the main screens through what they show and start: Launcher2, Launcher,
 * ProfileChooser, and the menus that open About. Each test sets up the database and preferences
 * first, then opens a screen, taps rows, buttons and menu items, and reads back preferences,
 * labels, row markers and the next started activity. Time-dependent labels rely on noon() and,
 * where a time is printed, on the system's 24-hour setting.
 */
package com.lorrolin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreensTest extends AppTestCase {
	private static View row(ListView l, int position) {
		// A row built by the adapter on demand, so its text style can be read.
		return l.getAdapter().getView(position, null, l);
	}

	@Test
	public void launcher2ShowsSwitchesAndOpensTheOtherScreens() {
		int quiet = addProfile("Quiet", Action.SILENT, 0, false);
		// The service registers itself as a preference listener in onCreate, so the profile chosen
		// below reaches InCallListener.activate and the ringer; without it the ringer check would
		// fail.
		Robolectric.buildService(InCallListener.class).create();
		Launcher2 a = Robolectric.buildActivity(Launcher2.class).setup().get();

		// first run: the welcome message, once
		assertEquals(app().getString(R.string.welcome), shadowOf(dialog()).getMessage().toString());
		// first-run defaults to true here, so false shows the screen stored it.
		assertFalse(prefs().getBoolean("first-run", true));
		assertEquals("Please select a Profile", text(a, R.id.labelCurrentProfile));
		// Normal and Quiet, the only two profiles.
		assertEquals(2, a.getListView().getCount());

		clickItem(a.getListView(), 1);
		assertEquals(quiet, prefs().getInt("profile", -1));
		assertTrue(a.isFinishing());
		AudioManager am = (AudioManager)app().getSystemService(android.content.Context.AUDIO_SERVICE);
		// Quiet's action is SILENT; the preference change made InCallListener apply it to the
		// ringer.
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());

		ActivityController<Launcher2> back = Robolectric.buildActivity(Launcher2.class).setup();
		Launcher2 b = back.get();
		// Still one dialog overall: the welcome message does not come back on the second launch.
		assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
		assertEquals("Quiet", text(b, R.id.labelCurrentProfile));
		// The active profile's row is bold, the others normal.
		assertEquals(Typeface.BOLD, ((TextView)row(b.getListView(), 1).findViewById(android.R.id.text1)).getTypeface().getStyle());
		assertEquals(Typeface.NORMAL, ((TextView)row(b.getListView(), 0).findViewById(android.R.id.text1)).getTypeface().getStyle());

		b.getListView().getOnItemLongClickListener().onItemLongClick(b.getListView(), null, 1, 0);
		Intent edit = shadowOf(b).getNextStartedActivity();
		assertEquals(ProfileManager.class.getName(), edit.getComponent().getClassName());
		assertEquals(quiet, edit.getIntExtra("profile", -1));

		// Buttons and the screens they start, matched by index; started() consumes each intent, so
		// every pass checks only its own click.
		int[] buttons = { R.id.btnStartTemp, R.id.btnStartAuto, R.id.btnCallFilterManager, R.id.btnAutoProfileManager };
		Class<?>[] screens = { QuickTemporal.class, AutomaticChooser.class, ProfileManager.class, Scheduler.class };
		for (int i = 0; i < buttons.length; i++) {
			click(b.findViewById(buttons[i]));
			assertEquals(screens[i].getName(), started(b));
		}
		// Menu.FIRST opens About.
		shadowOf(b).clickMenuItem(android.view.Menu.FIRST);
		assertEquals(About.class.getName(), started(b));

		// a profile made on another screen is listed when the main screen comes back
		back.pause().stop();
		addProfile("Car", Action.RING, 7, false);
		// The same activity is restarted, not rebuilt, so the new row count of 3 shows the list
		// reloads when it comes back.
		back.restart().start().resume();
		assertEquals(3, b.getListView().getCount());
	}

	@Test
	public void launcher2ShowsTemporaryAndAutomaticModes() {
		noon();
		// 24-hour time, so the shown stop matches the HH:mm pattern built below.
		Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "24");
		int quiet = addProfile("Quiet", Action.SILENT, 0, false);
		// Thirty minutes after about 12:00, so the stop falls near 12:30.
		long stop = System.currentTimeMillis() + 30 * 60000L;
		prefs().edit().putInt("temporal", quiet).putLong("temporal-stop", stop).commit();

		Launcher2 a = Robolectric.buildActivity(Launcher2.class).setup().get();
		assertEquals("Quiet", text(a, R.id.labelCurrentProfile));
		assertEquals("Temporary until " + new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(stop)), text(a, R.id.labelTempAutoMessage));
		assertEquals(" Stop\n Temporary", text(a, R.id.btnStopTempAuto));

		// stopping the temporary profile falls back to the schedule
		int schedule = addSchedule("Work", 1, 11 * 60, 13 * 60 + 30, quiet);
		// The timed row 11:00 to 13:30 holds Quiet, so once the temporary profile stops, Quiet
		// stays active and the label shows the row's end.
		prefs().edit().putInt("automatic", schedule).commit();
		click(a.findViewById(R.id.btnStopTempAuto));
		assertEquals(-1, prefs().getInt("temporal", 0));
		assertEquals("Quiet until 13:30", text(a, R.id.labelCurrentProfile));
		assertEquals("Automatic Mode", text(a, R.id.labelTempAutoMessage));

		// The same button, now in automatic mode, sets "automatic" to -1.
		click(a.findViewById(R.id.btnStopTempAuto));
		assertEquals(-1, prefs().getInt("automatic", 0));
	}

	@Test
	public void launcherShowsMarkersAndSwitches() {
		noon();
		int quiet = addProfile("Quiet", Action.SILENT, 0, false);
		prefs().edit().putInt("profile", 1).commit();
		Launcher a = Robolectric.buildActivity(Launcher.class).setup().get();
		assertEquals("Currently: Normal", text(a, R.id.labelCurrentProfile));
		assertEquals("Active", rowText(a.getListView(), 0, R.id.text2));
		// No marker for a row that is neither active nor temporary.
		assertEquals("", rowText(a.getListView(), 1, R.id.text2));
		assertEquals("stop", text(a, R.id.btnStopTempAuto));

		// a temporary profile over a schedule shows its own end
		long stop = today(13, 30);
		// The schedule has only a default row for Normal; the temporary Quiet until 13:30 wins
		// over it.
		prefs().edit().putInt("automatic", addSchedule("Work", 1, -1, -1, 0)).putInt("temporal", quiet).putLong("temporal-stop", stop).commit();
		assertEquals("Currently: Quiet", text(a, R.id.labelCurrentProfile));
		// Formatted through ConfigData so the expected text follows the system time setting.
		assertEquals("Temporary until " + ConfigData.FormatTimeAccordingToSystemSettings(app(), stop), text(a, R.id.labelTempAutoMessage));
		assertEquals("(T)", rowText(a.getListView(), 1, R.id.text2));
		assertEquals("stop temp profile", text(a, R.id.btnStopTempAuto));

		// A manual choice stores the profile and sets temporal-stop to -1.
		clickItem(a.getListView(), 0);
		assertEquals(1, prefs().getInt("profile", -1));
		assertEquals(-1, prefs().getLong("temporal-stop", 0));
	}

	@Test
	public void profileChooserShowsMarkersAndSwitches() {
		int quiet = addProfile("Quiet", Action.SILENT, 0, false);
		// A schedule with only a default row for Quiet, so Quiet is active through automatic mode
		// and marked (A).
		int schedule = addSchedule("Work", quiet, -1, -1, 0);
		prefs().edit().putInt("automatic", schedule).commit();
		ProfileChooser a = Robolectric.buildActivity(ProfileChooser.class).setup().get();
		assertEquals("Automatic profile: Work", text(a, R.id.automatic));
		assertEquals("(A)", rowText(a.getListView(), 1, R.id.text2));
		// The stop button is hidden while no temporary profile runs.
		assertEquals(View.GONE, a.findViewById(R.id.stop_temporal).getVisibility());

		a.getListView().getOnItemLongClickListener().onItemLongClick(a.getListView(), null, 0, 0);
		// A long press on row 0 edits profile 1.
		assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("profile", -1));
		shadowOf(a).clickMenuItem(2);
		assertEquals(Scheduler.class.getName(), started(a));

		click(withText(a, "Temporary"));
		assertEquals(QuickTemporal.class.getName(), started(a));
		click(withText(a, "Automatic"));
		assertEquals(AutomaticChooser.class.getName(), started(a));

		clickItem(a.getListView(), 0);
		assertEquals(1, prefs().getInt("profile", -1));
		// A manual tap also clears "automatic", so profile 1 becomes the active one.
		assertEquals(-1, prefs().getInt("automatic", 0));
		assertEquals(1, ConfigData.activeProfile(app()));
		assertTrue(a.isFinishing());

		prefs().edit().putInt("temporal", quiet).putLong("temporal-stop", System.currentTimeMillis() + 60000).commit();
		ProfileChooser b = Robolectric.buildActivity(ProfileChooser.class).setup().get();
		assertEquals("(T)", rowText(b.getListView(), 1, R.id.text2));
		// With temporal cleared and no schedule left, the manual profile 1 is active again.
		click(b.findViewById(R.id.stop_temporal));
		assertEquals(-1, prefs().getInt("temporal", 0));
		assertEquals(1, ConfigData.activeProfile(app()));
	}

	@Test
	public void helpMenusOpenAbout() {
		Activity[] screens = {
			Robolectric.buildActivity(ProfileManager.class).setup().get(),
			Robolectric.buildActivity(Scheduler.class).setup().get(),
		};
		// Item ids per screen: 5 in ProfileManager, Menu.FIRST + 999 in Scheduler.
		int[] items = { 5, android.view.Menu.FIRST + 999 };
		for (int i = 0; i < screens.length; i++) {
			shadowOf(screens[i]).clickMenuItem(items[i]);
			Intent about = shadowOf(screens[i]).getNextStartedActivity();
			assertEquals(About.class.getName(), about.getComponent().getClassName());
			Activity shown = Robolectric.buildActivity(About.class, about).setup().get();
			// About's content holds one child, the layout set by its onCreate.
			assertEquals(1, ((android.view.ViewGroup)shown.findViewById(android.R.id.content)).getChildCount());
		}
	}
}
