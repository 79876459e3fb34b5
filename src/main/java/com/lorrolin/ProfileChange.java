package com.lorrolin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Runs after a profile switch: clears a stale temporal profile, pokes listeners and re-arms the
 * alarm for the next scheduled switch.
 */
public class ProfileChange extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		android.util.Log.d("ProfileChange", "ProfileChange BroadcastReceiver context="+context.toString()+" intent="+intent.toString());
				
		Context myContext;
		try {
			// Preferences are read through this package's context so that the same default
			// preference file is used whichever context delivered the broadcast.
			myContext = context.createPackageContext("com.lorrolin", 0);
		}
		catch (Exception ex){
			android.util.Log.d("ProfileChange", "MyContext Exception: "+ex.getMessage());
			myContext = context;
		}
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(myContext);
		SharedPreferences.Editor e = p.edit();			
		
		// Drop the temporal profile if it has ended or is no longer the active one
		int tp = p.getInt(Profile.PREFERENCE_TEMPORAL, -1);
		// A temporal profile only lasts while it is the active profile and its stop time is ahead;
		// once another is active or the stop time is past, its stop time is cleared too.
		if (tp != -1 && (tp != ConfigData.activeProfile(context) || p.getLong("temporal-stop", -1) <= System.currentTimeMillis())){
			e.putLong("temporal-stop", -1);
			e.putInt(Profile.PREFERENCE_TEMPORAL, -1);
		}
		
		// Change reload toggle to notify any view that changes are made
		e.putBoolean("reload-toggle", !p.getBoolean("reload-toggle", false));
		e.commit();
		
		// If there are pending switches, schedule next broadcast
		long t = ConfigData.nextSwitchTime(context);
		if (t > System.currentTimeMillis()){
			// One second past the switch time, so the next broadcast lands after the switch is
			// due.
			Util.Alarm_Set(context, t + 1000L);
		} else {
			Util.Alarm_Cancel(context);
		}		
	}	
	
}
