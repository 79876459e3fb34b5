package com.lorrolin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class Scheduler extends ListActivity {
	
	//Menu variables
    private static final int NEW = Menu.FIRST;
    private static final int DELETE = Menu.FIRST + 1;
    private static final int CLEAR = Menu.FIRST + 2;
    private static final int RENAME = Menu.FIRST + 3;
    private static final int NEW_ITEM = Menu.FIRST + 99;
    private static final int DELETE_ITEM = Menu.FIRST + 100;
    private static final int EDIT_ITEM = Menu.FIRST + 101;
    private static final int ABOUT = Menu.FIRST + 999;
    
    //Database variables
    private Cursor _schedule_cursor;
    private ConfigData _db;

    //UI variables
    private int[] _day_ids = new int[] { R.id.sun, R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri, R.id.sat };
    private static final int[] _days = new int[] { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };
    private int _day;
    private SQLiteCursor _schedule_profile_cursor;
    private String[] _repeat;
    private Spinner _schedule;
    private Button _selected_day_button;
    private Button _time_button;
    private int _schedule_id;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //start automatic service
        startService(new Intent(this, InCallListener.class));

        //load the layout
        setContentView(R.layout.scheduler);
        
        //open the database
        _db = new ConfigData(this);
        
        _day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK);
        
        //get a schedule cursor from the database
        String[] projection = new String[] {
                "_id",
                "name",
                "icon"
        };
        _schedule_cursor = _db.getReadableDatabase().query("schedule", projection, null, null, null, null, null);
        startManagingCursor(_schedule_cursor);

        //initialize the schedule spinner
        _schedule = (Spinner) findViewById(R.id.schedule);
        SimpleCursorAdapter sa = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, _schedule_cursor, new String[] {"name"}, new int[] {android.R.id.text1});
        sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _schedule.setAdapter(sa);
        
        //register the schedule item selected listener
        _schedule.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        	
        	//when a new schedule item is selected
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				//get the current automatic profile id
				if (_schedule_cursor.moveToPosition(position))
					_schedule_id = _schedule_cursor.getInt(0);
				else {
					_schedule_id = -1;
				}
				
				//load the current schedule
				loadSchedule();
			}

			//All schedules were deleted
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				//set the schedule id to nothing
				_schedule_id = -1;
				
				//load the current schedule
				loadSchedule();
			}
        });
        
        //register the long click for rename schedule
        _schedule.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				//call the rename schedule function
				renameSchedule();
				return true;
			}
		});
        
        //use the day of the week to find all programmings
        String[] args = new String[] {"-1", String.valueOf(_day) };

        //get the schedule cursor
        if (_schedule_cursor.moveToFirst())
        	args[0] = _schedule_cursor.getString(0);
         
        _schedule_profile_cursor = (SQLiteCursor) _db.getReadableDatabase().rawQuery(
        		" select schedule_profile.rowid as _id, schedule_profile.start, schedule_profile.stop, schedule_profile.profile, profile.name as name " +
        		" from schedule_profile join profile on schedule_profile.profile = profile._id " +
        		" where schedule_profile.schedule_id = ? and schedule_profile.day = ? " +
        		" order by schedule_profile.start ASC ", 
        		args
        );
        startManagingCursor(_schedule_profile_cursor);
        
        SimpleCursorAdapter ca = new SimpleCursorAdapter(this, R.layout.scheduler_list_item, _schedule_profile_cursor, 
        		new String[] { "name", }, 
    	        new int[] { R.id.profile_manager_item, });

        //create a binder for the unique data
        ca.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            	boolean Result = true;
            	
            	int start = cursor.getInt(1);
            	int stop = cursor.getInt(2);
            	String profile = cursor.getString(4);

        		TextView time = (TextView) view.findViewById(android.R.id.text1);
        		TextView repeat = (TextView) view.findViewById(R.id.text2);
        		TextView profileName = (TextView) view.findViewById(R.id.text3);

        		// A negative start marks the day's default row, which has no time range to show.
        		if (start < 0)
        			time.setText("DEFAULT");
        		else
        			time.setText(FormatTime(start) + " - " + FormatTime(stop));
            	
        		profileName.setText(profile);
        		// _repeat is filled by loadSchedule in cursor order, so it must be rebuilt after
        		// every requery or the positions will not line up.
        		repeat.setText(_repeat[cursor.getPosition()]);
        		
        		return Result;
            }
        });
	    
        //assign the adapter to the new list
	    setListAdapter(ca);
           
	    //register list item long clicks for context menus
        registerForContextMenu(getListView());
        
        //register the click for the days of the week
        for (int i = 0; i < _day_ids.length; i++) {
        	final int dayIndex = i;
        	
        	Button day = (Button)findViewById(_day_ids[i]);
        	
        	//select the day button
        	if (_day == _days[i]) {
        		day.setSelected(true);
        		_selected_day_button = day;
        	}
        	
        	//create a click listener for the day button
        	day.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				//set the current day index
    				_day = _days[dayIndex];
    				
    				//UnSelection last day
    				_selected_day_button.setSelected(false);
    				
    				//Selected the changed button
    				v.setSelected(true);
    				_selected_day_button = (Button)v;
    				
                    //load the schedule for the new day
    				loadSchedule();
    			}
    		});
        }
        
        //get any intent data
        Bundle extras = getIntent().getExtras();

        // Extras name the schedule to show. Without them, the schedule saved under the "automatic"
        // preference is used, or -1 if none is saved.
        if (extras != null) {
        	//check that extras contains an automatic id
        	if (extras.containsKey("schedule")) 
        		_schedule_id = extras.getInt("schedule");
        }
        else
        {
            //get the default preferences for the app
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            
            //get the default auto profile id
            _schedule_id = p.getInt("automatic", -1);
        }
        
        //find the correct schedule in the cursor
        if (_schedule_cursor.moveToFirst()) {
            int i = 0;
            
            //loop til the correct profile is found, or nothing
            while (!_schedule_cursor.isAfterLast() && _schedule_cursor.getInt(0) != _schedule_id) {
            	i++;
            	_schedule_cursor.moveToNext();
            }
            
            //did we find the profile? if so use it
            if (i < _schedule_cursor.getCount())
                _schedule.setSelection(i);
        }
	    
        //finally load the schedule
        loadSchedule();
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	//edit the item in the list
    	editItem((int)id);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean Result = true;

        switch (item.getItemId()) {
        case NEW:
        	newSchedule();
        	break;
        case DELETE:
        	deleteSchedule();
        	break;
        case CLEAR:
        	clearSchedule();
        	break;
        case RENAME:
        	renameSchedule();
        	break;
        case NEW_ITEM:
        	editItem(-1);
        	break;
        case ABOUT:
        	Intent i = new Intent(this, About.class);
        	startActivity(i);
        	break;
        default:
            break;
        }

        return Result;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// options menu (menu button)	
    	MenuItem i;
    
    	i = menu.add(0, NEW_ITEM, 0, "Add Scheduled Item");
    	i.setIcon(android.R.drawable.ic_menu_add);
    	
    	i = menu.add(0, NEW, 0, "New Profile");
    	i.setIcon(android.R.drawable.ic_menu_day);
    	
    	i = menu.add(0, DELETE, 0, "Delete Profile");
    	i.setIcon(android.R.drawable.ic_menu_delete);
    	
    	i = menu.add(0, CLEAR, 0, "Clear Profile");
    	i.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	
    	i = menu.add(0, RENAME, 0, "Rename Profile");
    	i.setIcon(android.R.drawable.ic_menu_edit);
    	
    	i = menu.add(0, ABOUT, 0, "Help and Support");
    	i.setIcon(android.R.drawable.ic_menu_info_details);

    	return true;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean Result = true;
    	
    	//the pressed row, wherever a redraw has moved the cursor since
    	_schedule_profile_cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
    	
    	switch (item.getItemId()) {
        case NEW_ITEM:
        	editItem(-1);
        	break;
        case DELETE_ITEM:
        	deleteItem();
        	break;
        case EDIT_ITEM:
        	editItem(_schedule_profile_cursor.getInt(0));
        	break;
        default:
        	Result = super.onContextItemSelected(item);
        	break;
        }
        
        return Result;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
    	menu.add(0, NEW_ITEM, 0, "New Item");
    	_schedule_profile_cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo)info).position);
    	
    	//default items can not be deleted
    	if (_schedule_profile_cursor.getInt(1) != -1)
    		menu.add(0, DELETE_ITEM, 0, "Delete Item");
    	
    	menu.add(0, EDIT_ITEM, 0, "Edit Item");
    }
    
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

    	if (id == PICK_TIME) {
            String timeFormat = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
            boolean is24 = "24".equals(timeFormat);
            
            result = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                	_time_button.setText(FormatTime(hourOfDay, minute));	
                	// The plain tag holds the total minutes that the OK handler saves, and the
                	// hour and minute tags seed the picker the next time it opens.
                	_time_button.setTag(hourOfDay * 60 + minute);	
                	_time_button.setTag(R.id.hour, hourOfDay);
                	_time_button.setTag(R.id.minute, minute);
                }
            }, 0, 0, is24);
        }
        
        return result;
    }
    
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == PICK_TIME) {
        	TimePickerDialog picker = (TimePickerDialog)dialog;
        	int h = (Integer)_time_button.getTag(R.id.hour);
        	int m = (Integer)_time_button.getTag(R.id.minute);
        	
        	// A stored stop of 1440 gives hour 24, which is reduced to 0 for the picker.
        	picker.updateTime(h % 24, m);
        }
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	_db.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	//drop the time picker dialog
    	removeDialog(PICK_TIME);
    	
    	//remember to call the parents version
    	super.onSaveInstanceState(outState);
    }
    
    // Private Helpers
    
    private void loadSchedule() {
    	//get the dayname
    	String sDayName = "Select Day";
    	
    	try {
    		sDayName = DateUtils.getDayOfWeekString(_day, DateUtils.LENGTH_LONG);
    	} catch (Exception e) {
    	}
    	
    	//set the date in the view
    	TextView txtDay = (TextView)findViewById(R.id.txtDay);
 	    txtDay.setText("Schedule for " + sDayName);
 	    
	    //update the cursor args
    	_schedule_profile_cursor.setSelectionArguments(new String[] {String.valueOf(_schedule_id), String.valueOf(_day) });
    	_schedule_profile_cursor.requery();
 	    
        //initialize repeat days list
        _repeat = new String[_schedule_profile_cursor.getCount()];

        //parse the repeat columns
        int i = 0;
        _schedule_profile_cursor.moveToFirst();
        while (!_schedule_profile_cursor.isAfterLast()) {
        	StringBuilder rb = new StringBuilder(40);
        	
            SQLiteDatabase db = _db.getReadableDatabase();
            Cursor mCursor = db.query("schedule_repeat", new String[] {"day"}, "_id = ?", new String[] { _schedule_profile_cursor.getString(0) }, null, null, "day ASC" );
            
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
            	// Compares against 1 rather than 0. Short day names are longer than one character,
            	// so this still adds the separator from the second name on.
            	if (rb.length() > 1)
            		rb.append("  ");
            	
            	rb.append(DateUtils.getDayOfWeekString(mCursor.getInt(0), DateUtils.LENGTH_SHORT));
            	
            	mCursor.moveToNext();
            }
            
            mCursor.close();

        	_repeat[i] = rb.toString();
        	
        	_schedule_profile_cursor.moveToNext();
        	
        	i++;
        }
    }
    
    private void renameSchedule() {
    	//don't rename if no schedule is selected
    	if (!_schedule_cursor.moveToPosition(_schedule.getSelectedItemPosition()))
    		return;
    	
    	final EditText name = new EditText(this);
        String s = _schedule_cursor.getString(1);
        name.setText(s);
        name.setSingleLine();
        name.setSelection(0, s.length());
    	
    	Dialog d = new AlertDialog.Builder(this)
			.setTitle("Rename Automatic Profile")
			 .setView(name)
			 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    //build the new values
				    ContentValues vs = new ContentValues();
				    vs.put("_id", _schedule_id);
				    vs.put("name", name.getText().toString());

                    //save the schedule
                    _db.getWritableDatabase().update("schedule", vs, "_id = ?", new String[] { String.valueOf(_schedule_id) });
                    _schedule_cursor.requery();
				  }
			 })
			 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
			     // Canceled.
				 }
			 })
	         .create();
    	
    	d.show();
    }
    
    private void newSchedule() {
    	final EditText name = new EditText(this);
        String s = "My Automatic Profile";
        name.setText(s);
        name.setSingleLine();
        name.setSelection(0, s.length());
    	
    	Dialog d = new AlertDialog.Builder(this)
			.setTitle("New Automatic Profile")
			 .setView(name)
			 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    //build the new values
				    ContentValues vs = new ContentValues();
				    vs.put("name", name.getText().toString());
				    vs.put("favorit", 0);
				    vs.put("icon", 0);

                    //save the schedule
                    long l = _db.getWritableDatabase().insert("schedule", "name", vs);
                    
                    // A new schedule gets a default row for each of the seven days, with profile 1
                    // and start and stop of -1. After the requery, the spinner selects the last
                    // row, on the assumption that it is the one just inserted.
                    if (l != -1) {
                    	ContentValues vs1 = new ContentValues();
                        vs1.put("schedule_id", l);
                        vs1.put("profile", 1);          //by default profile 1 is selected
                        vs1.put("start", -1);           //all days are default
                        vs1.put("stop", -1);
                        
                        for (int i = 0; i < _days.length; ++i) {
                            vs1.put("day", _days[i]);
                            _db.getWritableDatabase().insert("schedule_profile", "schedule_id", vs1);
                        }

                        _schedule_cursor.requery();
                        _schedule.setSelection(_schedule_cursor.getCount() - 1);
                    }
				  }
			 })
			 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
			     // Canceled.
				 }
			 })
	         .create();
    	
    	d.show();
    }
    
    private void deleteItem() {
        _db.getWritableDatabase().delete("schedule_profile", "rowid = ?", new String[] { String.valueOf(_schedule_profile_cursor.getInt(0)) } );
        
        loadSchedule();
    }
    
    private void editItem(int id) {
        //inflate the new schedule item layout
    	View v = getLayoutInflater().inflate(R.layout.schedule_item_2, null);

        //find the time buttons and the profile spinner
        Button start = (Button)v.findViewById(R.id.start);
        Button stop = (Button)v.findViewById(R.id.stop);
        final Spinner profile = (Spinner)v.findViewById(R.id.profile);
        
        //load the profiles into the cursor
        final Cursor c = _db.getReadableDatabase().query("profile", new String[] { "_id", "name"}, null, null, null, null, null);
        
    	//create an array for the day ids
    	final String[] ids_in = new String[_days.length];
        
        //set the list adapter value for the spinner
        SimpleCursorAdapter sa = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, new String[] { "name" }, new int[] { android.R.id.text1 });
        sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profile.setAdapter(sa);
        
        //setup time buttons if an item was selected otherwise setup defaults
        if (id != -1) {
            //load the current item
            Cursor item = _db.getReadableDatabase().query("schedule_profile", new String[] { "start", "stop", "profile" }, "rowid = " + id, null, null, null, null );
            item.moveToFirst();
            
            //get the start, stop and profile columns for the item
            int st = item.getInt(0);
            int sp = item.getInt(1);
            int profile_id = item.getInt(2);
            
        	//load the repeat columns for the item
            Cursor repeatCursor = _db.getReadableDatabase().query("schedule_repeat", new String[] {"day", "my_id"}, "_id = ?", new String[] { String.valueOf(id) }, null, null, "day ASC" );
            repeatCursor.moveToFirst();

            //check the correct day checkboxes and set their tag id values
            for (int i = 0; i < _days.length; ++i) {
            	CheckBox cb = (CheckBox)v.findViewById(_day_ids[i]);
            	
            	// The repeat rows are sorted by day, and _days runs Sunday to Saturday. That lets
            	// one forward pass pair each checkbox with at most one repeat row, as long as the
            	// stored day values follow the Calendar order.
            	if (!repeatCursor.isAfterLast() && repeatCursor.getInt(0) == _days[i]) {
            		ids_in[i] = repeatCursor.getString(1);
            		
            		cb.setChecked(true);
            		
            		repeatCursor.moveToNext();
            	}
            	else {
            		ids_in[i] = null;
            		
            		cb.setTag(R.id.my_id, null);
            	}
            }
            
            if (st < 0) {
            	//No time, this item is default. Hide time buttons
            	View time_section = v.findViewById(R.id.time_section);
            	time_section.setVisibility(View.GONE);
            }
            
            //set the time values for the start time button
            start.setTag(Integer.valueOf(st));	
            // Times are stored as minutes since midnight. For example, 570 gives hour 9 and minute
            // 30. The picker reads the hour and minute tags, while the OK handler reads the
            // untagged total.
            start.setTag(R.id.hour, Integer.valueOf(st / 60));
            start.setTag(R.id.minute, Integer.valueOf(st % 60));
            
            //set the time values for the stop time button
            stop.setTag(Integer.valueOf(sp));	
            stop.setTag(R.id.hour, Integer.valueOf(sp / 60));
            stop.setTag(R.id.minute, Integer.valueOf(sp % 60));
            
            //set the ui text
            start.setText(FormatTime(st));
            stop.setText(FormatTime(sp));
            
	        //find the correct profile in the cursor
	        if (c.moveToFirst()) {
	            // Starts at -1 so the first pass leaves i at 0. If no profile matches, i ends on
	            // the last row.
	            int i = -1;
	            
	            //loop til the correct profile is found, or nothing
	            do {
	            	i++;
	            } while (c.getInt(0) != profile_id && c.moveToNext());
	            
	            //select the profile in the spinner
                profile.setSelection(i);
	        }

	        //close the cursors
	        item.close();
	        repeatCursor.close();
        }
        else
        {
        	//Initialize the day ids for new scheduled item
        	for (int i = 0; i < ids_in.length; ++i) {
        		ids_in[i] = null;

        		//set all checkboxes
        		((CheckBox)v.findViewById(_day_ids[i])).setChecked(true);
        	}
        	
            //set the time values for the start time button
            start.setTag(new Integer(0));
            start.setTag(R.id.hour, new Integer(0));
            start.setTag(R.id.minute, new Integer(0));

            //set the time values for the stop time button
            stop.setTag(new Integer(0));
            stop.setTag(R.id.hour, new Integer(0));
            stop.setTag(R.id.minute, new Integer(0));
            
            //set the ui text
            start.setText(FormatTime(0));
            stop.setText(FormatTime(0));
        }
        
        //Attach listeners to the time buttons
        start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//remember this button
				_time_button = (Button)v;
				
				//show the time dialog
				showDialog(PICK_TIME);
			}
		});
        
        stop.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				//remember this button
				_time_button = (Button)v;

				//show the time dialog
				showDialog(PICK_TIME);
			}
		});

		// An id of -1 means a new item. Otherwise the id is the rowid of the schedule_profile row
		// being edited.
		String s = (id == -1) ? "Add Scheduled Profile Change" : "Edit Scheduled Profile Change";

		//display the create dialog
    	Dialog d = new AlertDialog.Builder(this)
			.setTitle(s)
			 .setView(v)
			 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    //get the result values
				    int st = (Integer)start.getTag();
				    int sp = (Integer)stop.getTag();
				    
				    //a stop time of midnight means the end of the day
				    if (sp == 0)
				    	sp += 24*60;
				    
				    //Make sure the start time is less then the end time
				    if (st < sp || st == -1) {
						//convert checkbox data into boolean array
					    boolean[] days_out = new boolean[_days.length];
	                    StringBuilder sb = new StringBuilder(20);

					    for (int i = 0; i < _days.length; ++i) {
					    	days_out[i] = ((CheckBox)v.findViewById(_day_ids[i])).isChecked();

					    	if (ids_in[i] != null && !days_out[i]) {
	                    		if (sb.length() > 0)
	                    			sb.append(", ");
					    		
	                    		sb.append(DateUtils.getDayOfWeekString(_days[i], DateUtils.LENGTH_SHORT));
					    	}
					    }
					    
					    //convert the removed days to a string
					    String out = sb.toString();
					    
				    	//get the selected profile id
				    	int profile_id = ((Cursor)profile.getSelectedItem()).getInt(0);
				    	
                        //get a writable database reference and compile the needed sql commands
                        SQLiteDatabase db = _db.getWritableDatabase();
                        // Removes every row on the given day that overlaps [st, sp): rows starting
                        // inside the range, rows ending inside it, and rows that cover it
                        // entirely. For example, a new item 540-600 removes a row 500-560, a row
                        // 580-700 and a row 0-1440, but not a row 600-660, because start < sp is
                        // strict.
                        SQLiteStatement deleteRange = db.compileStatement("delete from schedule_profile where schedule_id = " + _schedule_id + " and day = ? and (((start >= " + st + ") and (start < " + sp + ")) or  ((stop  > " + st + ") and (stop  <= " + sp + ")) or  ((start <= " + st + ") and (stop  >= " + sp + ")))");
                        SQLiteStatement deleteRow = db.compileStatement("delete from schedule_profile where rowid = ?");
                        // The schedule, start, stop and profile values are fixed when the
                        // statement is compiled, so only the day is bound in the loop below.
                        SQLiteStatement insertItem = db.compileStatement("insert into schedule_profile  (day, schedule_id, start, stop, profile) values (?, " + _schedule_id + ", " + st + ", " + sp + ", " + profile_id + ")");
                        
                        //start transaction
	                	db.beginTransaction();

                        //loop and update sql
                        for (int i = 0; i < _day_ids.length; ++i) {
                        	//delete any overlapping days
                        	if (days_out[i]) {
	                        	deleteRange.bindLong(1, _days[i]);
	                        	deleteRange.execute();
	                        	
	                        	//remove any selected days for this item
	                        	if (ids_in[i] != null) {
			                        deleteRow.bindString(1, ids_in[i]);
			                        deleteRow.execute();
	                        	}
                        	}
                        	
                        	//remove changed days
                        	if (ids_in[i] != null && st >= 0) {
		                        deleteRow.bindString(1, ids_in[i]);
		                        deleteRow.execute();
                        	}
	                        
                        	//insert the new items
                        	if (days_out[i]) {
	                        	insertItem.bindLong(1, _days[i]);
	                            insertItem.execute();
                        	}
                        }
                        
                        //end transaction
	                	db.setTransactionSuccessful();
	                	db.endTransaction();
	                	deleteRange.close();
	                	deleteRow.close();
	                	insertItem.close();
	                	
                        //send an intent to change the profile.
                	      Intent intent = new Intent(Scheduler.this, ProfileChange.class);
                	      Scheduler.this.sendBroadcast(intent);
	                	
                	      //reload the schedule ui
				          loadSchedule();
				    }
				    else
				    {
				    	//inform the user that an error occurred
				    	Toast.makeText(Scheduler.this, "Stop time should be greater then start time. Operation canceled", Toast.LENGTH_LONG).show();
				   }

				    //close the cursor
				    c.close();
				  }
			 })
			 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
				     //close the cursor
					c.close();
				 }
			 })
			 .setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
				     //close the cursor
					c.close();
				 }
			 })
	         .create();
    	
    	d.show();
    }
    
    private void deleteSchedule() {
    	//don't delete if cursor is before first
    	if (_schedule_cursor.isBeforeFirst())
    		return;
    	
    	String[] args = new String[] { String.valueOf(_schedule_id) };
    	
        //delete the profile
        _db.getWritableDatabase().delete("schedule", "_id = ?", args);
        _db.getWritableDatabase().delete("schedule_profile", "schedule_id = ?", args);
        
        //requery the cursor
        _schedule_cursor.requery();
        
        //reset the profile and load
        _schedule.setSelection(0);
    }
    
    private void clearSchedule() {
    	String[] args = new String[] { String.valueOf(_schedule_id) };

    	//delete all profile changes for the selected automatic
	    _db.getWritableDatabase().delete("schedule_profile", "schedule_id = ? and start >= 0", args);
	    
	    //reload the list
	    loadSchedule();
    }
    
    /**
     * The argument is minutes since midnight. For example, 1440 becomes 24:00, which Calendar
     * rolls over to midnight.
     */
    private String FormatTime(int time) {
    	// Generate a nice string representation for time.
		int h = time / 60;
		int m = time % 60;
		
		return FormatTime(h, m);
    }

    private String FormatTime(int h, int m) {
    	//get a calendar object
        java.util.Calendar c = java.util.Calendar.getInstance();

        //set the hour and minute
        c.set(java.util.Calendar.HOUR_OF_DAY, h);
        c.set(java.util.Calendar.MINUTE, m);

		return ConfigData.FormatTimeAccordingToSystemSettings(this, c.getTime());
    }
 
    private static final int PICK_TIME = 1;
}
