/*
 * Queues metrics, each with an optional URL, and posts them in batches. transmit resolves each
 * entry's URL, using the root app's metrics_url when none is given. It moves every entry that has
 * a URL out of the queue, groups the entries by URL and posts each group as a JSON array through
 * postJson. Access to the queue is synchronized. transmitQueuedItems runs transmit on the main
 * thread, while uploadDeviceStatusMetrics runs it on the calling thread. The single instance comes
 * from AppManager.shared.
 */
package com.lanmetra.thechurchapp.api;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.util.AppManager;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ConnectivityInfo;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.SessionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.DownloadCallback;
import network.FeedRequestOptions;
import network.KeyValuePair;

/**
 * Queues metrics and posts them, as a JSON array per URL, to their URL or, without one, to the
 * root app's metrics_url.
 */
public class AsyncDataUploader {
    /**
     * Each entry is {MetricData, url}, where the url may be null.
     */
    private final List<Object[]> queue = new ArrayList<>();

    public static AsyncDataUploader getInstance() {
        return AppManager.shared.getUploader();
    }

    public synchronized boolean queueMetric(MetricData data, String url) {
        // Null data is not queued and gives false; otherwise List.add returns true.
        return data != null && queue.add(new Object[]{data, url});
    }

    /** May be called from any thread; the upload starts on the main thread. */
    public static void transmitQueuedItems() {
        new Handler(Looper.getMainLooper()).post(() -> getInstance().transmit());
    }

    public void uploadDeviceStatusMetrics() {
        MetricData data = new MetricData();
        data.type = "device_status";
        data.properties = new LinkedHashMap<>();
        data.properties.put("suiid", SessionUtil.getSuiid());
        data.properties.put("model", Build.MODEL);
        data.properties.put("os_version", Build.VERSION.RELEASE);
        data.properties.put("connectivity", ConnectivityInfo.getConnectionType());
        data.properties.put("app_version", ApplicationInstance.getRootInstance().getConstant("app_version"));
        queueMetric(data, null);
        transmit();
    }

    private void transmit() {
        // Reading the root of an empty stack would seed it, so a push that starts the process waits
        String defaultUrl = ApplicationInstance.getInstanceCount() > 0 ? ApplicationInstance.getRootInstance().getConstant("metrics_url") : null;
        Map<String, List<MetricData>> byUrl = new LinkedHashMap<>();
        synchronized (this) {
            // The loop walks a copy, so entries can leave the queue during it. The LinkedHashMap
            // keeps batches in order of each URL's first entry: with queue [a→null, b→X, c→null]
            // and default Y, the batches are Y:[a, c] and then X:[b].
            for (Object[] item : new ArrayList<>(queue)) {
                String url = item[1] != null ? (String) item[1] : defaultUrl;
                if (url == null) continue; // kept until the app knows its metrics_url
                queue.remove(item);
                if (!byUrl.containsKey(url)) byUrl.put(url, new ArrayList<>());
                byUrl.get(url).add((MetricData) item[0]);
            }
        }
        for (Map.Entry<String, List<MetricData>> batch : byUrl.entrySet()) {
            // Entries leave the queue before their post, and a failed post is only logged.
            postJson(batch.getKey(), new Gson().toJson(batch.getValue()), null);
        }
    }

    /** POSTs a JSON body; onSuccess (nullable) runs on the main thread after a non-error status. */
    public static void postJson(final String url, String json, final Runnable onSuccess) {
        FeedRequestOptions options = new FeedRequestOptions();
        options.method = "POST";
        options.noCache = true;
        options.body = json.getBytes();
        options.headers = Arrays.asList(new KeyValuePair("Content-Type", "application/json"));
        AppManager.createDownloader(new DownloadCallback() {
            @Override
            public void onComplete(byte[] data, int httpStatus, Map headers, boolean fromCache, boolean validated) {
                // onSuccess runs only when isErrorStatus returns false; an error status or an
                // exception just writes a warning.
                if (NetworkUtil.isErrorStatus(httpStatus)) Log.w("AsyncDataUploader", url + " answered " + httpStatus);
                else if (onSuccess != null) onSuccess.run();
            }

            @Override
            public void onError(Exception e) {
                Log.w("AsyncDataUploader", "Upload to " + url + " failed: " + e.getMessage());
            }
        }).download(url, null, options);
    }
}
