/*
 * Shows a fixed about layout whose title is built once in onCreate; the layout's back button calls
 * back, which just closes the screen.
 */
package com.dravodex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * About screen: the app's icon and name with the installed version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView message_title = (TextView) findViewById(R.id.message_title);
		// The version comes from the application object, so localVersionName must be set before
		// this screen opens; version 1.2 shows as the app name plus " V1.2".
		message_title.setText(getString(R.string.app_name) + " V"
				+ IHDApplication.getInstance().localVersionName);
	}

	public void back(View v) {
		finish();
	}
}
