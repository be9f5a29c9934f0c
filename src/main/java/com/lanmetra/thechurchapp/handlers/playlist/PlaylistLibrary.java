/*
 * Keeps downloaded items in the "playlist_library" preferences as a JSON list under "downloads".
 * That list is loaded once into a static map keyed by identifier. Sharing data goes into the same
 * preferences as JSON under per-item keys.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.SharingData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The downloaded items (kept in preferences by identifier) and the sharing data saved for items. */
public class PlaylistLibrary {
    private static Map<String, PlaylistItem> downloads;

    /** The library's record of the item (e.g. its download), else the item itself. */
    public static PlaylistItem getItem(PlaylistItem item) {
        // A stored record with the same identifier replaces the given item, so callers get its
        // file path and download state.
        PlaylistItem download = downloads().get(item.getIdentifier());
        return download != null ? download : item;
    }

    /** Drops the records of downloads whose file is gone. */
    public static void checkAndMigrateMediaDownloads(Context context) {
        // Drops entries with no path or a missing file, then writes the remaining list back, so a
        // deleted file's record disappears from both map and preferences.
        downloads().values().removeIf(item -> item.downloadedFilePath == null || !new File(item.downloadedFilePath).exists());
        prefs().edit().putString("downloads", PlaylistUtil.playlistToJson(new ArrayList<>(downloads.values()))).commit();
    }

    public static void saveSharingData(String key, SharingData sharingData) {
        prefs().edit().putString(key, PlaylistUtil.getGsonBuilderForPlaylist().create().toJson(sharingData)).commit();
    }

    public static SharingData getSavedSharingData(String key) {
        // The default "null" makes Gson return null for a key that was never saved.
        return PlaylistUtil.getGsonBuilderForPlaylist().create().fromJson(prefs().getString(key, "null"), SharingData.class);
    }

    public static String getSharingDataKey(PlaylistItem item) {
        // An item with id "42" gives "SharingData_42", which keeps these keys apart from
        // "downloads".
        return "SharingData_" + item.getIdentifier();
    }

    private static Map<String, PlaylistItem> downloads() {
        if (downloads == null) {
            downloads = new HashMap<>();
            for (PlaylistItem item : PlaylistUtil.playlistFromJson(prefs().getString("downloads", "[]"))) {
                // A later item with the same identifier replaces an earlier one.
                downloads.put(item.getIdentifier(), item);
            }
        }
        return downloads;
    }

    private static SharedPreferences prefs() {
        return TheChurchApp.getAppContext().getSharedPreferences("playlist_library", Context.MODE_PRIVATE);
    }
}
