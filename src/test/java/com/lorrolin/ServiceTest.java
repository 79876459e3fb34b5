/*
 * Tests for the InCallListener service, the RestartService activity and the ProfileWidget. They
 * check ringer mode and stream volumes, the service's foreground notification and how a ringing
 * call is handled per profile override. The call state is set through the shadow TelephonyManager.
 * A Telephony object handed in with setupITelephonyForTest counts the calls it ended and answered,
 * and the method marked @After removes it after each test.
 */
package com.lorrolin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.Telephony;

public class ServiceTest extends AppTestCase {
	private AudioManager audio() {
		return (AudioManager)app().getSystemService(Context.AUDIO_SERVICE);
	}

	// the phone's call state changes, as a ringing call or its end
	private void callState(int state, String number) {
		// Sets the state on the shadow TelephonyManager, then idles so the service's listener
		// reacts before the asserts.
		shadowOf((TelephonyManager)app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		idle();
	}

	@After
	public void resetPhone() {
		// Clears the telephony interface so the next test starts without one, as the test without
		// a profile expects.
		TelephonyManager.setupITelephonyForTest(null);
	}

	@Test
	public void restartServiceStopsAndStartsTheListener() {
		// Starting the activity is expected to stop the service, start it again and finish itself.
		RestartService a = Robolectric.buildActivity(RestartService.class).setup().get();
		assertEquals(InCallListener.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(InCallListener.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void theActiveProfileIsAppliedOnStartAndOnEveryChange() {
		int meeting = addProfile("Meeting", Action.VIBRATE, 2, false);
		prefs().edit().putInt("profile", 1).commit();
		InCallListener s = Robolectric.buildService(InCallListener.class).create().get();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
		// On create, profile 1 is applied with ringer mode normal and the default ring volume.
		assertEquals(ConfigData.DefaultVolumes.vol_ring_norm, audio().getStreamVolume(AudioManager.STREAM_RING));

		// Only the preference is written; the service is expected to apply the new profile and
		// update its notification text.
		prefs().edit().putInt("profile", meeting).commit();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
		assertEquals(2, audio().getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(2, audio().getStreamVolume(AudioManager.STREAM_SYSTEM));
		assertEquals(2, audio().getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals("Meeting", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void ringingCallsAreScreenedAndTheProfileComesBack() throws InterruptedException {
		Telephony phone = new Telephony();
		TelephonyManager.setupITelephonyForTest(phone);
		long friends = addGroup("Friends");
		String ann = addContact("Ann", "555-1234", friends);
		addContact("Bob", "555-9876", friends);
		int quiet = addProfile("Quiet", Action.SILENT, 0, false);
		// Ann has her own REJECT, the Friends group has HANGUP, and unknown numbers have RING, all
		// inside Quiet.
		addOverride(quiet, ann, Action.REJECT);
		addOverride(quiet, ProfileManager.GROUP_PREFIX + friends, Action.HANGUP);
		addOverride(quiet, Profile.UNKNOWN, Action.RING);
		prefs().edit().putInt("profile", quiet).commit();
		Robolectric.buildService(InCallListener.class).create();

		// "5551234" must match Ann's "555-1234" once the number is normalised. The reject ends the
		// call once, and the ring stream is not left muted.
		callState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertEquals(1, phone.ended);
		assertFalse(audio().isStreamMute(AudioManager.STREAM_RING));
		callState(TelephonyManager.CALL_STATE_IDLE, null);

		// the group's hangup answers the call on a thread of its own
		callState(TelephonyManager.CALL_STATE_RINGING, "5559876");
		// Polls up to 200 times 10 ms, about two seconds, for the answer from the other thread.
		for (int i = 0; i < 200 && phone.answered == 0; i++) Thread.sleep(10);
		assertEquals(1, phone.answered);
		callState(TelephonyManager.CALL_STATE_IDLE, null);

		// An unknown caller gets RING, so Quiet's silent ringer is lifted to normal at the maximum
		// ring volume.
		callState(TelephonyManager.CALL_STATE_RINGING, "5550000");
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
		assertEquals(ConfigData.DefaultVolumes.vol_ring_max, audio().getStreamVolume(AudioManager.STREAM_RING));

		// When the call ends, Quiet's silent mode and volume 0 come back, and no further call is
		// ended.
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
		assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(1, phone.ended);
	}

	@Test
	public void withoutAProfileACallLeavesTheRingerAloneAndWithoutATelephonyInterfaceARejectEndsItsMute() {
		audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		audio().setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		// No "profile" key is set, so the ringer mode and volume set above must stay as they are.
		Robolectric.buildService(InCallListener.class).create();
		callState(TelephonyManager.CALL_STATE_RINGING, "5550000");
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_RING));
		callState(TelephonyManager.CALL_STATE_IDLE, null);

		int quiet = addProfile("Quiet", Action.SILENT, 0, false);
		addOverride(quiet, Profile.UNKNOWN, Action.REJECT);
		prefs().edit().putInt("profile", quiet).commit();
		// With no telephony interface the call cannot be ended, and no stream may stay muted after
		// the reject.
		callState(TelephonyManager.CALL_STATE_RINGING, "5550000");
		assertFalse(audio().isStreamMute(AudioManager.STREAM_RING));
		assertFalse(audio().isStreamMute(AudioManager.STREAM_SYSTEM));
		assertFalse(audio().isStreamMute(AudioManager.STREAM_NOTIFICATION));
	}

	// the widget as the home screen shows it
	private View widget;

	private String widgetLabel() {
		return ((TextView)widget.findViewById(R.id.label)).getText().toString();
	}

	@Test
	public void theWidgetShowsTheActiveProfile() {
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app()));
		widget = host.getViewFor(host.createWidget(ProfileWidget.class, R.layout.profile_widget));
		// Before any profile is active, the label prompts the user to tap.
		assertEquals("Tap to select profile", widgetLabel());

		Robolectric.buildService(InCallListener.class).create();
		prefs().edit().putInt("profile", 1).commit();
		assertEquals("Normal", widgetLabel());
		int work = addSchedule("Work", 1, -1, -1, 0);
		prefs().edit().putInt("automatic", work).commit();
		// " (A)" is added while a schedule is set in "automatic".
		assertEquals("Normal (A)", widgetLabel());
		long stop = System.currentTimeMillis() + 60 * 60000L;
		prefs().edit().putInt("temporal", 1).putLong("temporal-stop", stop).commit();
		// A running temporal profile shows its stop time as HH:mm after "til" on a second line.
		assertEquals("Normal\ntil " + new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(stop)), widgetLabel());

		widget.findViewById(R.id.profile_widget).performClick();
		idle();
		// A tap on the widget is expected to open Launcher2.
		assertEquals(Launcher2.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
