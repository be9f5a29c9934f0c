// Stand-in for React Native's HeadlessJsTaskConfig (its engine can't run on the JVM); the stand-in runs no JS, so
// timeout and foreground permission go unused.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {
    private final String taskKey;
    private final WritableMap data;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        this.taskKey = taskKey;
        this.data = data;
    }

    public String getTaskKey() { return taskKey; }
    public WritableMap getData() { return data; }
}
