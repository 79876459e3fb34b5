/*
 * Lists the profiles from the "profile" table and marks the active one in bold yellow. The mark is
 * "(T)" for a temporal profile, "(A)" when an automatic schedule is set, and "Active" otherwise. A
 * tap makes the profile the manual choice, broadcasts ProfileChange and closes the list. A long
 * press opens ProfileManager for that profile. update() reloads the temporal, automatic and active
 * ids from preferences and requeries the list, both on start and on every preference change. The
 * database and the preference listener are opened in onCreate and released in onDestroy.
 */
package com.lorrolin;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ProfileChooser extends ListActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private SQLiteDatabase _db;
	/**
	 * Profile and schedule ids refreshed by update(); -1 means none for _temporal and _automatic.
	 */
	private int _active;
	private int _temporal;
	private int _automatic;
	
	/**
	 * Item ids that onOptionsItemSelected compares against to choose which screen to open.
	 */
	private static int MENUID_PROFILE_MAN = 1;
	private static int MENUID_SCHEDULER = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Make sure the InCallListener service is running
		startService(new Intent(this, InCallListener.class));
		
		_db = new ConfigData(this).getReadableDatabase();
		
		setContentView(R.layout.profile_chooser);
							
		Cursor c = _db.query("profile", new String[] {
    			"_id",
    			"name" }, null, null, null, null, null);
		startManagingCursor(c);
			
		SimpleCursorAdapter ca = new SimpleCursorAdapter(this, R.layout.profile_list_item, c,
				new String[] { "name" },
				new int[] { R.id.profile_item });
			
		ca.setViewBinder(new SimpleCursorAdapter.ViewBinder() {			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// The row's id and name are read straight from columns 0 and 1, so columnIndex is
				// ignored. Returning true stops the adapter's default binding.
				int id = cursor.getInt(0);
				String s = cursor.getString(1);
				if (id == _active){
					TextView v = (TextView) view.findViewById(android.R.id.text1);
					TextView v2 = (TextView) view.findViewById(R.id.text2);
					v.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
					v.setTextColor(Color.YELLOW);				
					v.setText(s);
					v2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
					v2.setTextColor(Color.YELLOW);
					// The temporal mark takes precedence over the automatic one.
					if (id == _temporal){
						v2.setText("(T)");
					} else {
						if (_automatic >= 0){
							v2.setText("(A)");
						} else {
						    v2.setText("Active");
						}
					}
					return true;
				}
				// List rows reuse their views, so each inactive row resets the style and clears
				// the mark a previously active row may have left.
				TextView v = (TextView) view.findViewById(android.R.id.text1);
				TextView v2 = (TextView) view.findViewById(R.id.text2);
				v.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				v.setTextColor(Color.WHITE);				
				v.setText(s);
				v2.setText("");
				return true;
			}
		});
			
		this.setListAdapter(ca);
			
		this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) getListAdapter().getItem(position);				
				Intent i = new Intent(ProfileChooser.this, ProfileManager.class);
				// The row's profile id goes to ProfileManager under the "profile" extra.
				i.putExtra(Profile.PREFERENCE_PROFILE, c.getInt(0));
				startActivity(i);
				return true;
			}			
		});
						
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// Any preference change, including the flipped reload-toggle, triggers update().
		p.registerOnSharedPreferenceChangeListener(this);		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.log(this.getClass().getName(),"onStart");
		update();
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Log.log(this.getClass().getName(),"onSharedPreferenceChanged");
		update();
	}
	
	private void update()
	{
		Log.log(this.getClass().getName(),"update()");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	TextView an = (TextView) findViewById(R.id.automatic);
    	
    	// The fields are set before the requery at the end so that the view binder colours rows
    	// with the current values.
    	_temporal = pref.getInt(Profile.PREFERENCE_TEMPORAL, -1);
    	_automatic = pref.getInt("automatic", -1);
    	_active = ConfigData.activeProfile(this);
    	
    	if (_automatic >= 0){    		
    		// The schedule id is placed directly in the selection string and looked up in the
    		// "schedule" table for the label.
    		Cursor c = _db.query("schedule", new String[] {"_id", "name"}, 
    				"_id = " + _automatic, null, null, null, null);
    		if (c.moveToFirst()){    			
    			an.setText("Automatic profile: "+c.getString(1));    			    			
    		}
    		else{
    			// The label is hidden when the automatic id points to no schedule row.
    			an.setVisibility(View.GONE);
    		}
    		c.close();
    	} else {
    		an.setVisibility(View.GONE);
    	}
    	
    	// The stop-temporal button is hidden when no temporal profile is set.
    	if (pref.getInt(Profile.PREFERENCE_TEMPORAL, -1) < 0){
    		this.findViewById(R.id.stop_temporal).setVisibility(View.GONE);
    	}
    	    	
    	((CursorAdapter)getListAdapter()).getCursor().requery();    	
	}
	
	/**
	 * Opens QuickTemporal and closes this list.
	 */
	public void quick_temporal(View b)
	{
		Intent i = new Intent(this, QuickTemporal.class);
		startActivity(i);
		finish();
	}
	
	public void start_automatic(View b)
	{
		Intent i = new Intent(this, AutomaticChooser.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Clears both temporal keys, then broadcasts ProfileChange so it can toggle reload-toggle and
	 * reschedule or cancel the switch alarm.
	 */
	public void stop_temporal(View b)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = p.edit();
	
		e.putLong("temporal-stop", -1);
		e.putInt(Profile.PREFERENCE_TEMPORAL, -1);
		e.commit();
		
		Intent intent = new Intent(this, ProfileChange.class);
	    sendBroadcast(intent);
					
		finish();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		Cursor c = (Cursor) getListAdapter().getItem(position);
		
		// Set new preferences
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = p.edit();
		// Only temporal-stop is cleared here. ProfileChange then drops any temporal id, because a
		// stop time of -1 is never ahead of the current time.
		e.putInt(Profile.PREFERENCE_PROFILE, c.getInt(0));
		e.putInt("automatic", -1);
		e.putLong("temporal-stop", -1);		
		// Flipping the value guarantees a change, so preference listeners fire even when the
		// chosen profile id is unchanged.
		e.putBoolean("reload-toggle", !p.getBoolean("reload-toggle", false));
		e.commit();
		
		// Start the change profile process
		Intent intent = new Intent(this, ProfileChange.class);
	    sendBroadcast(intent);
	    		
	    finish();
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		menu.add(0, MENUID_PROFILE_MAN, 0, "Profile Manager").setIcon(android.R.drawable.ic_menu_edit);	
	    menu.add(0, MENUID_SCHEDULER, 0, "Scheduler").setIcon(android.R.drawable.ic_menu_agenda);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENUID_PROFILE_MAN){			
			Intent i = new Intent(this, ProfileManager.class);
			startActivity(i);
		} else if (item.getItemId() == MENUID_SCHEDULER){			
			Intent i = new Intent(this, Scheduler.class);
			startActivity(i);
		}
	    return true;
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		p.unregisterOnSharedPreferenceChangeListener(this);
		
		// The database opened in onCreate stays open for the requeries in update() until the
		// activity is destroyed.
		if (_db != null) _db.close();
	}
	
}
