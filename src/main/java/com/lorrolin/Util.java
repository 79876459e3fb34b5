package com.lorrolin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Util {
    // day of week (UTC) of the given time, 0 = Monday
    public static int dayOfWeek(long time_ms) {
    	// The Unix epoch, 1 Jan 1970, was a Thursday, so day 0 since the epoch maps to 3. For
    	// example, 4 days after the epoch is a Monday, which maps to 0.
    	int d[] = new int[] {3,4,5,6,0,1,2};
    	time_ms = time_ms / 1000;
    	// Only non-negative times give a valid index, because a negative remainder would index out
    	// of range.
    	time_ms = time_ms % (7*24*60*60);
    	time_ms = time_ms / (24*60*60);  
    	return d[(int)time_ms];
    }
	
	// the action to yield to the onReceive named 
	// 		ProfileChange extends BroadcastReceiver
	// - if t <= now, the alarm is disabled (cancelled)
	public static void Alarm_Set(Context context, long t) {
		Alarm_Set_Or_Cancel(context, t);
	}
	public static void Alarm_Cancel(Context context) {
		Alarm_Set_Or_Cancel(context, 0);
	}
	
	/**
	 * Request code 0 and the same intent always yield the same PendingIntent, so setting an alarm
	 * replaces any earlier one and cancelling removes it.
	 */
	private static void Alarm_Set_Or_Cancel(Context context, long t) {		Intent intent = new Intent(context, ProfileChange.class);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Any time not in the future, such as the 0 used by Alarm_Cancel, cancels the alarm
		// instead.
		if (t > System.currentTimeMillis()) {
			am.set(AlarmManager.RTC_WAKEUP,t,pending);
			long sec_diff = (t - System.currentTimeMillis()) / 1000;
			Log.d("ALARM SET", "alarm set in "+sec_diff+" sec by "+context.toString());
		} else {
			am.cancel(pending);
			Log.d("ALARM CANCELED", "alarm canceled by "+context.toString());
		}
	}
	
}
