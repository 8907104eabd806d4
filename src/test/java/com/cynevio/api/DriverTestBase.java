/*
 * Before each test, starts an activating Activity and takes that Activity's Setup and Terminal.
 * Also offers helpers that run a driver call on its own thread and wait for it to end.
 */
package com.cynevio.api;

import static org.junit.Assert.assertFalse;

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

	/** A driver's job, started on a thread of its own. */
	static Thread started(Runnable job) {
		Thread thread = new Thread(job);
		// A daemon thread cannot keep the test JVM alive if a job never returns.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	static void assertEndsIn20Seconds(Thread job) throws InterruptedException {
		job.join(20000);
		assertFalse("the job ends", job.isAlive());
	}

	/** Runs a capture whose result the scanner holds, and drops the link once it has the command. */
	void assertEndsWhenTheLinkDrops(Runnable capture) throws InterruptedException {
		// Counts the bytes already received so the loop can see when the capture's command
		// arrives; the link is silenced only after that, so the job is cut off in the middle of an
		// exchange.
		int sent = terminal.received().length;
		terminal.scanner.hold();
		Thread job = started(capture);
		while (terminal.received().length == sent && job.isAlive()) {
			Thread.sleep(10);
		}
		terminal.setSilent(true);
		assertEndsIn20Seconds(job);
	}
}
