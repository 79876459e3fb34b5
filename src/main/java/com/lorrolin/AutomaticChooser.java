/*
 * Lists the rows of the "schedule" table so the user can pick one as the automatic schedule. The
 * chosen id is kept in the default SharedPreferences under "automatic", and the matching row is
 * drawn in bold italic yellow with "Active" beside it. A tap stores the id, flips "reload-toggle",
 * broadcasts to ProfileChange and closes the screen, while a long press opens Scheduler for that
 * schedule. The database opened in onCreate is closed in onDestroy.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class AutomaticChooser extends ListActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.automatic_chooser);
		
		// Kept in a field so onDestroy can close it; a readable handle is enough because this
		// screen only queries.
		_db = new ConfigData(this).getReadableDatabase();
		
		// The binder and click handlers read column 0 as the id and column 1 as the name, so this
		// column order must stay; the _id column is also required by the cursor adapter.
		Cursor c = _db.query("schedule", new String[]{"_id", "name"}, null, null, null, null, null);
		startManagingCursor(c);
		
		SimpleCursorAdapter ca = new SimpleCursorAdapter(this, 
				R.layout.profile_list_item, 
				c, 
				new String[]{"name"},
				new int[]{R.id.profile_item});
		
		ca.setViewBinder(new SimpleCursorAdapter.ViewBinder() 
		{
		    // Both branches return true, so the adapter's default text binding never runs. The
		    // preference is read again for every row, and the normal branch resets the name style
		    // because list rows are reused.
		    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		    {
		    	int id = cursor.getInt(0);
		    	String s = cursor.getString(1);
		    	
		    	// The -1 default stands for no saved choice, so no row is highlighted until one is
		    	// picked.
		    	if(id == PreferenceManager.getDefaultSharedPreferences(AutomaticChooser.this).getInt("automatic", -1))
		    	{
		    		TextView v = (TextView) view.findViewById(android.R.id.text1);
		    		TextView v2 = (TextView) view.findViewById(R.id.text2);
		    		
		    		v.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
			    	v.setTextColor(Color.YELLOW);
			    	v.setText(s);
			    	
			    	v2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
			    	v2.setTextColor(Color.YELLOW);
					v2.setText("Active");
					return true;
		    	}
		    	else
		    	{
		    		TextView v = (TextView) view.findViewById(android.R.id.text1);
		    		TextView v2 = (TextView) view.findViewById(R.id.text2);
		    		v.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			    	v.setTextColor(Color.WHITE);
			    	v.setText(s);
			    	
			    	v2.setText("");
			    	return true;
			    }
		    }
		});
		
		setListAdapter(ca);
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// getItem returns the adapter's cursor moved to this row, so column 0 is the
				// chosen schedule's _id.
				Cursor c = (Cursor) getListAdapter().getItem(position);
				
				Intent i = new Intent(AutomaticChooser.this, Scheduler.class);
				i.putExtra("schedule", c.getInt(0));
				startActivity(i);
				
				return true;
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		Cursor c = (Cursor) getListAdapter().getItem(position);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = p.edit();
		e.putInt("automatic", c.getInt(0));
		// Flipping the flag makes this preference change on every pick, even when the same
		// schedule is chosen again.
		e.putBoolean("reload-toggle", !p.getBoolean("reload-toggle", false));
		// commit writes synchronously, so the new values are stored before the broadcast is sent.
		e.commit();
		
		Intent intent = new Intent(this, ProfileChange.class);
		sendBroadcast(intent);
		c.close();
		
		finish();
	}
	
	public void close(View b)
	{
		finish();
	}
	
	public void open_manager(View b)
	{
		// No "schedule" extra is added here, unlike the long-press path.
		Intent i = new Intent(this, Scheduler.class);
		startActivity(i);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Guards against onDestroy running when the database was never opened.
		if(_db != null)
		{
			_db.close();
		}
	}
	
	SQLiteDatabase _db;
}
