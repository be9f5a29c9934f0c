// Stand-in for React Native's WritableNativeMap (its engine can't run on the JVM): a plain map, printed sorted by key.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class WritableNativeMap implements WritableMap {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public ReadableType getType(String name) {
        Object value = values.get(name);
        return value == null ? ReadableType.Null : value instanceof String ? ReadableType.String
                : value instanceof Boolean ? ReadableType.Boolean : value instanceof Number ? ReadableType.Number
                : ReadableType.Map;
    }

    /**
     * A missing key gives null here; React Native's map throws NoSuchKeyException.
     */
    public String getString(String name) { return (String) values.get(name); }
    public boolean getBoolean(String name) { return (Boolean) values.get(name); }
    public int getInt(String name) { return ((Number) values.get(name)).intValue(); }

    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            public boolean hasNextKey() { return keys.hasNext(); }
            public String nextKey() { return keys.next(); }
        };
    }

    public void putString(String key, String value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public void putNull(String key) { values.put(key, null); }
    /**
     * Any ReadableMap is stored; React Native's putMap asserts that the value is a native map.
     */
    public void putMap(String key, ReadableMap value) { values.put(key, value); }

    @Override
    public String toString() { return new TreeMap<>(values).toString(); }
}
