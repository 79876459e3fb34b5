/*
 * Restarts InCallListener by stopping it and starting it again, then finishes at once without
 * showing a layout.
 */
package com.lorrolin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RestartService extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		stopService(new Intent(this, InCallListener.class));
		startService(new Intent(this, InCallListener.class));
		finish();
	}

}
