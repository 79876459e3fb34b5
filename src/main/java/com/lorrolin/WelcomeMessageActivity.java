/*
 * Shows a welcome dialog only while the "first-run" preference is true or unset, then stores
 * false. welcome() is protected, so it runs only when a subclass calls it.
 */
package com.lorrolin;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WelcomeMessageActivity extends ListActivity {

	protected void welcome() {
        SharedPreferences p  = PreferenceManager.getDefaultSharedPreferences(this);
        boolean first_run = p.getBoolean("first-run", true);
       
        if (first_run) {
        	new AlertDialog.Builder(WelcomeMessageActivity.this)
    			.setTitle(R.string.app_name)
    			.setMessage(R.string.welcome)
    			.setNeutralButton("Close", null)
    			.create()
    			.show();
        	// show() does not block, so the flag is cleared right away and the dialog appears once
        	// however it is dismissed.
        	p.edit().putBoolean("first-run",false).commit();
        }
	}
}
