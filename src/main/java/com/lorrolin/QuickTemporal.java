/*
 * Builds a pick list of favorite profiles, each offered four times with a fixed duration, and
 * applies the tapped choice as a temporary profile. The database is read once in onCreate and
 * closed before the list is shown. A tap turns the duration into an absolute stop time, schedules
 * an alarm, and saves the profile id and stop time to the default shared preferences before
 * closing. The buttons either open temporal profile settings or close.
 */
package com.lorrolin;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.List;

public class QuickTemporal extends ListActivity
{
	/**
	 * Holds a profile id, a display label and a duration in milliseconds; toString supplies the
	 * label each simple_list_item_1 row shows.
	 */
	static class Entry
	{
		private int _id;
		private String _name;
		private long _duration;

		Entry(int id, String name, long duration)
		{
			_id = id;
			_name = name;
			_duration = duration;
		}

		@Override
		public String toString()
		{
			return _name;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.quick_temporal);

		SQLiteDatabase db = new ConfigData(this).getReadableDatabase();
		Cursor c = db.query("profile", new String[] { "_id", "name" }, "favorit = 1",
			null, null, null, null);

		List<Entry> e = new LinkedList<Entry>();
		while (c.moveToNext())
		{
			// Each favorite row yields four entries with the same id; 15 * 60 * 1000L = 900000 ms,
			// and the L suffix makes the arithmetic long.
			e.add(new Entry(c.getInt(0), c.getString(1) + " for 15 minutes", 15 * 60 * 1000L));
			e.add(new Entry(c.getInt(0), c.getString(1) + " for 30 minutes", 30 * 60 * 1000L));
			e.add(new Entry(c.getInt(0), c.getString(1) + " for 1 hour", 60 * 60 * 1000L));
			e.add(new Entry(c.getInt(0), c.getString(1) + " for 2 hours", 120 * 60 * 1000L));
		}
		c.close();
		db.close();

		ArrayAdapter<Entry> a = new ArrayAdapter<Entry>(this,
			android.R.layout.simple_list_item_1, e);
		setListAdapter(a);
	}

	public void advanced(View view)
	{
		Intent i = new Intent(this, TemporalProfileSettings.class);
		startActivity(i);
		// Finishing here keeps Back from returning to this list after the settings screen.
		finish();
	}

	public void close(View view)
	{
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		Entry profile = (Entry)getListAdapter().getItem(position);

		// A 30-minute entry tapped at time t gives a stop time of t + 1800000 ms.
		long stop_time = System.currentTimeMillis() + profile._duration;
		Util.Alarm_Set(this, stop_time + 1000L);

		// store the temporal profile and its stop time, then flip the reload flag
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = p.edit();
		e.putLong("temporal-stop", stop_time);
		e.putInt("temporal", profile._id);
		// Inverting the stored value makes it differ after every selection, even when the same
		// profile is picked twice.
		e.putBoolean("reload-toggle", !p.getBoolean("reload-toggle", false));
		e.commit();

		finish();
	}
}
