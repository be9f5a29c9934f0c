/*
 * A process-wide singleton holding the app stack, the uploader, the environment values and an
 * in-memory feed cache that every Downloader made by createDownloader shares. A Downloader runs
 * one request on a shared daemon thread pool. Local paths are read from disk. HTTP requests get
 * timeouts, NetworkUtil's headers and conditional headers drawn from the cache, and successful GET
 * bodies are stored with their validators. Every result is posted to the main looper.
 * loadEnvironmentData fills guestToken and setupUrlTemplate, which Endpoints reads back through
 * the same singleton.
 */
package com.lanmetra.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import network.DownloadCallback;
import network.FeedRequestOptions;

/** Holds the app stack, the environment data and the feed cache for the life of the application. */
public class AppManager {
    /**
     * Public and not final; createDownloader and Endpoints read whatever instance is here.
     */
    public static AppManager shared = new AppManager();
    public static final Endpoints endpoints = new Endpoints();
    /**
     * The cached pool reuses idle threads and grows with concurrent requests; its daemon threads
     * do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "downloader");
        t.setDaemon(true);
        return t;
    });

    private final AppStackManager appStack = new AppStackManager();
    private final AsyncDataUploader uploader = new AsyncDataUploader();
    // url -> {body, ETag, Last-Modified} of the last successful GET
    private final Map<String, Object[]> feedCache = new ConcurrentHashMap<>();
    /**
     * Both stay null until setEnvironmentData runs with data that holds the keys.
     */
    private String guestToken;
    private String setupUrlTemplate;

    public static AppManager getInstance() {
        return shared;
    }

    public AppStackManager getAppStack() {
        return appStack;
    }

    public AsyncDataUploader getUploader() {
        return uploader;
    }

    public ApplicationInstance getActiveApp() {
        return appStack.getActiveInstance();
    }

    public String getSetupUrlTemplate() {
        return setupUrlTemplate;
    }

    public String getGuestToken() {
        return guestToken;
    }

    public void setEnvironmentData(JSONObject data) {
        // A missing key gives null; null data clears both values.
        guestToken = data != null ? data.optString("guest_token", null) : null;
        setupUrlTemplate = data != null ? data.optString("setup_url_template", null) : null;
    }

    /** Fetches the guest token and setup URL template, then calls onRetry whether or not it worked. */
    public void loadEnvironmentData(Context context, final RetryCallback callback) {
        FeedRequestOptions options = new FeedRequestOptions();
        // noCache skips the cached copy and conditional headers, sends Cache-Control: no-cache and
        // turns off URLConnection caching, so the environment is always fetched fresh.
        options.noCache = true;
        createDownloader(new DownloadCallback() {
            @Override
            public void onComplete(byte[] data, int httpStatus, Map headers, boolean fromCache, boolean validated) {
                try {
                    if (!NetworkUtil.isErrorStatus(httpStatus) && data != null) {
                        setEnvironmentData(new JSONObject(new String(data)));
                    }
                } catch (Exception e) {
                    android.util.Log.w("AppManager", "Bad environment data: " + e.getMessage());
                }
                // onRetry runs after success, an error status and unreadable JSON alike, so the
                // caller always continues; on failure the previous values stay.
                callback.onRetry();
            }

            @Override
            public void onError(Exception e) {
                android.util.Log.w("AppManager", "Environment data failed: " + e.getMessage());
                callback.onRetry();
            }
        }).download(context.getString(R.string.environment_url), null, options);
    }

    public static Downloader createDownloader(DownloadCallback callback) {
        // Every downloader writes to and reads from the singleton's one cache.
        return new Downloader(callback, shared.feedCache);
    }

    public static class Endpoints {
        public String getFeedUrlFormat() {
            // Null until environment data has been loaded.
            return shared.setupUrlTemplate;
        }
    }

    /** One request: HTTP (or a local file) on a worker thread, every callback on the main looper. */
    public static class Downloader {
        private final DownloadCallback callback;
        private final Map<String, Object[]> cache;

        Downloader(DownloadCallback callback, Map<String, Object[]> cache) {
            this.callback = callback;
            this.cache = cache;
        }

        public void download(final String url, Object target, FeedRequestOptions options) {
            // Null options behave as default options.
            final FeedRequestOptions o = options != null ? options : new FeedRequestOptions();
            if (url == null || url.isEmpty()) {
                // An empty URL also fails through a posted callback, so the callback never runs
                // inside download itself.
                post(() -> callback.onError(new Exception("Download URL cannot be empty")));
                return;
            }
            // Headers are built on the calling thread before the work moves to the pool.
            final Map headers = NetworkUtil.getHeaders(o);
            EXECUTOR.execute(() -> fetch(url, headers, o));
        }

        private void fetch(String url, Map<String, String> headers, FeedRequestOptions o) {
            // The entry is read once; the same snapshot serves the early delivery, the conditional
            // headers and the 304 answer.
            Object[] cached = cache.get(url);
            // A caller that accepts cached content gets the cached copy at once, then the server's answer.
            if (o.canCache && cached != null) post(() -> callback.onComplete((byte[]) cached[0], -1, null, true, true));
            try {
                if (url.startsWith("/") || url.startsWith("file:")) {
                    byte[] data = read(new FileInputStream(new File(url.replaceFirst("^file://", ""))));
                    post(() -> callback.onComplete(data, 200, null, false, false));
                    return;
                }
                // A null method means GET.
                boolean get = o.method == null || "GET".equals(o.method);
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod(get ? "GET" : o.method);
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // This controls the platform's URLConnection cache, which is separate from
                // feedCache.
                c.setUseCaches(!o.noCache);
                if (headers != null) {
                    for (Map.Entry<String, String> h : headers.entrySet()) {
                        // Entries with null values are skipped.
                        if (h.getValue() != null) c.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                // noCache takes priority over the conditional headers from the cache.
                if (o.noCache) {
                    c.setRequestProperty("Cache-Control", "no-cache");
                } else if (get && cached != null && (o.canCache || o.revalidate)) {
                    // Only a caller that takes a cached copy or asked to revalidate handles a 304
                    if (cached[1] != null) c.setRequestProperty("If-None-Match", (String) cached[1]);
                    if (cached[2] != null) c.setRequestProperty("If-Modified-Since", (String) cached[2]);
                }
                // A body is written for every non-GET method, even an empty one, and for any
                // request that carries a body.
                if (!get || o.body != null) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(o.body != null ? o.body : new byte[0]);
                    }
                }
                // Sends the request and blocks under the 15 s connect and 30 s read timeouts.
                int status = c.getResponseCode();
                Map<String, String> responseHeaders = new HashMap<>();
                // Keeps only the first value of each header; the status line's null key is
                // skipped.
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    if (h.getKey() != null && !h.getValue().isEmpty()) responseHeaders.put(h.getKey(), h.getValue().get(0));
                }
                // A 304 returns the cached body through onNotModified, and the stored entry and
                // its validators are left as they were. A 304 without an entry falls through to
                // onComplete.
                if (status == 304 && cached != null) {
                    c.disconnect();
                    post(() -> callback.onNotModified((byte[]) cached[0], responseHeaders));
                    return;
                }
                // For a status of 400 or more, the error body is read so the caller can see it;
                // when there is no error stream, data is null.
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                byte[] data = in != null ? read(in) : null;
                c.disconnect();
                // A revalidated feed is one this app already received once.
                boolean validated = o.revalidate && cached != null;
                // Only GET bodies with a status below 300 are stored; for example, a 200 replaces
                // the entry with its ETag and Last-Modified, and a 404 leaves the old one.
                if (get && status < 300 && data != null) {
                    cache.put(url, new Object[]{data, c.getHeaderField("ETag"), c.getHeaderField("Last-Modified")});
                }
                // validated is true only when revalidate was asked and an entry existed, whether
                // or not the body changed.
                post(() -> callback.onComplete(data, status, responseHeaders, false, validated));
            } catch (Exception e) {
                // With a cached copy already delivered, a failed refresh stays silent.
                if (o.canCache && cached != null) return; // the cached copy was delivered
                // A connection failure names the URL's host, and an exception without a message is
                // wrapped with the URL, so the error always has a message.
                Exception error = e instanceof ConnectException
                        ? new IOException("Failed to connect to " + android.net.Uri.parse(url).getAuthority() + ": " + e.getMessage(), e)
                        : e.getMessage() != null ? e : new IOException(e + " for " + url, e);
                post(() -> callback.onError(error));
            }
        }

        private static byte[] read(InputStream in) throws IOException {
            // try-with-resources closes the stream even when reading fails.
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops at end of stream (-1); with an 8 KB buffer, read does not return 0.
                for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        }

        private static void post(Runnable r) {
            // Posts to one looper run in order, so an early cached delivery reaches the callback
            // before the server's answer.
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
