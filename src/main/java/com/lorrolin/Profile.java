/*
 * Loads one profile by id from the ConfigData database: its name, three volume levels and the
 * action index in the "profile" row, plus its "contact_override" rows. action(phone) works out
 * what to do for a caller. A number that is null or empty gets the private action. A number that
 * matches no contact gets the unknown action. Otherwise the contact's override applies, then an
 * override for any group the contact is in, then the default action. OVERRIDE_BYPASS always
 * resolves to the profile's own action. activate() hands the profile to its action to apply it
 * through an AudioManager.
 */
package com.lorrolin;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

public class Profile {
	/**
	 * Reserved contact keys in the override table. They set the private, unknown and default
	 * fallback actions instead of going into the per-contact map.
	 */
	public static final String UNKNOWN = "<UNKNOWN>";
	public static final String DEFAULT = "<DEFAULT>";
	public static final String PRIVATE = "<PRIVATE>";

	public static final String CATEGORY_AUTOMATIC = "com.lorrolin.Profile.automatic";
	public static final String CATEGORY_TEMPORAL = "com.lorrolin.Profile.temporal";
	
	/**
	 * Default shared-preference keys that hold the id of the chosen profile and of the temporal
	 * profile.
	 */
	public static final String PREFERENCE_PROFILE = "profile";
	public static final String PREFERENCE_TEMPORAL = "temporal";
	
	private ContentResolver _resolver;
	
	private long _id;	
	private String _name;
	private int _volume_ring;
	private int _volume_system;
	private int _volume_notif;
	private boolean _ringer_vibrate;
		
	private Action _action;
	
	private Map<String,Action> _contact_override;
	private Action _default_action;
	private Action _private_action;
	private Action _unknown_action;
	
	public Profile(Context ctx, int profile_id){
		_id = profile_id;
		_resolver = ctx.getContentResolver();				
		
		// Keys are contact lookup keys, or group row ids with ProfileManager.GROUP_PREFIX in
		// front; values are the override actions.
		_contact_override = new HashMap<String,Action>(20);	
		
		// Load config data
		SQLiteDatabase db = new ConfigData(ctx).getReadableDatabase();
		if (db != null){
			try {
				Cursor c;
				String[] projection = new String[] {
					"_id",
					"name",
					"volume_ring",
					"volume_system",
					"volume_notif",
					"action"
				};
				String[] selection_args = new String[] { String.valueOf(profile_id) };
				
				// Starting at NONE lets the code after the database block tell whether a reserved
				// row set each fallback.
				_default_action = Action.NONE;
				_private_action = Action.NONE;
				_unknown_action = Action.NONE;
											
				// Get profile
				c = db.query("profile", projection, "_id = ?", selection_args, null, null, null);
				if (c.moveToFirst()){
					_name = c.getString(1);
					_volume_ring=c.getInt(2); 
					_volume_system=c.getInt(3); 
					_volume_notif=c.getInt(4);
					// The stored integer is an index into Action.values(). An index out of range
					// throws, is caught below, and skips the override load.
					_action=Action.values()[c.getInt(5)];				
				} else {
					// A missing row gives a placeholder name, the normal default volumes and a
					// ring action.
					_name="???";
					_volume_ring=ConfigData.DefaultVolumes.vol_ring_norm;
					_volume_system=ConfigData.DefaultVolumes.vol_sys_norm;
					_volume_notif=ConfigData.DefaultVolumes.vol_note_norm;
					_action=Action.RING;
				}
				c.close();
				
				// Get contact and group overrides
				projection = new String[] { "contact_id", "action" };
				c = db.query("contact_override", projection, "profile_id = ?", selection_args, null, null, null);
				inflate_contact(_contact_override, c);
				c.close();				
				
			}
			catch (Exception ex){
				android.util.Log.e("Profile<init>", "Exception: "+ex.getMessage());
				ex.printStackTrace();
			}
			db.close();			
		}
		
		// Fallbacks chain: default falls back to the profile action, and private and unknown fall
		// back to default. Example: if the only reserved row is <DEFAULT> with action X, then
		// private and unknown also become X; with no reserved rows, all three equal _action.
		if (_default_action == Action.NONE) _default_action = _action;
		if (_private_action == Action.NONE) _private_action = _default_action;
		if (_unknown_action == Action.NONE) _unknown_action = _default_action;
	}
	
	public String name(){
		return _name;
	}
	
	public long id(){
		return _id;
	}
	
	public int volumeRing(){
		return _volume_ring;
	}
	
	public int volumeSystem(){
		return _volume_system;
	}
	
	public int volumeNotif(){
		return _volume_notif;
	}
	
	public boolean ringerVibrate(){
		return _ringer_vibrate;
	}
	
	/**
	 * Exceptions from the action are printed and not rethrown, so a caller can't tell whether
	 * activation worked.
	 */
	public void activate(AudioManager am){
		try 
		{
			_action.activate_profile(am, this);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public Action action(String phone){
		Action result = Action.NONE;		
		if (phone != null && phone.length() > 0){			
			android.util.Log.d("ACTION", "Start Lookup for "+phone);
			String[] projection=new String[] {ContactsContract.PhoneLookup.LOOKUP_KEY};
			
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phone));
			// PhoneLookup matches the number against the contacts and returns one lookup key per
			// matching contact.
			Cursor c = _resolver.query(uri, projection,null, null, null);
			
			int nContacts = c.getCount();
			
			if (nContacts>0){  // CONTACT
				android.util.Log.d("ACTION", "Matching Contacts="+nContacts);
				String arrContactIds[] = new String[nContacts];
				int i;
										
				// Finding contact in contact override table								
				for (i=0;i<nContacts;i++){
					c.moveToNext();
					arrContactIds[i] = c.getString(0);
					// Contacts are checked in cursor order, and the first one with an override
					// wins; later matches are not consulted.
					result = _contact_override.get(arrContactIds[i]);
					String sResult="NULL";
					if (result != null) sResult=result.toString();
					android.util.Log.d("ACTION", "Contact["+i+"] override="+sResult);
					if (result != null) break;
				}
				c.close();
				
				// A contact override returns at once, with a bypass mapped to the profile's own
				// action.
				if (result != null) return result == Action.OVERRIDE_BYPASS ? _action : result;
				
				// Builds one "lookup = ?" clause per contact. Example: two contacts give "(lookup
				// = ? or lookup = ?) and mimetype = '...group_membership'", with the two lookup
				// keys as arguments in the same order.
				String selection="";
				for (i=0;i<nContacts;i++){
					if (selection.length()>0) selection+=" or ";
					selection+="lookup = ?";
				}
				selection = "("+selection+") and mimetype = 'vnd.android.cursor.item/group_membership'";
								
				String[] projection1 = {ContactsContract.Data.DATA1};
				c = _resolver.query(ContactsContract.Data.CONTENT_URI, projection1, selection, arrContactIds, null);
				if (c.moveToFirst()){
					android.util.Log.d("ACTION", "Groups queried");
					String group_id;
					while (true)
					{
						// For group-membership rows DATA1 holds the group row id, and prefixing it
						// gives the key used in the override map.
						group_id =  ProfileManager.GROUP_PREFIX + c.getString(0);
						result = _contact_override.get(group_id);
						String sResult="NULL";
						if (result != null) sResult=result.toString();
						android.util.Log.d("GROUPS", "id="+group_id+" override="+sResult);
						// The scan stops at the first group with an override or after the last
						// row.
						if (result==null && c.moveToNext()==true){
							// keep scanning the remaining groups
						} else {
							android.util.Log.d("ACTION", "Groups finished");
							break;
						}
					}
				}
				c.close();
				
				// No contact or group override leaves the profile's default action.
				if (result==null) result = _default_action;
			} else { // no contact				
				c.close();
				result = _unknown_action;
			}			
		} else { // private			 
			result = _private_action;			
		}
		
		// A bypass override falls back to the profile's own action
		if (result == Action.OVERRIDE_BYPASS) result = _action;
		
		return result;
	}
	
	/**
	 * Reserved keys set the fallback actions; every other row goes into the map. An action id
	 * outside Action.values() is logged and leaves a null action for that row.
	 */
	private void inflate_contact(Map<String,Action> m, Cursor c){
		m.clear();
		if (c.moveToFirst()){
			do {		
				String contact = c.getString(0);
				int action_id = c.getInt(1);		
				android.util.Log.d(getClass().getName(), "inflate_contact. contact="+contact+" action="+action_id);
				
				Action a = null;
				try{
					a = Action.values()[action_id];
				}
				catch(Exception e){
					android.util.Log.d(getClass().getName(), "BAD ACTION WITH ID "+action_id);
				}
				
				// Pick default, private and unknown actions if applicable
				if (DEFAULT.equals(contact)) _default_action = a;
				else if (PRIVATE.equals(contact)) _private_action = a;
				else if (UNKNOWN.equals(contact)) _unknown_action = a;
				else {
					m.put(contact, a);
				}
			} while (c.moveToNext());
		}
	}
	
	/**
	 * Fills the map from a long id in column 0 and an action index in column 1, after clearing it.
	 */
	private void inflate(Map<Long,Action> m, Cursor c){
		m.clear();
		if (c.moveToFirst()){
			do {				
				m.put(c.getLong(0), Action.values()[c.getInt(1)]);
			} while (c.moveToNext());
		}
	}	
}
