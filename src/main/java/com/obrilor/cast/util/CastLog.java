/*
 * Static helpers that write to the Android log at each level under one fixed tag; the two-argument
 * forms put the caller's tag into the message instead, so debug("CastReporter", "x") logs
 * "CastReporter:x".
 */
package com.obrilor.cast.util;

import android.util.Log;

public class CastLog {

	public static void verbose(String text) {
		Log.v("TVOrangeCast", text);
	}
	
	public static void verbose(String tag, String text) {
		Log.v("TVOrangeCast", tag + ":" + text);
	}

	public static void debug(String text) {
		Log.d("TVOrangeCast", text);
	}
	
	public static void debug(String tag, String text) {
		Log.d("TVOrangeCast", tag + ":" + text);
	}

	public static void info(String text) {
		Log.i("TVOrangeCast", text);
	}
	
	public static void info(String tag, String text) {
		Log.i("TVOrangeCast", tag + ":" + text);
	}
	
	public static void warn(String tag, String text) {
		Log.w("TVOrangeCast", tag + ":" + text);
	}
	
	public static void error(String tag, String text) {
		Log.e("TVOrangeCast", tag + ":" + text);
	}
	
	/**
	 * Also passes the exception to the log so its stack trace is printed.
	 */
	public static void errorWithException(String tag, String text, Exception e) {
		Log.e("TVOrangeCast", tag + ":" + text, e);
	}
}
