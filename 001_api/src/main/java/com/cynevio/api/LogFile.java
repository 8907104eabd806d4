package com.cynevio.api;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogFile {

	private static StringBuffer logBuffer = new StringBuffer();
	private static boolean enabled = false;
	private static FileOutputStream logStream;

	private static final String tag = "Prowess SDK LogFile";

	public static void addLog(String logStr) {
		if (enabled) {
			logBuffer.append("\n Log :");
			logBuffer.append(logStr);

			try {
				logStr = logStr + "\n";
				logStream.write(logStr.getBytes());
				logStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	public static void createFileLog() {
		String dirname = Environment.getExternalStorageDirectory().toString();
		File sdCard = new File(dirname, "Log.txt");

		try {
			logStream = new FileOutputStream(sdCard);
			enabled = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static String getLogText() {
		return logBuffer.toString();
	}

	private static void clearLogBuffer() {
		logBuffer = new StringBuffer();
	}

}
