/*
 * Shows a license dialog with the text of the raw license resource the first time the app opens,
 * and stores acceptance under "license-acepted" in the default shared preferences. Once that flag
 * is set, later launches skip the dialog. run() reads the class name in this activity's "activity"
 * meta-data, starts that activity and closes this one. Declining, cancelling, or failing to read
 * the text only finishes the activity.
 */
package com.lorrolin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;

public class License extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		boolean acepted = p.getBoolean("license-acepted", false);
		if (acepted){
			run();
		} else {
			try {
				InputStream i = this.getResources().openRawResource(R.raw.license);
				// The buffer is sized from available() and filled by a single read, so the dialog
				// shows whatever that one read returns.
				byte[] l = new byte[i.available()];
				i.read(l);
				i.close();
				
				new AlertDialog.Builder(this)
				.setTitle("Welcome!")
				.setMessage(new String(l))
				.setPositiveButton("Accept", this)
				.setNegativeButton("Decline", this)
				.setOnCancelListener(this)
				.create()
				.show();
			}
			catch (IOException e) {
				// A failed read ends the activity exactly as a cancelled dialog would, without
				// storing acceptance.
				this.onCancel(null);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE){
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
			// commit() writes the flag before run() finishes this activity, so the next launch
			// goes straight to run().
			p.edit().putBoolean("license-acepted", true).commit();
			run();
		} else {
			this.onCancel(dialog);
		}
	}

	private void run() {
		try {
			ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			String c = ai.metaData.getString("activity");
			startActivity(new Intent(this, Class.forName(c)));
			android.util.Log.d(License.class.getName(), "Launched activity: "+c);
		} catch (ClassNotFoundException e){
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The activity finishes in every case, including when the meta-data or class lookup fails,
		// which leaves nothing on screen.
		finish();
	}

}
