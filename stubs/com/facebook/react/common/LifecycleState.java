// Stand-in for React Native's LifecycleState (its engine can't run on the JVM).
package com.facebook.react.common;

/**
 * Only BEFORE_RESUME exists here; React Native also has BEFORE_CREATE and RESUMED.
 */
public enum LifecycleState { BEFORE_RESUME }
