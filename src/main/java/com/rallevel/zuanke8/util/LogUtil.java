/*
 * Debug-level logging, under the caller's tag or the shared default tag.
 */
package com.rallevel.zuanke8.util;

import android.util.Log;

public class LogUtil {
	/**
	 * Tag used by the one-argument log.
	 */
	static String TAG = "zuanke8";

	/**
	 * A null msg is logged as "null": Log itself throws on a null message.
	 */
	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void log(String msg) {
		log(TAG, msg);
	}
}
