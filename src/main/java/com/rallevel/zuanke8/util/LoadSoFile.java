/*
 * Loads the native "tongji" library when the class initializes, logging a failure rather than
 * throwing, and exposes its native test call.
 */
package com.rallevel.zuanke8.util;

public class LoadSoFile {
	static String TAG = "///";

	static {
		try {
			LogUtil.log(TAG,
					"********************************************************************************");
			System.loadLibrary("tongji");
		} catch (Throwable er) {
			LogUtil.log(TAG, er.getMessage());
		}
	}

	public static native int test(String url);
}
