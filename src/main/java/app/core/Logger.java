package app.core;

import android.util.Log;

/**
 * Writes to the Android log. Callers test enabled before building costly messages, and verbose
 * before dumps.
 */
public final class Logger {
	private static final String TAG = "yo";
	public static boolean enabled;
	public static boolean verbose;

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void warn(String message) {
		Log.w(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}
}
