// Stand-in for React Native's ReactContext (its engine can't run on the JVM): what would reach the JS side is
// logged and recorded in jsLog.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    public static final List<String> jsLog = new ArrayList<>();

    public ReactContext(Context base) { super(base); }

    public static void record(String line) {
        Log.i("ReactJS", line);
        jsLog.add(line);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> type) {
        // The type is ignored and a recording event emitter always comes back; React Native
        // returns a proxy for the JS module of that type.
        return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> record("event " + name + " " + data);
    }
}
