package com.cynevio.api;

import com.cynevio.terminal.Terminal;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts an Activity that activates the library, with a terminal stand-in of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class DriverTestBase {

	Setup setup;
	Terminal terminal;

	@Before
	public void startActivity() throws Exception {
		ActivatingActivity activity = SetupTest.started();
		setup = activity.setup;
		terminal = activity.terminal;
	}
}
