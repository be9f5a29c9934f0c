/*
 * Writes each named event and its parameters, serialized to JSON, to the info log. When
 * analyticsEnabled is set, it also queues the event through AsyncDataUploader as an "event"
 * metric, with the name as action and the same JSON as context. The JSON is built once and used
 * for both the log line and the metric, so the two always match.
 */
package com.lanmetra.util;

import android.util.Log;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.MetricData;

import java.util.Map;

/** Logs app events; once analytics is on, each event is also queued as a metric for the server. */
public class EventLogger {
    public static final EventLogger INSTANCE = new EventLogger();
    /**
     * Package-private and false by default, so events are only logged, not queued, until code in
     * this package sets it.
     */
    boolean analyticsEnabled;

    public void logEvent(String name, Map<String, Object> params) {
        String context = new Gson().toJson(params);
        Log.i("EventLogger", name + " " + context);
        if (analyticsEnabled) {
            MetricData data = new MetricData();
            data.type = "event";
            data.action = name;
            data.context = context;
            AsyncDataUploader.getInstance().queueMetric(data, null);
        }
    }
}
