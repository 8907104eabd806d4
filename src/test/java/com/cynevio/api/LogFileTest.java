/*
 * Checks under Robolectric that LogFile.addLog writes nothing to Log.txt in external storage
 * before createFileLog, then appends each later line followed by a newline; the line logged first
 * never reaches the file.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

	@Test
	public void linesLandInLogTxtOnceTheFileLogIsCreated() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(), "Log.txt");
		LogFile.addLog("before");
		assertFalse(log.exists());
		LogFile.createFileLog();
		LogFile.addLog("first");
		LogFile.addLog("second");
		assertEquals("first\nsecond\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
	}
}
