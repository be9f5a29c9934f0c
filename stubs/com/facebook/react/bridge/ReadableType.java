// Stand-in for React Native's ReadableType (its engine can't run on the JVM).
package com.facebook.react.bridge;

public enum ReadableType { Null, Boolean, Number, String, Map, Array }
