package com.evvalin.utils;

/**
 * Writes to the system log under one tag.
 */
public class Log {
	private static final String TAG = "galvidex";

	public static void i(String message) {
		android.util.Log.i(TAG, message);
	}
}
