/*
 * Forwards messages to android.util.Log, either under one fixed tag or under a tag the caller
 * passes in. Every method checks the static enabled flag first and drops the message while it is
 * false.
 */
package org.m4m.controls;

public class Logger {

	/**
	 * Tag used by the methods that take no tag argument.
	 */
	private static final String TAG = "fenviMex";

	/**
	 * One switch for all methods: setting it false silences every call from then on, including the
	 * tagged variants.
	 */
	public static boolean enabled = true;

	public static void info(String message) {
		if (enabled)
			android.util.Log.i(TAG, message);
	}

	public static void debug(String message) {
		if (enabled)
			android.util.Log.d(TAG, message);
	}

	public static void errorWithException(String message, Exception e) {
		if (enabled)
			android.util.Log.e(TAG, message, e);
	}

	public static void error(String message) {
		if (enabled)
			android.util.Log.e(TAG, message);
	}

	public static void verbose(String message) {
		if (enabled)
			android.util.Log.v(TAG, message);
	}

	public static void infoTagged(String tag, String message) {
		if (enabled)
			android.util.Log.i(tag, message);
	}

	public static void debugTagged(String tag, String message) {
		if (enabled)
			android.util.Log.i(tag, message);
	}

	public static void verboseTagged(String tag, String message) {
		if (enabled)
			android.util.Log.i(tag, message);
	}

	public static void infoTaggedAgain(String tag, String message) {
		if (enabled)
			android.util.Log.i(tag, message);
	}

	public static void warnTagged(String tag, String message) {
		if (enabled)
			android.util.Log.w(tag, message);
	}
}
