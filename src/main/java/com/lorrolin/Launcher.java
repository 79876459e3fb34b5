/*
 * Shows the profile chooser screen: a line naming the current profile, a list of every row in the
 * profile table, and a stop button for temporary or automatic mode. onCreate starts
 * InCallListener, opens the readable database kept in _db and registers this activity for
 * preference changes. onResume and every preference change run update, which first reloads the
 * state fields from preferences and the database and then redraws the label, list and button from
 * them. Clicks write new state to the default preferences and broadcast to ProfileChange, and that
 * commit fires the listener, which redraws the screen again.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CursorAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

public class Launcher extends ListActivity implements OnSharedPreferenceChangeListener {
	/**
	 * Id of the profile that ConfigData reports as active; the list binder compares each row's _id
	 * with it to style that row.
	 */
	private int _active;
	/**
	 * _temporal and _automatic mirror the temporal and automatic preferences, where -1 means the
	 * mode is off.
	 */
	private int _temporal;
	/**
	 * Stop time of temporary mode, refreshed only while _temporal is at least 0 and otherwise left
	 * at its last value.
	 */
	private long _temporal_stop;
	private int _automatic;
	/**
	 * Name of the schedule row whose _id equals _automatic, or null when automatic mode is off or
	 * no such row exists.
	 */
	private String _automaticName;
	private SQLiteDatabase _db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		startService(new Intent(this,InCallListener.class));
		
		// Kept open for the activity's whole life: the schedule lookup and the profile list cursor
		// both read from it, and onDestroy closes it.
		_db = (new ConfigData(this)).getReadableDatabase();
		
		// listener
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here and removed in onDestroy, so the screen redraws on any preference change
		// while the activity exists, including changes it commits itself.
		p.registerOnSharedPreferenceChangeListener(this);		
		
		setContentView(R.layout.launcher2);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		update();		
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		update();
	}

	/**
	 * The order matters: the three drawing steps only read the fields that ReadSharedPreferences
	 * fills.
	 */
	private void update() {
		ReadSharedPreferences();
		
		SetCurrentProfileNameText();
		
		SetProfileList();
		
		SetButtons();
	}

	private void ReadSharedPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// read state variables
		_temporal = pref.getInt("temporal",-1);
		_automatic = pref.getInt("automatic",-1);
		_active = ConfigData.activeProfile(this);
		
		// names or extra info
		_automaticName = null;
		if ( _automatic >=0 ) {
			// The id is an int, so concatenation yields a plain numeric filter such as _id = 4;
			// the cursor is closed as soon as its one row is read.
			Cursor c = _db.query("schedule",new String [] { "_id", "name" }, "_id = " + _automatic, null, null, null, null);
			if ( c.moveToFirst() ) _automaticName = c.getString(1);
			c.close();
		}
		if ( _temporal >= 0 ) _temporal_stop = pref.getLong("temporal-stop", -1);
	}

	private void SetCurrentProfileNameText() {
		String sProfileName = ConfigData.activeProfileName(this);
		if(sProfileName == null){
			sProfileName = "Nothing";
		}
		
		String sTempAutoExtra = null;
		if( sProfileName != null ) {
			// Temporary mode wins over automatic: with temporal 3 and automatic 5 the second line
			// shows the temporary stop time, and it is hidden only when both are -1.
			if ( _temporal != -1) {
				sTempAutoExtra = "Temporary until " + ConfigData.FormatTimeAccordingToSystemSettings(this, _temporal_stop);
			} else if (_automatic != -1 ) {
				if(_automaticName != null)
					sTempAutoExtra = "Auto Profile: "+_automaticName;
				else
					sTempAutoExtra = "Automatic Profile";
			}
		}

		TextView txt1 = (TextView)findViewById(R.id.labelCurrentProfile);
		TextView txt2 = (TextView)findViewById(R.id.labelTempAutoMessage);

		txt1.setText("Currently: "+sProfileName);
		if(sTempAutoExtra == null) {
			txt2.setVisibility(View.GONE);
		} else {
			txt2.setText(sTempAutoExtra);
			txt2.setVisibility(View.VISIBLE);
		}
	}

	private void SetProfileList() {
		// The adapter is built only once. Later updates re-query its cursor so the rows pick up new
		// profiles and the new _active and marker values.
		if ( getListAdapter() != null ) {
			((CursorAdapter)getListAdapter()).getCursor().requery();
		} else {
			Cursor c = _db.query("profile", new String [] { "_id", "name"}, null,null,null,null,null);
			startManagingCursor(c);
			
			SimpleCursorAdapter ca = new SimpleCursorAdapter(this,R.layout.profile_list_item,c,new String [] { "name" }, new int [] { R.id.profile_item });
			ca.setViewBinder(new ViewBinder() {
				
				// Returning true tells SimpleCursorAdapter the row is bound here, so it does not
				// set the text itself; the view it passes must contain text1 and text2.
				public boolean setViewValue(View view, Cursor cur, int columnIndex) {
					int id = cur.getInt(0);
					String s = cur.getString(1);
					
					TextView v = null, v2 = null;
					
					if ( id == _active ) {
						v = (TextView)view.findViewById(android.R.id.text1);
						v2 = (TextView)view.findViewById(R.id.text2);
						v.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
					    v.setTextColor(Color.YELLOW);
					    v.setText(s);
					    v2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
					    v2.setTextColor(Color.YELLOW);
					    // The marker reads (T) when the active profile is the temporary one, (A)
					    // when automatic mode is on, and Active otherwise.
					    if ( id == _temporal ) {
					    	v2.setText("(T)");
					    } else if ( _automatic >= 0 ) {
					    	v2.setText("(A)");
					    } else {
					    	v2.setText("Active");
					    }
					} else {
						// Row views are reused while scrolling, so a plain row resets the bold
						// yellow style an earlier active row may have left on text1 and clears the
						// marker.
						v = (TextView)view.findViewById(android.R.id.text1);
						v2 = (TextView)view.findViewById(R.id.text2);
						v.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					    v.setTextColor(Color.WHITE);
					    v.setText(s);
					    v2.setText("");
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
						
					Intent i = new Intent(Launcher.this,ProfileManager.class);
					i.putExtra("profile", c.getInt(0));
					startActivity(i);
						
					// Returning true consumes the long press, so onListItemClick does not also
					// switch to this profile.
					return true;					
				}
				
			});
		}		
	}
	
	/**
	 * The label names the mode stop_tempauto will cancel, with the same temporary-first priority;
	 * with neither mode on the button is disabled.
	 */
	private void SetButtons() {
		Button btn = (Button)findViewById(R.id.btnStopTempAuto);
		if(_temporal != -1){
			btn.setEnabled(true);
			btn.setText("stop temp profile");
		} else if (_automatic != -1){
			btn.setEnabled(true);
			btn.setText("stop auto profile");
		} else {
			btn.setEnabled(false);
			btn.setText("stop");
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// switch to profile
		Cursor c = (Cursor)getListAdapter().getItem(position);
		// reset states
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// Besides the chosen values the edit flips reload-toggle, so the commit always changes at
		// least one stored value, even when the same profile is picked again.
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
		// The broadcast is sent after the commit so ProfileChange can read the new values; finish
		// then closes the chooser.
		sendBroadcast(intent); 
	
		// finish
		finish();
	}
	
	/**
	 * Public methods taking a View fit the signature of click handlers named in a layout; each of
	 * these only opens another screen.
	 */
	public void start_temp(View b) {
		Intent i = new Intent(this,QuickTemporal.class);
		startActivity(i);
	}
	
	public void start_auto(View b) {
		Intent i = new Intent(this,AutomaticChooser.class);
		startActivity(i);
	}
	
	public void stop_tempauto(View b) {
		// Decides from the fields of the last update and clears one mode per tap: with both set,
		// the first tap ends temporary mode and a second tap ends automatic mode.
		if ( _temporal != -1 ) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = p.edit();
			e.putInt("temporal", -1);
			e.putLong("temporal-stop", -1);
			e.commit();
			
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
	
	public void open_manager(View b) {
		Intent i = new Intent(this,ProfileManager.class);
		startActivity(i);
	}
	
	public void open_scheduler(View b) {
		Intent i = new Intent(this,Scheduler.class);
		startActivity(i);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// listener
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		p.unregisterOnSharedPreferenceChangeListener(this);
		
		// The list cursor was handed to startManagingCursor, so the activity closes it; only the
		// database is closed here.
		if ( _db != null ) _db.close();
	}
}
