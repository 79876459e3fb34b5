/*
 * Receiver that clears the temporal profile id and its stop time to -1, which ends any temporal
 * profile. The next ProfileChange run then finds nothing to drop.
 */
package com.lorrolin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ProfileRestore extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = p.edit();
		e.putInt(Profile.PREFERENCE_TEMPORAL, -1);
		e.putLong("temporal-stop", -1);		
		e.commit();					
	}
}
