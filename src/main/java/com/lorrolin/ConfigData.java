package com.lorrolin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * The app's database (profiles, their overrides and the weekly schedules) and the rules that pick
 * the active profile from the preferences: temporal first, then automatic, then the manual choice.
 */
public class ConfigData extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "config.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * The norm values are what profile 1 and every profile added from the menu start with.
	 */
	public static class DefaultVolumes {
		public static final int vol_ring_max = 7;
		public static final int vol_sys_max = 7;
		public static final int vol_note_max = 7;
		public static final int vol_ring_norm = 5;
		public static final int vol_sys_norm = 5;
		public static final int vol_note_norm = 5;
	}

	public ConfigData(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// action holds an Action ordinal, so reordering the Action enum changes the meaning of
		// rows already stored.
		db.execSQL("create table profile (_id integer primary key autoincrement, name text, volume_ring integer, volume_system integer, volume_notif integer, action integer, favorit integer default 0)");
		// contact_id is a contact lookup key, ProfileManager.GROUP_PREFIX plus a group id, or
		// Profile.DEFAULT, PRIVATE or UNKNOWN.
		db.execSQL("create table contact_override (profile_id integer, contact_id text, action integer)");
		db.execSQL("create table non_contact (profile_id integer)");
		db.execSQL("create table schedule (_id integer primary key autoincrement, name text, icon integer, favorit integer)");
		// rows are addressed by rowid; a start below 0 marks the day's default row
		db.execSQL("create table schedule_profile (schedule_id integer, day integer, start integer, stop integer, profile integer)");
		// the days on which one item (schedule, start, stop, profile) is stored, its own day included
		db.execSQL("create view schedule_repeat as select a.rowid as _id, b.day as day, b.rowid as my_id from schedule_profile a join schedule_profile b on a.schedule_id = b.schedule_id and a.start = b.start and a.stop = b.stop and a.profile = b.profile");

		// profile 1 is the one every new schedule starts with
		db.execSQL("insert into profile (name, volume_ring, volume_system, volume_notif, action) values (?, ?, ?, ?, ?)",
				new Object[] { "Normal", DefaultVolumes.vol_ring_norm, DefaultVolumes.vol_sys_norm, DefaultVolumes.vol_note_norm, Action.RING.ordinal() });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// minute of the day, as the schedule rows store it
	private static int minuteOfDay(Calendar c) {
		// Example: 13:30 gives 13 * 60 + 30 = 810.
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/**
	 * The temporal profile while its stop time is ahead, else the automatic schedule's row for now
	 * (a timed row before the day's default), else the manually chosen profile; -1 for none.
	 */
	public static int activeProfile(Context context) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		int temporal = p.getInt(Profile.PREFERENCE_TEMPORAL, -1);
		// A temporal id is ignored once its stop has passed; nothing clears it here.
		if (temporal != -1 && p.getLong("temporal-stop", -1) > System.currentTimeMillis())
			return temporal;

		int automatic = p.getInt("automatic", -1);
		if (automatic != -1) {
			Calendar now = Calendar.getInstance();
			// Bound as text; the integer affinity of start and stop makes SQLite compare them as
			// numbers.
			String minute = String.valueOf(minuteOfDay(now));
			SQLiteDatabase db = new ConfigData(context).getReadableDatabase();
			// Ordering by start descending puts a timed row that holds now ahead of the default
			// row; stop is exclusive, so a row from 11:00 to 13:00 ends at 13:00.
			Cursor c = db.rawQuery("select profile from schedule_profile where schedule_id = ? and day = ? and (start < 0 or (start <= ? and ? < stop)) order by start desc",
					new String[] { String.valueOf(automatic), String.valueOf(now.get(Calendar.DAY_OF_WEEK)), minute, minute });
			// With no row for today, -1 makes the manual choice apply.
			int result = c.moveToFirst() ? c.getInt(0) : -1;
			c.close();
			db.close();
			if (result != -1) return result;
		}
		// -1 when no profile was ever chosen.
		return p.getInt(Profile.PREFERENCE_PROFILE, -1);
	}

	/**
	 * Null when no profile is active or its row is gone.
	 */
	public static String activeProfileName(Context context) {
		String name = null;
		SQLiteDatabase db = new ConfigData(context).getReadableDatabase();
		// A -1 id matches no row, so the name stays null.
		Cursor c = db.query("profile", new String[] { "name" }, "_id = ?", new String[] { String.valueOf(activeProfile(context)) }, null, null, null);
		if (c.moveToFirst()) name = c.getString(0);
		c.close();
		db.close();
		return name;
	}

	/**
	 * When the active profile changes next: the temporal stop, or in automatic mode the next start
	 * or stop of today's timed rows (midnight when none is left); -1 when nothing is pending.
	 */
	public static long nextSwitchTime(Context context) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		long stop = p.getLong("temporal-stop", -1);
		if (p.getInt(Profile.PREFERENCE_TEMPORAL, -1) != -1 && stop > System.currentTimeMillis())
			return stop;

		int automatic = p.getInt("automatic", -1);
		// -1 here means no switch is coming, so nothing needs to be scheduled.
		if (automatic == -1) return -1;

		Calendar c = Calendar.getInstance();
		int minute = minuteOfDay(c);
		// Starting at midnight means a day with no later boundary ends at 24 * 60, the next day's
		// 00:00.
		int next = 24 * 60;
		SQLiteDatabase db = new ConfigData(context).getReadableDatabase();
		// Default rows have no start or stop of their own and are left out; only today's rows are
		// read.
		Cursor rows = db.query("schedule_profile", new String[] { "start", "stop" }, "schedule_id = ? and day = ? and start >= 0",
				new String[] { String.valueOf(automatic), String.valueOf(c.get(Calendar.DAY_OF_WEEK)) }, null, null, null);
		while (rows.moveToNext()) {
			for (int i = 0; i < 2; i++) {
				int t = rows.getInt(i);
				// Only boundaries strictly after now count: at 12:00, a row from 11:00 to 12:30
				// gives 12:30, and a start of exactly 12:00 is skipped.
				if (t > minute && t < next) next = t;
			}
		}
		rows.close();
		db.close();

		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Adding minutes to midnight, instead of setting hour and minute, lets 1440 roll over into
		// the next day.
		c.add(Calendar.MINUTE, next);
		return c.getTimeInMillis();
	}

	public static String FormatTimeAccordingToSystemSettings(Context context, long time) {
		return FormatTimeAccordingToSystemSettings(context, new Date(time));
	}

	public static String FormatTimeAccordingToSystemSettings(Context context, Date time) {
		// Follows the user's 12 or 24 hour setting.
		return DateFormat.getTimeFormat(context).format(time);
	}
}
