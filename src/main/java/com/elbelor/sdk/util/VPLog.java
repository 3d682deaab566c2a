package com.elbelor.sdk.util;

import android.util.Log;

/**
 * SDK log. cp is the checkpoint log: always written; the other levels go through android.util.Log as named.
 */
public final class VPLog {
	private static final String PREFIX = "ElbeLor.";

	public static void cp(String tag, String msg) {
		Log.i(PREFIX + tag, "[CP] " + msg);
	}

	public static void v(String tag, String msg) {
		Log.v(PREFIX + tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(PREFIX + tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(PREFIX + tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(PREFIX + tag, String.valueOf(msg));
	}
}
