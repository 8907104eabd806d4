/*
 * Gives each test Activity its own Setup and Terminal and activates the library through Setup in
 * onCreate, so anything built after creation works against an activated library.
 */
package com.cynevio.api;

import android.app.Activity;
import android.os.Bundle;

import com.cynevio.terminal.Terminal;

/** An app's base Activity: it activates the library in its onCreate, with no licence resource. */
public class ActivatingActivity extends Activity {
	final Setup setup = new Setup();
	final Terminal terminal = new Terminal();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so the Activity is fully created before the library is
		// activated against it.
		setup.blActivateLibrary(this, 0);
	}

	/** The Activity itself, whose onCreate is the caller that the library checks for. */
	public static class Main extends ActivatingActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	}
}
