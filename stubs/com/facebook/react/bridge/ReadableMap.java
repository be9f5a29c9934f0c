// Stand-in for React Native's ReadableMap (its engine can't run on the JVM).
package com.facebook.react.bridge;

public interface ReadableMap {
    ReadableType getType(String name);

    String getString(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    ReadableMapKeySetIterator keySetIterator();
}
