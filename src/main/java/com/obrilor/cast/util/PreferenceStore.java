/*
 * Wraps one private SharedPreferences file, chosen by name, with string get, put and contains
 * calls.
 */
package com.obrilor.cast.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

	private final SharedPreferences prefs;

	public PreferenceStore(Context context, String name) {
		this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		// commit writes synchronously, and its success result is discarded.
		prefs.edit().putString(key, value).commit();
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}
}
