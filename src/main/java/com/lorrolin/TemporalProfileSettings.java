/*
 * Lets the user run one profile for a chosen length of time and stores that choice in the default
 * shared preferences. Favorite profiles from the "profile" table become radio buttons, and a
 * "custom" radio button paired with a spinner of all profiles covers the rest. Listeners keep the
 * custom button and the favorites group mutually exclusive. Start saves "temporal" and
 * "temporal-stop" and sets an alarm through Util.Alarm_Set, while Stop resets both keys to -1 and
 * broadcasts to ProfileChange. The database opened in onCreate is closed in onDestroy.
 */
package com.lorrolin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

public class TemporalProfileSettings extends Activity {
	/**
	 * Wraps milliseconds so the ArrayAdapter shows this toString text in the time spinner.
	 */
	static class Duration {
		long duration;
		public Duration(long d) { duration = d; }
		public String toString() { 
			// Whole hours, then the leftover minutes, with zero parts left out: 5,400,000 ms gives
			// h=1, m=30, so "1h 30min.", and 900,000 ms gives "15min.".
			long h = duration / (1000*60*60);
			long m = duration  / (1000 * 60) % 60;
			return 
				(h==0?"":h+"h ")+
				(m==0?"":m+"min.");	
		}
	};

	
	private SQLiteDatabase _db;
	
	private Spinner  _time;
	private Spinner  _profile;
	private RadioGroup _group;

	RadioButton _custom;
	
	/**
	 * Set to -1 when the key is absent; it is read only to label the stop button.
	 */
	private int _temporal;
	private int _automatic;
	
	public void ReadSharedPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		_temporal  = pref.getInt("temporal",-1);
		_automatic = pref.getInt("automatic",-1);	
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.temporal_profile);
       
        ReadSharedPreferences();

        _db = new ConfigData(this).getReadableDatabase();
        
        String[] projection = new String[] {
        	    "_id",
        	    "name",
        	};
        
        // Only rows with a nonzero favorit become radio buttons; the unfiltered "all" cursor feeds
        // the profile spinner.
        String where = "favorit != 0";

        Cursor c = _db.query("profile", projection, where, null, null, null, null);
        startManagingCursor(c);
        Cursor all = _db.query("profile", projection, null, null, null, null, null);
        startManagingCursor(all);

        _group = (RadioGroup) findViewById(R.id.profiles);
        
        _custom = (RadioButton) findViewById(R.id.custom);
        
        _group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int id) {
				// A checked favorite (id not -1) unchecks custom, and clearCheck() reports -1,
				// which checks custom; the loop with custom's listener ends because checking an
				// already-checked button reports no change.
				if (id != -1) {
					_custom.setChecked(false);
				} else {
					_custom.setChecked(true);
				}									
			}
		});       
        int i=0;
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext(), i++) {
        	RadioButton r = new RadioButton(this);
        	r.setText(c.getString(1));
        	// The button id is the profile's _id, so getCheckedRadioButtonId() later returns the
        	// profile id directly; index i keeps cursor order at the top of the group.
        	r.setId(c.getInt(0));
        	_group.addView(r,i);
        }

		// The choices run from 15 minutes to 24 hours; the largest, 1440*60*1000 = 86,400,000,
		// still fits in int arithmetic.
		Duration[] d = new Duration[] {         
			new Duration(15  * 60 * 1000),
			new Duration(30  * 60 * 1000),
			new Duration(60  * 60 * 1000),
			new Duration(90  * 60 * 1000),
			new Duration(120 * 60 * 1000),
			new Duration(150 * 60 * 1000),	
			new Duration(180 * 60 * 1000),	
			new Duration(240 * 60 * 1000),	
			new Duration(480 * 60 * 1000),	
			new Duration(720 * 60 * 1000),	
			new Duration(1440 * 60 * 1000),	
		};
		_time = (Spinner) findViewById(R.id.time);
       	ArrayAdapter<Duration> adapter = new ArrayAdapter<Duration>(this, android.R.layout.simple_spinner_item, d);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	_time.setAdapter(adapter);
        
    	_profile = (Spinner) findViewById(R.id.profile);
    	SimpleCursorAdapter sa = new SimpleCursorAdapter(this, 
    			android.R.layout.simple_spinner_item, 
    			all, 
    			new String[] {"name"},
    			new int[] { android.R.id.text1 });
    	sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	_profile.setAdapter(sa);
    	// The first row is taken as selected before the listener is set, so the spinner's own
    	// initial selection is not reported as a pick.
    	_profile.setSelection(0, false);

    	_profile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    	    	_custom.setChecked(true);
    	    }

    	    public void onNothingSelected(AdapterView<?> parent) {
    	    }
    	});

    	_custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					_group.clearCheck();
				} 
			}
		});
    	
    	Button start = (Button) this.findViewById(R.id.start);
    	start.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				
				// A result of -1 means no favorite is checked, so the profile comes from column 0
				// (_id) of the spinner's current cursor row.
				int profile_id = _group.getCheckedRadioButtonId();			
				if (profile_id == -1 ) {
					Cursor c = ((Cursor)_profile.getSelectedItem());
					profile_id = c.getInt(0);
				} 
				
				long stop_time = System.currentTimeMillis() + 
					((Duration)_time.getSelectedItem()).duration;
				
				// The alarm fires one second after the stored stop time.
				Util.Alarm_Set(TemporalProfileSettings.this, 1000 + stop_time);
				
	            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(TemporalProfileSettings.this);
	            
	            SharedPreferences.Editor e = p.edit();
	            
				e.putLong("temporal-stop",stop_time);				
				e.putInt("temporal",profile_id);
				e.commit();
		        finish();
			}
		});
        
        Button stop = (Button) this.findViewById(R.id.stop);
        // Shows "Stop" only if a temporary profile was already stored when the screen opened.
        if (_temporal < 0) {
        	stop.setText("Close");
        } else {
        	stop.setText("Stop");
        }
        
        stop.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {

				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(TemporalProfileSettings.this);
	            
	            SharedPreferences.Editor e = p.edit();
	            
				// A value of -1 marks that no temporary profile is active, and the broadcast tells
				// ProfileChange right away.
				e.putLong("temporal-stop",-1);				
				e.putInt("temporal",-1);
				e.commit();
				Intent i = new Intent(TemporalProfileSettings.this, ProfileChange.class);
	    		sendBroadcast(i);
				finish();

			}
		});
        
        // This runs after the listeners are attached, so checking the first favorite also unchecks
        // custom; with no favorites, custom mode is used.
        if (c.moveToFirst()) {		
        	_group.check(c.getInt(0));
        } else {
        	_custom.setChecked(true);
        }
        
        
	}

	    
    /**
     * Closes the database that onCreate opened.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (_db != null)
               _db.close();
    }
    

	
    private static int MENUID_ABOUT = 1;


}
