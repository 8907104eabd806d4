/*
 * Mirrors log messages into an in-memory buffer and into Log.txt at the external storage root, but
 * only after createFileLog has opened the file; before that, addLog does nothing.
 */
package com.cynevio.api;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <h1>Logging Helper Functionality</h1> Provides Log Writing helper
 * functionalities
 */

public class LogFile {

	private static StringBuffer logfile = new StringBuffer();
	private static FileOutputStream outStream;
	private static boolean filecreated = false;

	private static final String TAG = "Prowess SDK 2.5.5fLogFile";

	/**
	 * Each message is prefixed in the buffer and written to the file with a trailing newline, then
	 * flushed at once; write errors are printed, not rethrown.
	 */
	public static void addLog(String msg) {

		if (filecreated) {
			logfile.append("\n Log :");
			logfile.append(msg);
			try {
				msg = msg + "\n";
				outStream.write(msg.getBytes());
				outStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opening the file truncates any existing Log.txt; if opening fails, filecreated stays false.
	 */
	public static void createFileLog() {
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString(); 
		File file = new File(extStorageDirectory, "Log.txt");
		try {
			outStream = new FileOutputStream(file);
			filecreated = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static String getLogMsg() {
		return logfile.toString();
	}

	private static void clearLogMsg() {
		logfile = new StringBuffer();
	}
}
