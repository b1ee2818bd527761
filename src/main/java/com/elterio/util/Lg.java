/*
 * Thin wrappers over android.util.Log; only e(msg) supplies the fixed tag, and the others take the
 * caller's tag.
 */
package com.elterio.util;

import android.util.Log;

/**
 * 日志，转到android.util.Log
 */
public class Lg {
	private static final String TAG = "OBU";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
