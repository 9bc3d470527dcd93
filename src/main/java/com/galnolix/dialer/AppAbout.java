/*
 * Shows the app's name and, on the next line, its version, centred in one TextView filling the
 * screen.
 */
package com.galnolix.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Sobre tab: the app's name and version.
 */
public class AppAbout extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		// The version text comes from MainActivity.
		text.setText(getString(R.string.app_name) + "\n" + MainActivity.getVersion());
		setContentView(text);
	}
}
