/*
 * Keeps the launcher's dynamic shortcuts in step with a JSON manifest whose URL is the current app
 * instance's "shortcuts_url" constant. The manifest comes through AppManager's shared downloader
 * with canCache, so a cached copy can be applied first and then replaced by the server's answer.
 * Each entry becomes a shortcut whose intent views its link inside this app's package. The
 * existing set is replaced only after the whole manifest has parsed. Error statuses and failed
 * requests leave the current shortcuts untouched.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import network.DownloadCallback;
import network.FeedRequestOptions;

/**
 * The launcher shortcuts come from the manifest the setup names in "shortcuts_url":
 * [{"id", "title", "link"}]; each opens its (SAP) link. Without the constant the shortcuts are removed.
 */
public class AppShortcutManager {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final AppShortcutManager instance = new AppShortcutManager();

    public static AppShortcutManager getInstance() {
        return instance;
    }

    public void loadData() {
        final Context context = TheChurchApp.getAppContext();
        String url = ApplicationInstance.getCurrentInstance().getConstant("shortcuts_url");
        if (url == null) {
            // Without the constant, every dynamic shortcut is removed at once and nothing is
            // requested.
            ShortcutManagerCompat.removeAllDynamicShortcuts(context);
            return;
        }
        FeedRequestOptions options = new FeedRequestOptions();
        options.canCache = true;
        AppManager.createDownloader(new DownloadCallback() {
            @Override
            public void onComplete(byte[] data, int httpStatus, Map headers, boolean fromCache, boolean validated) {
                // An error status or an empty answer keeps the shortcuts already published.
                if (NetworkUtil.isErrorStatus(httpStatus) || data == null) return;
                try {
                    JSONArray items = new JSONArray(new String(data));
                    List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        // getJSONObject and getString throw on a missing or mistyped key, which
                        // aborts the whole update before the old set is removed.
                        JSONObject item = items.getJSONObject(i);
                        // setPackage limits the link to this app's own activities.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getString("link"))).setPackage(context.getPackageName());
                        shortcuts.add(new ShortcutInfoCompat.Builder(context, item.getString("id"))
                                .setShortLabel(item.getString("title")).setIntent(intent).build());
                    }
                    // Removing first makes the manifest the complete set; an id absent from it
                    // disappears.
                    ShortcutManagerCompat.removeAllDynamicShortcuts(context);
                    ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts);
                } catch (Exception e) {
                    android.util.Log.w("AppShortcutManager", "Bad shortcut manifest: " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                // A failed request only logs.
                android.util.Log.w("AppShortcutManager", e.getMessage());
            }
        }).download(url, null, options);
    }
}
