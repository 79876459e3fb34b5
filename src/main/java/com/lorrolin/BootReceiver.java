package com.lorrolin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver
{
	
	@Override
	public void onReceive(Context c, Intent intent)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);

		// Un-set temporal profile if we've passed its deadline
		long stop = p.getLong("temporal-stop", -1);
		// A missing deadline defaults to -1, which is always in the past, so the temporal profile
		// is also reset when none was stored.
		if(stop < System.currentTimeMillis())
		{
			SharedPreferences.Editor e = p.edit();
			e.putInt("temporal", -1);
			e.putLong("temporal-stop", -1);
			e.commit();
		}
		
		// Trigger a profile change
		Intent i = new Intent(c, ProfileChange.class);
		c.sendBroadcast(i);
		
		// Start service for incoming-call screening
		c.startService(new Intent(c, InCallListener.class));
	}
}
