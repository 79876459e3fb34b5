/*
 * Edits the ring profiles kept in a SQLite database through ConfigData: a spinner picks a profile,
 * and a list shows three special entries, the contact groups and the contacts, each left-joined
 * with that profile's override action. `_profile_id` names the profile that every query and write
 * uses. `_contact_overrides` is the right side of the join; `loadProfile` swaps its argument and
 * requeries it, then requeries the list's cursor. Dialogs for overrides and sound settings inflate
 * a view into `_view`, which the radio-button helpers search, and after each write a broadcast
 * addressed to ProfileChange is sent. The list adapter must exist before `loadProfile` runs, since
 * it requeries the adapter's cursor.
 */
package com.lorrolin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public
class ProfileManager
extends ListActivity
implements View.OnClickListener
{
	/**
	 * Menu item ids; `onCreateOptionsMenu` registers them and `onOptionsItemSelected` compares
	 * against them.
	 */
	private static int MENUID_NEW_PROFILE = 1;
	private static int MENUID_DEL_PROFILE = 2;
	private static int MENUID_CLR_PROFILE = 3;
	private static int MENUID_REN_PROFILE = 4;
	private static int MENUID_ABOUT = 5;
	
	/**
	 * Group rows carry this prefix before the group id in the lookup-key column, so group keys
	 * share that column with contact keys and the list binder can tell group rows apart from
	 * contacts.
	 */
	public static String GROUP_PREFIX = "GROUP-";
	
	private ConfigData _db;
	private Spinner _profile;
	/**
	 * Override rows for one profile; kept as a SQLiteCursor so `loadProfile` can change its
	 * selection argument and requery it in place.
	 */
	private SQLiteCursor _contact_overrides;
	private ProgressBar _volume_ring;
	private ProgressBar _volume_system;
	private ProgressBar _volume_notif;
	private TextView _ring_style;
	private ImageButton _favorit;

	/**
	 * Profile being edited. It is set from the intent extra or the active profile, then by spinner
	 * selection; every read and write in this class filters on it.
	 */
	private int _profile_id;
	/**
	 * Content view of the dialog currently open. The radio-button helpers only look inside it, so
	 * each dialog assigns it before calling them, and opening a new dialog replaces it.
	 */
	private View _view;

	@Override
	protected
	void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Start the incoming call listener, this app could be exited but still want ring profiles to function
		startService(new Intent(this, InCallListener.class));

		// get database access for all the queries
		_db = new ConfigData(this);

		// find all the profiles, we will use this cursor for the 'profile' list
		Cursor profiles = _db.getReadableDatabase().rawQuery("select _id, name, volume_ring, action from profile", null);
		// Managed cursors are deactivated and requeried with the activity's lifecycle.
		startManagingCursor(profiles);
		// Row 0 supplies the first override query's argument; `loadProfile` replaces that argument
		// with the selected profile's id.
		profiles.moveToFirst();


		// Its column names match the two columns of the contacts query, so MergeCursor can stack
		// both cursors into one uniform list.
		MatrixCursor dpu_and_groups = new MatrixCursor(new String[]{ "lookup", "display_name" }, 3);
		dpu_and_groups.addRow(new Object[]{ "<DEFAULT>", "DEFAULT" });
		dpu_and_groups.addRow(new Object[]{ "<PRIVATE>", "PRIVATE" });
		dpu_and_groups.addRow(new Object[]{ "<UNKNOWN>", "UNKNOWN" });

		// Only groups with at least one member who has a phone number are listed, sorted by
		// localized title.
		Cursor groups = managedQuery(Groups.CONTENT_SUMMARY_URI,
				new String[] { Groups._ID, Groups.TITLE, Groups.SUMMARY_WITH_PHONES },
				Groups.SUMMARY_WITH_PHONES + " > 0 ", null, Groups.TITLE + " COLLATE LOCALIZED ASC");
		while (groups.moveToNext()) {
			// groups are keyed as GROUP-<id> in the same column as contact lookup keys
			String my_id = GROUP_PREFIX + groups.getString(groups.getColumnIndex(Groups._ID));
			// The display name adds the count of members with phones, e.g. title "Friends" with 3
			// gives "Friends (3)".
			String my_name = groups.getString(groups.getColumnIndex(Groups.TITLE)) + " (" + groups.getString(groups.getColumnIndex(Groups.SUMMARY_WITH_PHONES)) + ")";
			dpu_and_groups.addRow(new Object[] { my_id, my_name });
			android.util.Log.d("GROUPS", "id=" + my_id + " name=" + my_name);
		}

		////////////////
		// Retrieve all of the contacts that have phone numbers
		Cursor contacts = managedQuery(Contacts.CONTENT_URI,
		 		                       new String[] { Contacts.LOOKUP_KEY, CommonDataKinds.Phone.DISPLAY_NAME },
		 		                       CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = '1'", null,
		 		                       CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		// Resulting order: DEFAULT, PRIVATE and UNKNOWN, then the groups, then the contacts.
		MergeCursor all_groups_and_contacts = new MergeCursor(new Cursor[]{dpu_and_groups, contacts});

		////////////////
		// query the overrides for the particular profile id we want to display
		Action[] actions = Action.values();
		// For each Action, a "when <ordinal> then '<actionName>'" clause is added, so the stored
		// ordinal comes back both as a name (action) and as a number (action_id). Stored values
		// are enum ordinals, so the order of Action's constants defines what saved rows mean.
		String q = "select contact_id, case contact_override.action ";
		for (int i = 0; i < actions.length; ++ i)
			q += "when " + actions[i].ordinal() + " then '" + actions[i].actionName() + "' ";
		q += " end as action, contact_override.action as action_id from contact_override " + 
			 "where contact_override.profile_id = ?";
		// Bound to the first profile's id for now; `loadProfile` later rebinds it to
		// `_profile_id`.
		_contact_overrides = (SQLiteCursor)_db.getReadableDatabase().rawQuery(q, new String[]{ String.valueOf(profiles.getInt(0)) });
		startManagingCursor(_contact_overrides);
		// Each list row's lookup key is matched against contact_id. Rows with no override stay in
		// the list, and `onListItemClick` detects them by a null R@action_id.
		LeftJoin join_contact_overrides = new LeftJoin(all_groups_and_contacts,
				_contact_overrides,
				Contacts.LOOKUP_KEY, "contact_id");
		startManagingCursor(join_contact_overrides);

		////////////////
		// Set up the contact override list that is on the profile's settings page;
		// it shows the special entries, the groups and the contacts joined with their overrides
		setContentView(R.layout.profile_manager);
		// Only one column is mapped, so the binder runs once per row. It ignores columnIndex and
		// fills both text views from the joined cursor.
		SimpleCursorAdapter ca = new SimpleCursorAdapter(this, 
				R.layout.profile_manager_list_item, join_contact_overrides, 
				new String[] { "L@" + Contacts.LOOKUP_KEY }, 
				new int[] { R.id.profile_manager_item });
		ca.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
			{
               	// Columns from the merged list are read with the L@ prefix; override columns are
               	// read with R@.
               	String display_key = cursor.getString(cursor.getColumnIndex("L@" + Contacts.LOOKUP_KEY));
               	String display_name = cursor.getString(cursor.getColumnIndex("L@" + CommonDataKinds.Phone.DISPLAY_NAME));

               	int action_id = cursor.getInt(cursor.getColumnIndex("R@action_id"));
               	String action_name = cursor.getString(cursor.getColumnIndex("R@action"));
               	// These two actions get fixed labels in place of the name produced by the SQL
               	// CASE.
               	if (action_id == Action.RING.ordinal())
               		action_name = "Loud Ring";
               	if (action_id == Action.RING_AND_VIBRATE.ordinal())
               		action_name = "Loud R+Vib";

        		TextView n = (TextView)view.findViewById(android.R.id.text1);
        		TextView o = (TextView)view.findViewById(R.id.text2);
            	n.setText(display_name);
            	o.setText(action_name);

		        // List rows are recycled, so background and text colour are reset on every bind;
		        // otherwise a reused view would keep the previous row's highlight.
		        view.setBackgroundDrawable(null);
		        n.setTextColor(Color.WHITE);
		        o.setTextColor(Color.WHITE);

		        // Rows default to size 20. A group row whose name starts with "System Group:"
		        // drops to 16, but only when it has no bypass, reject or hangup override.
		        float text_size = 20;
               	// Action colours take precedence over entry type. Bypass keeps white text, while
               	// reject and hangup switch to black on their backgrounds.
               	if (action_id == Action.OVERRIDE_BYPASS.ordinal())
		        	view.setBackgroundResource(R.drawable.bypass);
               	else if (action_id == Action.REJECT.ordinal())
               	{
		        	view.setBackgroundResource(R.drawable.reject);
			        n.setTextColor(Color.BLACK);
			        o.setTextColor(Color.BLACK);
               	}
               	else if (action_id == Action.HANGUP.ordinal())
               	{
		        	view.setBackgroundResource(R.drawable.hangup);
			        n.setTextColor(Color.BLACK);
			        o.setTextColor(Color.BLACK);
               	}
               	else if ("<DEFAULT>".equals(display_key) ||
               			 "<PRIVATE>".equals(display_key) ||
               			 "<UNKNOWN>".equals(display_key))
               	{
			        n.setTextColor(Color.rgb(255, 255, 200));
			        o.setTextColor(Color.rgb(255, 255, 200));
               	}
               	else if (display_key.startsWith(GROUP_PREFIX))
               	{
			        n.setTextColor(Color.rgb(200, 255, 255));
			        o.setTextColor(Color.rgb(200, 255, 255));
               		if (display_name.startsWith("System Group:"))
               			text_size = 16;
               	}
		        n.setTextSize(text_size);
		        o.setTextSize(text_size);
		        
		        // Returning true tells the adapter the view is fully bound.
		        return true;
			}
		});
		setListAdapter(ca);

		////////////////
		// Setup the select box in the top of the screen that allows you to select the profile you are working on
		SimpleCursorAdapter sa = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
		 		profiles, new String[] { "name" }, new int[] { android.R.id.text1 });
		sa.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		_profile = (Spinner)findViewById(R.id.profiles);
		_profile.setAdapter(sa);		
		_profile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// `getItem` returns the spinner's cursor moved to the chosen row, so column 0 is
				// that profile's _id.
				Cursor c =(Cursor)parent.getAdapter().getItem(position);
				_profile_id = c.getInt(0);
				loadProfile();
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// A long press on the spinner opens the rename dialog, the same one as the Rename menu
		// item.
		_profile.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v){
				renameProfile();
				return true;
			}
		});

		_volume_ring = (ProgressBar)findViewById(R.id.volume_ring);
		_volume_system = (ProgressBar)findViewById(R.id.volume_system);
		_volume_notif = (ProgressBar)findViewById(R.id.volume_notif);
		// Maxima come from ConfigData's defaults; the bars read zero until `loadProfile` fills
		// them.
		_volume_ring.setMax(ConfigData.DefaultVolumes.vol_ring_max);
		_volume_system.setMax(ConfigData.DefaultVolumes.vol_sys_max);
		_volume_notif.setMax(ConfigData.DefaultVolumes.vol_note_max);
		_volume_ring.setProgress(0);
		_volume_system.setProgress(0);
		_volume_notif.setProgress(0);
		_volume_ring.setSecondaryProgress(0);
		_volume_system.setSecondaryProgress(0);
		_volume_notif.setSecondaryProgress(0);
		_ring_style = (TextView)findViewById(R.id.ring_style);
		_favorit = (ImageButton)findViewById(R.id.favorit);

		// Set which profile is displayed
		// either use the value provided in the extras when launching this activity
		// or use the default profile
		Bundle extras = getIntent().getExtras();
		// Extras with a "profile" key select that id. Extras without the key leave `_profile_id`
		// at its default of 0. No extras at all selects the active profile.
		if (extras != null)
		{
			if (extras.containsKey("profile"))
				_profile_id = extras.getInt("profile");
		}
		else
		{
			_profile_id = ConfigData.activeProfile(this);
		}
		//update the top-most control with the appropriate profile 
		if (profiles.moveToFirst())
		{
			// Linear scan for the row with `_profile_id`. If no row matches, the loop ends with
			// position equal to getCount and the spinner keeps its first row.
			int position = 0;
			while (profiles.isAfterLast() == false)
			{
				if (profiles.getInt(0) == _profile_id)
					break;
				++ position;
				profiles.moveToNext();
			}
			if (position < profiles.getCount())
				_profile.setSelection(position);
		}

		// Loads the chosen profile directly; the spinner's listener also calls `loadProfile`
		// whenever it reports a selection.
		loadProfile();
	}
	
	@Override 
	protected
	void onListItemClick(ListView l, View v, int position, long id) 
	{
	    super.onListItemClick(l, v, position, id);
	    
		// `getItem` moves the adapter's cursor to the clicked row, so the reads below refer to it.
		Cursor c = (Cursor)getListAdapter().getItem(position);
		
		int ac = c.getColumnIndex("R@action_id");
		
		// fetch the action id of the associated item. if it exists
		int selected_action_id = -1;
		if (c.isNull(ac) == false)
			selected_action_id = c.getInt(ac);
		
		// Load the dialog view for an action override
		// and check the radio button of the item's current override
		_view = getLayoutInflater().inflate(R.layout.profile_manager_item_action, null);		
		setRingTypeOnClickListener();
		TextView action_text = (TextView)_view.findViewById(R.id.labelCurrentSetting);
		action_text.setText("Currently: Clear (not set)");
		if (selected_action_id >= 0)
		{
			// Maps the stored ordinal to its radio button, e.g. HANGUP's ordinal gives
			// `R.id.radioHangup`.
			int button_id = GetRadioButtonIdForActionId(selected_action_id);
			RadioButton rb = (RadioButton)_view.findViewById(button_id);
			rb.setChecked(true);
			if (selected_action_id == Action.SILENT.ordinal())
				action_text.setText("Currently: Silent");
			else if (selected_action_id == Action.VIBRATE.ordinal())
				action_text.setText("Currently: Vibrate");
			else if (selected_action_id == Action.RING.ordinal())
				action_text.setText("Currently: Loud Ring");
			else if (selected_action_id == Action.RING_AND_VIBRATE.ordinal())
				action_text.setText("Currently: Loud Ring + Vib");
			else if (selected_action_id == Action.OVERRIDE_BYPASS.ordinal())
				action_text.setText("Currently: Bypass");
			else if (selected_action_id == Action.REJECT.ordinal())
				action_text.setText("Currently: Reject");
			else if (selected_action_id == Action.HANGUP.ordinal())
				action_text.setText("Currently: Hangup");
		}	
		
		// update the overrides for ths specific contact/profile
		Dialog d = new AlertDialog.Builder(this)
					   .setTitle(c.getString(c.getColumnIndex("L@" + CommonDataKinds.Phone.DISPLAY_NAME)))
					   .setView(_view)
					   .setNegativeButton("OK", new DialogInterface.OnClickListener(){
							 public void onClick(DialogInterface dialog, int which) 
							 {
								// getItem(position) puts the adapter cursor back on the clicked row,
								// wherever a redraw has moved it while the dialog was open.
								Cursor c = (Cursor)getListAdapter().getItem(position);
								
								String contact = c.getString(c.getColumnIndex("L@" + Contacts.LOOKUP_KEY));
								// Reads the radio buttons of this dialog's `_view`; -1 when none
								// is checked.
								int action_id = GetActionIdFromSelectedRadioButton();
								
								ContentValues vs = new ContentValues();
								vs.put("profile_id", _profile_id);
								vs.put("contact_id", contact);
								vs.put("action", action_id);

								// Delete followed by insert keeps at most one override per contact
								// and profile; with no action chosen, nothing is inserted.
								_db.getWritableDatabase().delete("contact_override",
										"contact_id = ? and profile_id = ?",
										new String[] { c.getString(c.getColumnIndex("L@" + Contacts.LOOKUP_KEY)), String.valueOf(_profile_id) });
								if (action_id >= 0)
									_db.getWritableDatabase().insert("contact_override",
											"contact_id", vs);

								((CursorAdapter)getListAdapter()).getCursor().requery();

								// issue a change profile request
								Intent intent = new Intent(ProfileManager.this, ProfileChange.class);
								// The broadcast goes out after each saved override, so it runs
								// once the database holds the new value.
								sendBroadcast(intent);
							}
					   	}
				   )
				   .setPositiveButton("Clear", new DialogInterface.OnClickListener(){
							 public void onClick(DialogInterface dialog, int which) 
							 {
								// Clear needs only the row's key; it ignores the radio buttons.
								Cursor c = (Cursor)getListAdapter().getItem(position);
								 _db.getWritableDatabase().delete("contact_override",
										"contact_id = ? and profile_id = ?",
										new String[] { c.getString(c.getColumnIndex("L@" + Contacts.LOOKUP_KEY)), String.valueOf(_profile_id) });
								 ((CursorAdapter)getListAdapter()).getCursor().requery();
									// issue a change profile request
									Intent intent = new Intent(ProfileManager.this, ProfileChange.class);
									sendBroadcast(intent);
							}
					   	}
				   ).create();
		d.show();

	}
	
	@Override
	public
	boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handled ids return true; any other item is passed to the superclass.
		boolean result = true;
		if (item.getItemId() == ProfileManager.MENUID_NEW_PROFILE)
		{
			EditText name = new EditText(this);
			// The default name is fully selected, so typing replaces it.
			String s = "My Profile";
			name.setText(s);
			name.setSingleLine();
			name.setSelection(0, s.length());
			Dialog d = new AlertDialog.Builder(this)
							.setTitle("Add a new Profile")
							.setView(name)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int whichButton) 
									{
										ContentValues vs = new ContentValues();
										
										vs.put("name", name.getText().toString());
										// New profiles start at ConfigData's normal volumes with
										// the RING action.
										vs.put("volume_ring", ConfigData.DefaultVolumes.vol_ring_norm);
										vs.put("volume_system", ConfigData.DefaultVolumes.vol_sys_norm);
										vs.put("volume_notif", ConfigData.DefaultVolumes.vol_note_norm);
										vs.put("action", Action.RING.ordinal());

										// `insert` returns -1 on failure, which leaves the spinner
										// untouched. On success the spinner cursor is requeried
										// and its last row selected.
										if (_db.getWritableDatabase().insert("profile", "name", vs) != -1)
										{
											// update the spinner list
											Cursor c = ((SimpleCursorAdapter)_profile.getAdapter()).getCursor();
											c.requery();
											_profile.setSelection(c.getCount() - 1);
										}
									}
								}
							)
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}
							).create();
			d.show();
		}
		else if (item.getItemId() == ProfileManager.MENUID_DEL_PROFILE)
		{
			// Only the profile row is deleted here. The spinner is then requeried and moved to
			// position 0.
			_db.getWritableDatabase().delete("profile", "_id = ?", new String[]{ String.valueOf(_profile_id) });
			Cursor c = ((SimpleCursorAdapter)_profile.getAdapter()).getCursor();
			c.requery();
			_profile.setSelection(0);
		}
		else if (item.getItemId() == ProfileManager.MENUID_CLR_PROFILE)
		{
			// Clears both override tables for the profile; its name, volumes and action remain.
			_db.getWritableDatabase().delete("contact_override", "profile_id = ?", new String[]{ String.valueOf(_profile_id) });
			_db.getWritableDatabase().delete("non_contact", "profile_id = ?", new String[]{ String.valueOf(_profile_id) });
			Cursor c = ((SimpleCursorAdapter)getListAdapter()).getCursor();
			c.requery();
		}
		else if (item.getItemId() == ProfileManager.MENUID_REN_PROFILE)
		{
			renameProfile();
		}
		else if (item.getItemId() == ProfileManager.MENUID_ABOUT)
		{
			startActivity(new Intent(this, About.class));
		}
		else
			result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public
	boolean onCreateOptionsMenu(Menu menu) 
	{	
        menu.add(0, MENUID_NEW_PROFILE, 0, "New Profile").setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, MENUID_DEL_PROFILE, 0, "Delete Profile").setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, MENUID_CLR_PROFILE, 0, "Clear Profile").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(0, MENUID_REN_PROFILE, 0, "Rename Profile").setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, MENUID_ABOUT, 0, "Help and Support").setIcon(android.R.drawable.ic_menu_info_details);
        return true;
    }

	@Override
	protected
	void onDestroy()
	{
		super.onDestroy();
		// Closes the ConfigData helper once the activity is torn down.
		_db.close();
	}
	
	/**
	 * Reads the profile's volumes, action and favorite flag. If the row exists, it repoints the
	 * override cursor, refreshes the list and updates the bars, label and star. If no row has
	 * `_profile_id` (e.g. 0), the screen is left as it was.
	 */
	private
	void loadProfile()
	{
		String[] projection = new String[] { "volume_ring",
				"volume_system", "volume_notif",
				"action", "favorit"
		};
		Cursor c = _db.getReadableDatabase().query("profile", projection,
				"_id = ?", new String[]{String.valueOf(_profile_id)}, null, null, null);
		if (c.moveToFirst())
		{
			// The override cursor is requeried before the joined cursor, so the join sees the new
			// profile's rows.
			_contact_overrides.setSelectionArguments(new String[]{ String.valueOf(_profile_id) });
			_contact_overrides.requery();
			((CursorAdapter)getListAdapter()).getCursor().requery();

			// refresh the progress bars for the volume levels
			int vol_ring = c.getInt(0);
			int vol_system = c.getInt(1);
			int vol_notif = c.getInt(2);
			int action = c.getInt(3);
			int fav = c.getInt(4);
			_volume_ring.setProgress(vol_ring);
			_volume_system.setProgress(vol_system);
			_volume_notif.setProgress(vol_notif);
			_volume_ring.setSecondaryProgress(vol_ring);
			_volume_system.setSecondaryProgress(vol_system);
			_volume_notif.setSecondaryProgress(vol_notif);
			// Only the four ring actions have labels; any other stored action shows "???".
			if (action == Action.SILENT.ordinal())
				_ring_style.setText("Silent");
			else if (action == Action.VIBRATE.ordinal())
				_ring_style.setText("Vibrate");
			else if (action == Action.RING.ordinal())
				_ring_style.setText("Ring");
			else if (action == Action.RING_AND_VIBRATE.ordinal())
				_ring_style.setText("Ring + Vib");
			else
				_ring_style.setText("???");
			
			// The favorite flag is stored as an integer; any nonzero value shows the button as
			// selected.
			_favorit.setSelected(fav != 0);
			// The listener is replaced on each load; `favorit` itself reads `_profile_id` when
			// clicked.
			_favorit.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					favorit();
				}
			});
		}
		c.close();
	}

	/**
	 * Opens the sound settings dialog for the current profile, preloaded from its row. Ok writes
	 * the action and three volumes back, broadcasts, and reloads the main screen. The View
	 * argument is not read.
	 */
	public
	void volumes_onClick(View not_used) 
	{
		// query the current values
		String[] projection = new String[] { "action", "volume_ring",
				"volume_system", "volume_notif" };
		Cursor c = _db.getReadableDatabase().query("profile", projection,
				"_id = ?", new String[]{String.valueOf(_profile_id)}, null, null, null);
		if (c.moveToFirst())
		{
			int action_id = c.getInt(0);
			
			// Load the dialog view for the profile's sound settings
			_view = getLayoutInflater().inflate(R.layout.profile_manager_sound_settings, null);
			setRingTypeOnClickListener();

			// Set the ring type radio button to the profile's current action
			int button_id = GetRadioButtonIdForActionId(action_id);
			((RadioButton)_view.findViewById(button_id)).setChecked(true);
			
			ProgressBar volume_ring = (ProgressBar)_view.findViewById(R.id.volume_ring);
			ProgressBar volume_system = (ProgressBar)_view.findViewById(R.id.volume_system);
			ProgressBar volume_notif = (ProgressBar)_view.findViewById(R.id.volume_notif);
			volume_ring.setMax(ConfigData.DefaultVolumes.vol_ring_max);
			volume_ring.setProgress(c.getInt(1));
			volume_ring.setSecondaryProgress(c.getInt(1));
			volume_system.setMax(ConfigData.DefaultVolumes.vol_sys_max);
			volume_system.setProgress(c.getInt(2));
			volume_system.setSecondaryProgress(c.getInt(2));
			volume_notif.setMax(ConfigData.DefaultVolumes.vol_note_max);
			volume_notif.setProgress(c.getInt(3));
			volume_notif.setSecondaryProgress(c.getInt(3));
	
			Dialog d = new AlertDialog.Builder(this)
					   .setTitle("Profile Sound Settings")
					   .setView(_view)
					   .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
							 public void onClick(DialogInterface dialog, int whichButton) {
								// The volume controls are looked up through the dialog and read as
								// SeekBars; their values are what the user set.
								AlertDialog d = (AlertDialog)dialog;
								SeekBar v_ring = (SeekBar)d.findViewById(R.id.volume_ring);
								SeekBar v_system = (SeekBar)d.findViewById(R.id.volume_system);
								SeekBar v_notif = (SeekBar)d.findViewById(R.id.volume_notif);

								// -1 is written as the action when no ring type is checked.
								int action_id = GetActionIdFromSelectedRadioButton();

								ContentValues vs = new ContentValues();
								// _id is set to the row's own id, so the update leaves the key
								// unchanged.
								vs.put("_id", _profile_id);
								vs.put("action", action_id);
								vs.put("volume_ring", v_ring.getProgress());
								vs.put("volume_system", v_system.getProgress());
								vs.put("volume_notif", v_notif.getProgress());
								_db.getWritableDatabase().update("profile", vs,
										"_id = ?", new String[]{String.valueOf(_profile_id)});
								
								// issue a change profile request
								Intent intent = new Intent(ProfileManager.this, ProfileChange.class);
								sendBroadcast(intent);
								
								// just to reload the displayed progress locations
								loadProfile();
							}
					   })
					   .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}
					   ).create();
			d.show();
		}
		c.close();
	}

	/**
	 * Maps a stored action ordinal to its radio button id by testing each known Action in turn; -1
	 * for any ordinal not listed.
	 */
	private
	int GetRadioButtonIdForActionId(int action_id)
	{
		return 
		action_id == Action.SILENT.ordinal()            ? R.id.radioSilent 
	:	action_id == Action.VIBRATE.ordinal()           ? R.id.radioVibrate
	:	action_id == Action.RING.ordinal()              ? R.id.radioRing
	:	action_id == Action.RING_AND_VIBRATE.ordinal() ? R.id.radioRingAndVib
	:	action_id == Action.OVERRIDE_BYPASS.ordinal()         ? R.id.radioBypass
	:	action_id == Action.REJECT.ordinal()         ? R.id.radioReject
	:	action_id == Action.HANGUP.ordinal()         ? R.id.radioHangup
	:	-1;
	}
	
	/**
	 * Inverse of `GetRadioButtonIdForActionId`. Buttons are tested in a fixed order and the first
	 * checked one wins; -1 when none is checked or none exists in `_view`.
	 */
	private
	int GetActionIdFromSelectedRadioButton()
	{
		return 
		RadioButtonIsChecked(R.id.radioSilent)      ? Action.SILENT.ordinal()
	:	RadioButtonIsChecked(R.id.radioVibrate)     ? Action.VIBRATE.ordinal()
	:	RadioButtonIsChecked(R.id.radioRing)        ? Action.RING.ordinal()
	:	RadioButtonIsChecked(R.id.radioRingAndVib) ? Action.RING_AND_VIBRATE.ordinal()
	:	RadioButtonIsChecked(R.id.radioBypass)        ? Action.OVERRIDE_BYPASS.ordinal()
	:	RadioButtonIsChecked(R.id.radioReject)      ? Action.REJECT.ordinal()
	:	RadioButtonIsChecked(R.id.radioHangup)     ? Action.HANGUP.ordinal()
	:	-1;
	}

	/**
	 * A button missing from `_view`, or any exception during lookup, counts as unchecked, so the
	 * same helpers work with both dialog layouts.
	 */
	private
	boolean RadioButtonIsChecked(int button_id)
	{
		try
		{
			RadioButton r = (RadioButton)_view.findViewById(button_id);
			if (r != null && r.isChecked())
				return true;
		}
		catch(Exception e)
		{}
		return false;
	}

	/**
	 * Routes each ring-type button found in `_view` to `onClick` on this activity; ids absent from
	 * the layout are skipped.
	 */
	private
	void setRingTypeOnClickListener()
	{
		setOneRadioButtonClickListener(R.id.radioSilent);
		setOneRadioButtonClickListener(R.id.radioVibrate);
		setOneRadioButtonClickListener(R.id.radioRing);
		setOneRadioButtonClickListener(R.id.radioRingAndVib);
		setOneRadioButtonClickListener(R.id.radioBypass);
		setOneRadioButtonClickListener(R.id.radioReject);
		setOneRadioButtonClickListener(R.id.radioHangup);
	}

	private
	void setOneRadioButtonClickListener(int radio_id)
	{
		try
		{
			RadioButton btn = (RadioButton)_view.findViewById(radio_id);
			if (btn != null)
				btn.setOnClickListener(this);
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Keeps the ring-type buttons mutually exclusive by checking the clicked one and unchecking
	 * the other six. A view that is not a RadioButton throws on the cast, and the catch ignores
	 * it.
	 */
	public
	void onClick(View v)
	{
		try
		{
			RadioButton rb = (RadioButton)v;
			rb.setChecked(true);
			UncheckOtherRingTypes(rb);
		}
		catch (Exception e)
		{}
	}

	/**
	 * Unchecks every ring-type button except the one passed in, e.g. clicking Vibrate clears the
	 * other six ids.
	 */
	private
	void UncheckOtherRingTypes(RadioButton rb)
	{
		int id = rb.getId();
		if (id != R.id.radioSilent)
			UncheckOneRadioButton (R.id.radioSilent);
		if (id != R.id.radioVibrate)
			UncheckOneRadioButton (R.id.radioVibrate);
		if (id != R.id.radioRing)
			UncheckOneRadioButton (R.id.radioRing);
		if (id != R.id.radioRingAndVib)
			UncheckOneRadioButton (R.id.radioRingAndVib);
		if (id != R.id.radioBypass)
			UncheckOneRadioButton (R.id.radioBypass);
		if (id != R.id.radioReject)
			UncheckOneRadioButton (R.id.radioReject);
		if (id != R.id.radioHangup)
			UncheckOneRadioButton (R.id.radioHangup);
	}

	private
	void UncheckOneRadioButton(int radio_id)
	{
		try
		{
			RadioButton btn = (RadioButton)_view.findViewById(radio_id);
			if (btn != null)
				btn.setChecked(false);
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Toggles the favorite flag: the new value is written to the profile row, then shown on the
	 * button. The notice appears only when the flag is turned on.
	 */
	private
	void favorit()
	{
		boolean z = !_favorit.isSelected();
		ContentValues vs = new ContentValues();
		vs.put("_id", _profile_id);
		vs.put("favorit", z);
		_db.getWritableDatabase().update("profile", vs,
				"_id = ?", new String[]{String.valueOf(_profile_id)});
		_favorit.setSelected(z);
		
		if (z) // on
		{
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Smart Ring PRO");
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.setCancelable(true);
			alertDialog.setMessage("This profile is added to Favorites and will now appear in the list of Temporary profiles.");
			alertDialog.show();
		}
	}

	/**
	 * Prefills the dialog with the profile's current name, or an empty string if no row matches
	 * `_profile_id`. Ok writes the edited name and requeries the spinner so the new label appears.
	 */
	private
	void renameProfile()
	{
		String sProfileName = "";
		
		String[] projection = new String[] { "name" };
		Cursor c = _db.getReadableDatabase().query("profile", projection,
				"_id = ?", new String[]{String.valueOf(_profile_id)}, null, null, null);
		if (c.moveToFirst())
			sProfileName = c.getString(0);
		c.close();
		
		EditText name = new EditText(this);

		name.setText(sProfileName);
		name.setSingleLine();
		// The whole name is selected so typing replaces it; the selection's end is the name's
		// length.
		name.setSelection(0, sProfileName.length());
		Dialog d = new AlertDialog.Builder(this)
				.setTitle("Rename Profile")
				.setView(name)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							ContentValues vs = new ContentValues();
							
							vs.put("_id", _profile_id);
							vs.put("name", name.getText().toString());

							_db.getWritableDatabase().update("profile", vs,
									"_id = ?", new String[]{String.valueOf(_profile_id)});

							// update the spinner list
							((SimpleCursorAdapter)_profile.getAdapter()).getCursor().requery();
						}
					}
				)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}
				).create();
		d.show();
	}
}
