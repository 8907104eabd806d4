/*
 * Singleton debug logger: each getLogger call overwrites one shared tag, and debug joins its
 * arguments with spaces but logs only while the private help flag, false and never set, is true.
 */
package com.cynevio.api;

import android.util.Log;

class Z_Mylogger {

	private static boolean help = false;
	private static String TAG = "";
	private static Z_Mylogger mlg;
	
	private Z_Mylogger() {
		
	}
	
	public static Z_Mylogger getLogger(String ss) {
		TAG = "Prowess SDK 2.5.5fSetup " + ss ;
		if (Z_Mylogger.mlg == null) {
			Z_Mylogger.mlg = new Z_Mylogger(); 
		}
		
		return Z_Mylogger.mlg;
	}

	public static boolean isDebugEnabled() {
		return false;
	}
	
	public static void debug(Object... args) {

		StringBuilder sb = new StringBuilder();
		for (Object s : args)
			sb.append(" " + s);

		if (Z_Mylogger.help) {
			Log.d("Prow jNBIS " + TAG, sb.toString());
		}
	}
}
