package com.lorrolin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help and about screen, opened from the menus.
 */
public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is only its layout; nothing is read, stored or kept between visits.
		setContentView(R.layout.about);
	}
}
