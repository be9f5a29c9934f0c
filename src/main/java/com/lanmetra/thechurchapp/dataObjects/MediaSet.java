/*
 * Holds a playlist item's media variants as exposed JSON and picks one for audio or video. The
 * pick consults a PreferenceDelegate assigned after parsing; being transient, it is never
 * serialized.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.PreferenceDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The variants (audio, video) of a playlist item's media. */
public class MediaSet implements Iterable<MediaSet.MediaItem> {
    public enum MediaFormat {
        M3U8("application/x-mpegurl"), MP3("audio/mpeg"), MP4("video/mp4"), WAV("audio/wav");

        public final String mimeType;

        MediaFormat(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    public static class MediaItem {
        @Expose
        public String url;
        @Expose
        public MediaFormat format;
        @Expose
        public boolean video;
        /** Seconds. */
        @Expose
        public float duration;

        /**
         * True for every format except M3U8, a null format included.
         */
        public boolean isDownloadable() {
            return format != MediaFormat.M3U8;
        }
    }

    @Expose
    public List<MediaItem> items = new ArrayList<>();
    public transient PreferenceDelegate preferenceDelegate;

    @Override
    public Iterator<MediaItem> iterator() {
        return items.iterator();
    }

    /** The first variant of the kind; while playback is not local, only one a receiver can fetch (http). */
    public MediaItem find(boolean video) {
        // Without a delegate, playback counts as local and any url matches.
        boolean remote = preferenceDelegate != null && !preferenceDelegate.isLocalPlaybackPreferred(this);
        for (MediaItem item : items) {
            // In remote mode a variant needs a url starting with "http", which also admits https.
            // List order decides between matches, and no match gives null.
            if (item.video == video && (!remote || item.url != null && item.url.startsWith("http"))) return item;
        }
        return null;
    }
}
