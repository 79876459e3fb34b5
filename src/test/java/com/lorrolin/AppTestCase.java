/*
 * Base class for the Robolectric tests: each test runs under AppTestRunner, gets a contacts
 * provider registered first, and has its time zone restored and its database closed afterwards.
 * Helpers insert rows straight into the app's tables (profile, schedule, schedule_profile,
 * contact_override) and into the contacts provider, so a test builds its state before opening a
 * screen. UI helpers click views, list items and dialog buttons, then idle the main looper so
 * posted work has run before the assertions. noon() shifts the default zone so schedule rules see
 * a fixed time of day.
 */
package com.lorrolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standin.ContactsProvider;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * What the tests share: the runner, the app's preferences and database, and taps that run what
 * they post.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Captured when the test instance is built, before any test calls noon(), so tearDown can put
	 * the zone back; otherwise a shifted zone would carry into later tests in the same JVM.
	 */
	private final TimeZone _zone = TimeZone.getDefault();
	/**
	 * Opened lazily by db() and closed in tearDown; stays null in tests that never touch the
	 * database.
	 */
	private ConfigData _config;

	// the phone's contacts: the stand-in, empty until a test adds to it
	@Before
	public void setUpContacts() {
		// Registers ContactsProvider under the contacts authority, so resolver calls on
		// ContactsContract URIs reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Runs after every test, failed or not.
	 */
	@After
	public void tearDown() {
		TimeZone.setDefault(_zone);
		if (_config != null) _config.close();
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The same default preferences that ConfigData.activeProfile reads, so edits here decide which
	 * profile is active.
	 */
	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Runs the tasks queued on the main looper; without it, work posted by a click or dialog would
	 * not have happened when the test asserts.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(View v) {
		v.performClick();
		idle();
	}

	protected static void clickItem(ListView l, int position) {
		shadowOf(l).performItemClick(position);
		idle();
	}

	/**
	 * The last dialog any screen showed; press() acts on it, so a test must open the dialog it
	 * means before pressing.
	 */
	protected static AlertDialog dialog() {
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	protected static void press(int button) {
		click(dialog().getButton(button));
	}

	protected ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager)app().getSystemService(Context.ALARM_SERVICE));
	}

	protected SQLiteDatabase db() {
		// One shared ConfigData per test, so its onCreate seeds profile 1, Normal, before any
		// helper inserts.
		if (_config == null) _config = new ConfigData(app());
		return _config.getWritableDatabase();
	}

	/**
	 * Returns the new row id; the first profile a test adds gets 2, because Normal already holds
	 * 1.
	 */
	protected int addProfile(String name, Action action, int volume, boolean favorit) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("volume_ring", volume);
		v.put("volume_system", volume);
		v.put("volume_notif", volume);
		v.put("action", action.ordinal());
		v.put("favorit", favorit);
		return (int)db().insert("profile", null, v);
	}

	// a schedule whose rows for today are the default profile and, with start >= 0, one timed row
	protected int addSchedule(String name, int default_profile, int start, int stop, int timed_profile) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		int id = (int)db().insert("schedule", null, v);
		// The default row: start -1 matches activeProfile at any minute and sorts after timed rows
		// under order by start desc.
		addScheduleRow(id, -1, -1, default_profile);
		// A negative start adds no timed row, so stop and timed_profile are then ignored; tests
		// pass -1, -1, 0.
		if (start >= 0) addScheduleRow(id, start, stop, timed_profile);
		return id;
	}

	protected void addScheduleRow(int schedule, int start, int stop, int profile) {
		ContentValues v = new ContentValues();
		v.put("schedule_id", schedule);
		// The day of week is read at insert time; tests that call noon() do so before adding rows,
		// so this is the day ConfigData queries.
		v.put("day", Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		v.put("start", start);
		v.put("stop", stop);
		v.put("profile", profile);
		db().insert("schedule_profile", null, v);
	}

	/**
	 * Returns the group id parsed from the inserted URI; tests use it for memberships and, with
	 * ProfileManager.GROUP_PREFIX, as an override key.
	 */
	protected long addGroup(String title) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Groups.TITLE, title);
		return ContentUris.parseId(app().getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, v));
	}

	// a contact with a phone number, in the given groups; gives its lookup key
	protected String addContact(String name, String number, long... groups) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// The inserted contact URI's last path segment serves as its lookup key, which data rows
		// and overrides then refer to.
		String lookup = app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment();
		addData(lookup, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number);
		// One group-membership row per id, its DATA1 the id as text.
		for (long g : groups)
			addData(lookup, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(g));
		return lookup;
	}

	private void addData(String lookup, String mimetype, String data) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.LOOKUP_KEY, lookup);
		v.put(ContactsContract.Data.MIMETYPE, mimetype);
		v.put(ContactsContract.Data.DATA1, data);
		app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
	}

	/**
	 * contact may be a lookup key, a group key, or Profile.DEFAULT, PRIVATE or UNKNOWN; each call
	 * adds a row, duplicates included.
	 */
	protected void addOverride(int profile, String contact, Action action) {
		ContentValues v = new ContentValues();
		v.put("profile_id", profile);
		v.put("contact_id", contact);
		v.put("action", action.ordinal());
		db().insert("contact_override", null, v);
	}

	// the view under root that shows this text, such as a button that has no id
	protected static View withText(View root, String text) {
		// Depth-first, the root before its children in order, so the first match in tree order
		// wins; null when none matches.
		if (root instanceof TextView && text.equals(((TextView)root).getText().toString())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
				View v = withText(((ViewGroup)root).getChildAt(i), text);
				if (v != null) return v;
			}
		}
		return null;
	}

	protected static View withText(Activity a, String text) {
		return withText(a.getWindow().getDecorView(), text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	protected static String rowText(ListView l, int position, int id) {
		// Builds a fresh row view from the adapter instead of reading one on screen, so it works
		// before the list is laid out.
		return ((TextView)l.getAdapter().getView(position, null, l).findViewById(id)).getText().toString();
	}

	protected static String started(Activity a) {
		// Consumes the next started intent, so repeated calls walk through successive starts; null
		// when nothing was started.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	// local time today
	protected static long today(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds are zeroed so the value equals what ConfigData.nextSwitchTime
		// computes for that minute.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	// moves the local time zone so that it is now about noon (12:00 to 12:01), the same on every run
	protected static void noon() {
		// UTC minute of the day; at 09:15 UTC it is 555, offset 720 - 555 = 165, zone GMT+02:45,
		// where it is 12:00. At 20:00 UTC: 1200, offset -480, GMT-08:00. Dropped seconds give the
		// 12:00 to 12:01 window.
		long minute = System.currentTimeMillis() / 60000 % (24 * 60);
		long offset = 12 * 60 - minute;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}
}
