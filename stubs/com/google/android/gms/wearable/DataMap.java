// Stand-in for the Wear Data Layer's DataMap (play-services-wearable): the typed values of one data
// item, kept sorted by key. Only the members the app calls.
package com.google.android.gms.wearable;

import java.util.TreeMap;

public class DataMap {
    private final TreeMap<String, Object> values = new TreeMap<>();

    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public void putInt(String key, int value) { values.put(key, value); }

    public void putLong(String key, long value) { values.put(key, value); }

    public void putString(String key, String value) { values.put(key, value); }

    @Override
    public String toString() { return values.toString(); }
}
