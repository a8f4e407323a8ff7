package com.welsaza.library.utils;

import android.util.Log;

/** Callers pass e.getMessage(), which may be null; Log refuses a null message. */
public class SICLog {
	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
