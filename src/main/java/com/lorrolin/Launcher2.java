/*
 * Shows the newer profile chooser: a status line with the current profile and when it ends, a list
 * of all profiles with the active one in bold, and buttons for temporary, automatic, manager and
 * scheduler screens. onCreate starts InCallListener, opens _db, registers for preference changes,
 * sets the layout and then calls welcome. onResume and each preference change call update, which
 * refreshes the state fields before redrawing from them. Taps store new state in the default
 * preferences and broadcast to ProfileChange, and that commit makes the listener redraw; an
 * options menu adds one entry that opens About.
 */
package com.lorrolin;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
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
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CursorAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

public class Launcher2 extends WelcomeMessageActivity implements OnSharedPreferenceChangeListener {
	private int _active;
	/**
	 * _temporal and _automatic mirror the temporal and automatic preferences; -1 means the mode is
	 * off.
	 */
	private int _temporal;
	private long _temporal_stop;
	private int _automatic;
	/**
	 * Value of ConfigData.nextSwitchTime, shown as the end of the current profile while automatic
	 * mode is on.
	 */
	private long _nextSwitchTime;
	/**
	 * Schedule name for _automatic, or null; only whether it is null changes the second label.
	 */
	private String _automaticName;
	private SQLiteDatabase _db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		startService(new Intent(this,InCallListener.class));
		
		// Stays open until onDestroy; both the schedule lookup and the list cursor read from it.
		_db = (new ConfigData(this)).getReadableDatabase();
		
		// listener
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the unregister call in onDestroy, so the listener does not outlive the
		// activity.
		p.registerOnSharedPreferenceChangeListener(this);		
		
		setContentView(R.layout.launcher2);
		welcome();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		update();		
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		update();
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// switch to profile
		Cursor c = (Cursor)getListAdapter().getItem(position);
		// reset states
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// Besides the chosen values the edit flips reload-toggle, so every commit changes at least
		// one stored value, even when the same profile is picked again.
		SharedPreferences.Editor e = p.edit();
		e.putInt("profile", c.getInt(0));
		e.putInt("automatic", -1);
		e.putLong("temporal-stop", -1);
		// toggle
		e.putBoolean("reload-toggle", !p.getBoolean("reload-toggle",false));
		// apply
		e.commit();
			
		// change settings immediately
		Intent intent = new Intent(this, ProfileChange.class);
		// Sent after the commit so ProfileChange sees the new profile; finish then closes the
		// chooser.
		sendBroadcast(intent); 
				
		// finish
		finish();
	}

	/**
	 * The drawing steps only read the fields ReadSharedPreferences fills, so it must run first.
	 */
	private void update() {
		ReadSharedPreferences();
		
		SetCurrentProfileNameText();
		
		SetProfileList();
		
		SetButtons();
	}
	
	/**
	 * Skips the button when the current layout has none, so one method serves layouts that lack
	 * some buttons.
	 */
	private void SetButtonText(int btn_id, String s) {
		Button b = (Button)findViewById(btn_id);
		if (b != null) b.setText(s);
	}
	
	private void SetButtons() {
		// Labels carry a leading space and a line break so each button shows two lines.
		SetButtonText(R.id.btnStartTemp," Temporary\n Profile");
		SetButtonText(R.id.btnStartAuto," Automatic\n Profile");
		SetButtonText(R.id.btnCallFilterManager," Call Filter\n Manager");
		SetButtonText(R.id.btnAutoProfileManager," Auto Profile\n Scheduler");
		// central stop button
		Button btn = (Button)findViewById(R.id.btnStopTempAuto);
		if (btn != null) {
			// Temporary mode takes precedence; with nothing to stop the button is INVISIBLE rather
			// than GONE, so it keeps its space and the other buttons do not move.
			if(_temporal != -1){
				btn.setEnabled(true);
				btn.setVisibility(View.VISIBLE);
				btn.setText(" Stop\n Temporary");
			} else if (_automatic != -1){
				btn.setEnabled(true);
				btn.setVisibility(View.VISIBLE);
				btn.setText(" Stop\n Automatic");
			} else {
				btn.setEnabled(false);
				btn.setVisibility(View.INVISIBLE);
				btn.setText(" Stop\n ");
			}
		}
	}	
	
	public void start_auto(View b) {
		Intent i = new Intent(this,AutomaticChooser.class);
		startActivity(i);
	}
	
	public void stop_tempauto(View b) {
		// Decides from the fields of the last update and clears one mode per tap; with both set, a
		// second tap is needed to stop automatic mode.
		if ( _temporal != -1 ) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = p.edit();
			e.putInt("temporal", -1);
			e.putLong("temporal-stop", -1);
			e.commit();
			
			// The broadcast follows the commit so ProfileChange applies the state without the
			// ended mode.
			Intent intent = new Intent(this, ProfileChange.class);
			sendBroadcast(intent); 
		} else if ( _automatic != -1 ) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = p.edit();
			e.putInt("automatic", -1);
			e.commit();

			Intent intent = new Intent(this, ProfileChange.class);
			sendBroadcast(intent); 
		}
	}
	
	private void ReadSharedPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// read state variables
		_temporal = pref.getInt("temporal",-1);
		_automatic = pref.getInt("automatic",-1);
		_active = ConfigData.activeProfile(this);
		// Read on every update because the automatic status line shows it as the end time.
		_nextSwitchTime = ConfigData.nextSwitchTime(this);
		
		// names or extra info
		_automaticName = null;
		if ( _automatic >=0 ) {
			// The id is an int, so the filter is a plain number match; the cursor is closed after
			// its one row is read.
			Cursor c = _db.query("schedule",new String [] { "_id", "name" }, "_id = " + _automatic, null, null, null, null);
			if ( c.moveToFirst() ) _automaticName = c.getString(1);
			c.close();
		}
		// The stop time is read whenever temporary mode is set, even if automatic mode is also set.
		if ( _temporal >= 0 ) _temporal_stop = pref.getLong("temporal-stop", -1);
	}
	
	public void start_temp(View b) {
		Intent i = new Intent(this,QuickTemporal.class);
		startActivity(i);
	}
	
	private void SetCurrentProfileNameText() {
		String sProfileName = ConfigData.activeProfileName(this);
		if(sProfileName == null){
			// With no active profile the first line asks the user to choose one instead of showing
			// a name.
			sProfileName = "Please select a Profile";
		}
	
		TextView txt1 = (TextView)findViewById(R.id.labelCurrentProfile);
		TextView txt2 = (TextView)findViewById(R.id.labelTempAutoMessage);

		String sTempAutoExtra;
		// Temporary mode is checked before automatic: temporal 2 with automatic 7 shows the
		// temporary stop time and ignores the schedule.
		if ( _temporal != -1) {
			sTempAutoExtra = "Temporary until " + ConfigData.FormatTimeAccordingToSystemSettings(this, _temporal_stop);
			txt1.setText(sProfileName);
			txt2.setText(sTempAutoExtra);
		} else if (_automatic != -1 ) {
			if(_automaticName != null)
				sTempAutoExtra = "Automatic Mode";
			else
				sTempAutoExtra = "Automatic Profile";
			// In automatic mode the first line becomes the profile name, then until, then
			// _nextSwitchTime formatted by system settings.
			txt1.setText(sProfileName+" until "+ConfigData.FormatTimeAccordingToSystemSettings(this, _nextSwitchTime));
			txt2.setText(sTempAutoExtra);
		} else {
			txt1.setText(sProfileName);
			// The second line is emptied rather than hidden, so the layout keeps its shape in
			// every mode.
			txt2.setText("");
		}
	}
	
	public void open_manager(View b) {
		Intent i = new Intent(this,ProfileManager.class);
		startActivity(i);
	}
	
	public void open_scheduler(View b) {
		Intent i = new Intent(this,Scheduler.class);
		startActivity(i);		
	}
	
	private void SetProfileList() {
		// The adapter is created on the first update only; later calls re-query its cursor, which
		// also refreshes the visible rows.
		if ( getListAdapter() != null ) {
			((CursorAdapter)getListAdapter()).getCursor().requery();
		} else {
			Cursor c = _db.query("profile", new String [] { "_id", "name"}, null,null,null,null,null);
			startManagingCursor(c);
			
			SimpleCursorAdapter ca = new SimpleCursorAdapter(this,R.layout.profile_list_item,c,new String [] { "name" }, new int [] { R.id.profile_item });
			ca.setViewBinder(new ViewBinder() {
				
				// Colours and the marker are reset on every bind because row views are reused;
				// only the typeface depends on the active profile, and returning true keeps the
				// adapter from setting the text itself.
				public boolean setViewValue(View view, Cursor cur, int columnIndex) {
					TextView v1 = (TextView)view.findViewById(android.R.id.text1);
					TextView v2 = (TextView)view.findViewById(R.id.text2);
					v1.setTextColor(Color.WHITE);
			    
			    	v2.setTextColor(Color.WHITE);
				    v2.setText("");

					int id = cur.getInt(0);
					String s = cur.getString(1);
					
					// the active profile is shown in bold
					if ( id == _active ) {
					    v1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					    v1.setText(s);
					} else {
						v1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					    v1.setText(s);
					}
					return true;
				}
			});
			setListAdapter(ca);	
			
			// add a long click listener
			getListView().setOnItemLongClickListener(new OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// getItem returns the adapter's cursor moved to the pressed row, so column 0
					// is that profile's _id.
					Cursor c = (Cursor)getListAdapter().getItem(position);
						
					Intent i = new Intent(Launcher2.this,ProfileManager.class);
					i.putExtra("profile", c.getInt(0));
					startActivity(i);
						
					// Returning true consumes the long press, so onListItemClick does not also
					// switch profiles.
					return true;					
				}
				
			});
		}		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// listener
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		p.unregisterOnSharedPreferenceChangeListener(this);
		
		// The list cursor is managed by the activity, which closes it; only the database is closed
		// here.
		if ( _db != null ) _db.close();
	}	

	/**
	 * Id of the single custom menu entry; onOptionsItemSelected compares against it.
	 */
	private static int MENUID_ABOUT = Menu.FIRST;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,MENUID_ABOUT,0,"Help and About Smart Ring PRO").setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if(item.getItemId() == MENUID_ABOUT) {
			startActivity(new Intent(this,About.class));
		} else {
			// Any other id goes to the superclass, and its answer is returned unchanged.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
}
