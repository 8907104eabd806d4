/*
 * Base Activity that owns one Setup, created with the activity and activated in onCreate, so
 * subclasses can build peripheral objects on it once onCreate has run.
 */
package com.cynevio.example;

import android.app.Activity;
import android.os.Bundle;

import com.cynevio.api.Setup;

/**
 * An app's base Activity: the SDK is activated in onCreate, as it requires. No licence resource
 * is given, so it runs in its demo mode.
 */
public class TerminalActivity extends Activity {

	protected final Setup setup = new Setup();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setup.blActivateLibrary(this, 0);
	}
}
