// Stand-in for React Native's ReadableMapKeySetIterator (its engine can't run on the JVM).
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
