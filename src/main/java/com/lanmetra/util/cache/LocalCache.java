/*
 * Downloads a manifest and then every file it lists into the local_cache folder of the app cache,
 * and serves those files back by key. initializePendingManifest chains the requests through
 * download: each step runs in the completion callback of the request before it, and the remaining
 * counter decides when the manifest's hash is saved. Each failed request or step is logged, and it
 * is also reported to the delegate as a setup load error when a delegate is set and the instance
 * still exists. The reads are static, so a cached file can be looked up without a LocalCache
 * object.
 */
package com.lanmetra.util.cache;

import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.AppManager;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import network.DownloadCallback;
import network.FeedRequestOptions;

/**
 * Offline copies of feeds. The setup's cache_manifest {"url", "hash"} names a manifest
 * {"files": [{"key", "url"}]}; each file is downloaded into the app's cache under its key. A
 * manifest whose hash was fully downloaded before is skipped.
 */
public class LocalCache {
    /**
     * Scopes the saved hash preference and the error reports to one app.
     */
    private final String appKey;
    /**
     * Optional; without it, failures are only logged.
     */
    private AppLoadListener delegate;
    /**
     * Counts the current manifest's files still to be written. A file that fails never decrements
     * it, so the hash is not saved and the next call downloads the manifest again.
     */
    private int remaining;

    public LocalCache(String appKey) {
        this.appKey = appKey;
    }

    public void setDelegate(AppLoadListener delegate) {
        this.delegate = delegate;
    }

    public void initializePendingManifest(String url, final String hash) {
        final String hashKey = "cache_manifest_hash_" + appKey;
        // A null hash never matches, so such a manifest is fetched on every call. A saved hash
        // equal to the new one skips all downloads.
        if (url == null || (hash != null && hash.equals(TheChurchApp.getAppPreferences().getString(hashKey, null)))) return;
        download(url, data -> {
            // A parse error throws inside the step and goes to onError, just like an HTTP failure.
            // The bytes are decoded with the default charset.
            JSONArray files = new JSONObject(new String(data)).getJSONArray("files");
            // An empty files array leaves the counter at 0 and nothing decrements it, so the hash
            // is not saved.
            remaining = files.length();
            for (int i = 0; i < files.length(); i++) {
                // Fixes the target file from the entry's key before that file's download starts.
                final File file = fileFor(files.getJSONObject(i).getString("key"));
                download(files.getJSONObject(i).getString("url"), body -> {
                    // Creates local_cache on the first write. fileFor keeps each key to one file
                    // name, so the parent is always that folder.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // Overwrites any existing file for the key; a write error goes to onError
                        // and does not decrement the counter.
                        out.write(body);
                    }
                    // Saving the hash is the last step. With 3 files, only the third successful
                    // write, taking the counter from 1 to 0, records it.
                    if (--remaining == 0 && hash != null) TheChurchApp.getAppPreferences().edit().putString(hashKey, hash).apply();
                });
            }
        });
    }

    /** The cached file for the key, or null when nothing is cached under it. */
    public static byte[] getCachedFile(String key) {
        try {
            File file = fileFor(key);
            // A missing entry, a missing folder and a read error all give null, so callers cannot
            // tell them apart.
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void debugAppendCacheData(List pairs) {
        // list() is null when the folder does not exist yet; that case is reported as 0 files.
        String[] files = directory().list();
        pairs.add(Pair.create("cached files", String.valueOf(files != null ? files.length : 0)));
    }

    /**
     * Lets a step throw checked exceptions, such as JSON or I/O errors, which download passes to
     * onError.
     */
    private interface Step {
        void run(byte[] data) throws Exception;
    }

    private void download(String url, final Step step) {
        FeedRequestOptions options = new FeedRequestOptions();
        options.noCache = true;
        AppManager.createDownloader(new DownloadCallback() {
            @Override
            public void onComplete(byte[] data, int httpStatus, Map headers, boolean fromCache, boolean validated) {
                try {
                    // An error status or a missing body is turned into an exception, so it takes
                    // the same path as a failing step.
                    if (NetworkUtil.isErrorStatus(httpStatus) || data == null) throw new Exception("HTTP status " + httpStatus + " for " + url);
                    step.run(data);
                } catch (Exception e) {
                    // Calls this callback's own onError, so logging and delegate reporting happen
                    // in one place.
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.w("LocalCache", "Cache download failed: " + e.getMessage());
                // Looks up the instance by key when the failure happens; if there is none, the
                // error is only logged.
                if (delegate != null && ApplicationInstance.hasInstanceForKey(appKey)) {
                    delegate.onAppLoadError(ApplicationInstance.getInstance(appKey), AppLoadContext.Setup, e);
                }
            }
        }).download(url, null, options);
    }

    private static File directory() {
        return new File(TheChurchApp.getAppContext().getCacheDir(), "local_cache");
    }

    private static File fileFor(String key) {
        // Uri.encode escapes '/' and the other reserved characters, so the key "a/b" maps to the
        // single file name "a%2Fb".
        return new File(directory(), Uri.encode(key));
    }
}
