// Stand-in for React Native's HeadlessJsTaskService (its engine can't run on the JVM): a started task reaches the
// JS-side log and ends at once.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig config = getTaskConfig(intent);
        if (config == null) return START_NOT_STICKY;
        startTask(config);
        // React Native stops the service only after its last active headless task finishes, not
        // right after starting one.
        stopSelf(startId);
        return START_REDELIVER_INTENT;
    }

    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) { return null; }

    protected void startTask(HeadlessJsTaskConfig config) {
        ReactContext.record("task " + config.getTaskKey() + " " + config.getData());
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
