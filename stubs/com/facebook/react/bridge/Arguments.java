// Stand-in for React Native's Arguments (its engine can't run on the JVM).
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Map;

public class Arguments {
    public static WritableMap createMap() { return new WritableNativeMap(); }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) put(map, key, bundle.get(key));
        return map;
    }

    public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
        WritableNativeMap map = new WritableNativeMap();
        for (Map.Entry<String, Object> entry : objects.entrySet()) put(map, entry.getKey(), entry.getValue());
        return map;
    }

    private static void put(WritableMap map, String key, Object value) {
        // Arrays, lists and any other type become null here; React Native converts arrays and
        // lists and throws IllegalArgumentException for other types.
        if (value instanceof String) map.putString(key, (String) value);
        else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) map.putInt(key, (Integer) value);
        else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
        else if (value instanceof Bundle) map.putMap(key, fromBundle((Bundle) value));
        else map.putNull(key);
    }
}
