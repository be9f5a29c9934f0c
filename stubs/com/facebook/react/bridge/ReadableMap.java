// Stand-in for React Native's ReadableMap (its engine can't run on the JVM).
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    ReadableType getType(String name);

    String getString(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    double getDouble(String name);

    ReadableMapKeySetIterator keySetIterator();
}
