/*
 * Holds an ad's attributes as strings keyed by the Attr names and persists them as JSON text in
 * the private "MEDIACAST" shared preferences. loadConfig and saveConfig use the "DLNAADConfig"
 * entry, and saveConfig also records a save timestamp; loadDeliver and saveDeliver use
 * "DLNAADDeliver". Saving serializes through toString, and loading parses that text back into the
 * map. generateLogString builds similar JSON for logging, optionally without Monitor.
 */
package com.obrilor.mediarender.remotemediarender.player.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdProperty {

    /**
     * Serialization walks these constants, so a map key that is not one of these names stays in
     * memory but is never written out.
     */
    public enum Attr {IsVip, TimeOut, BaseUrl, StartDate, EndDate, Time, Monitor, Desc, Material, AdFilePath, AdID, MatId}

    private Map<String, String> values = new HashMap<String, String>();

    public AdProperty() {

    }

    /**
     * Merges the stored JSON into values without clearing the map first, so keys absent from the
     * stored text keep their current values; a missing or empty entry leaves the map unchanged.
     */
    private void loadFromPref(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("MEDIACAST",
                Context.MODE_PRIVATE);
        String data = sp.getString(key, null);
        if (data != null) {
            if (data.length() > 0) {
                try {
                    JSONObject obj = new JSONObject(data);
                    Iterator it = obj.keys();
                    while (it.hasNext()) {
                        String key2 = (String) it.next();
                        // Each value is turned into its string form, so a nested Monitor object
                        // comes back as its JSON text, which toString parses again when saving.
                        String value = obj.get(key2).toString();
                        values.put(key2, value);
                    }
                } catch (JSONException e) {
                    Log.e("DLNAAdService",
                            "loadFromPref encounter:" + e);
                    // Clear the stored value so the broken data is not parsed again
                    sp.edit().putString(key, "").commit();
                    return;
                }
            }
        }
    }

    private void saveToPref(Context context, String key) {
        String data = this.toString();
        context.getSharedPreferences("MEDIACAST",
                Context.MODE_PRIVATE).edit().putString(key, data).commit();
    }

    /**
     * Returns the seconds value written by saveConfig, or 0 if config was never saved.
     */
    public static long getConfigTime(Context context) {
        return context.getSharedPreferences("MEDIACAST",
                Context.MODE_PRIVATE).getLong("KeyConfigTime", 0);
    }

    private void saveConfigTime(Context context) {
        // Stored in seconds
        long time = System.currentTimeMillis() / 1000;
        context.getSharedPreferences("MEDIACAST",
                Context.MODE_PRIVATE).edit().putLong("KeyConfigTime", time).commit();
    }

    public String getValue(Attr key) {
        String skey = key.toString();
        return values.get(skey);
    }

    public String generateLogString(boolean remain_monitor_url) {
        try {
            JSONObject jsonObj = new JSONObject();
            for (Attr attr : Attr.values()) {
                String key = attr.toString();
                String value = values.get(key);
                if (value != null) {
                    if (value.length() > 0) {
                        // Here Monitor is kept as a plain string, unlike toString, and is dropped
                        // unless remain_monitor_url is true; null and empty values are always
                        // skipped.
                        if (!key.equalsIgnoreCase("monitor") || remain_monitor_url)
                            jsonObj.put(key, value);
                    }
                }
            }
            return jsonObj.toString();
        } catch (JSONException ex) {
            Log.e("DLNAAdService", "generateLogString encounter:" + ex);
        }
        return "";
    }

    public void loadConfig(Context context) {
        loadFromPref(context, "DLNAADConfig");
    }

    public void setValue(Attr key, String value) {
        String skey = key.toString();
        values.put(skey, value);
    }

    public void loadDeliver(Context context) {
        loadFromPref(context, "DLNAADDeliver");
    }

    public void saveConfig(Context context) {
        saveToPref(context, "DLNAADConfig");
        saveConfigTime(context);
    }

    public void saveDeliver(Context context) {
        saveToPref(context, "DLNAADDeliver");
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObj = new JSONObject();
            for (Attr attr : Attr.values()) {
                String key = attr.toString();
                String value = values.get(key);
                if (value != null) {
                    if (value.length() > 0) {
                        // Monitor must hold JSON object text: otherwise the JSONException is
                        // caught, the whole result is "", and saveToPref would store that "".
                        if (key.equalsIgnoreCase("monitor")) {
                            jsonObj.put(key, new JSONObject(value));
                        } else
                            jsonObj.put(key, value);
                    }
                }
            }

            return jsonObj.toString();
        } catch (JSONException ex) {
            Log.e("DLNAAdService", "toString encounter:" + ex);
        }
        return "";
    }
}
