/*
 * A playlist entry read from JSON, plus the state the player keeps for it. The identifier (id,
 * else title) keys its saved state in the media-state preferences and its matches against other
 * items. The active variant follows whether MediaPlayback asks for video and is cached until that
 * choice changes. cast() sends that variant to a Cast receiver.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.SharedPreferences;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.media.MediaPlayback;
import com.lanmetra.util.SharingData;

/** One entry of a playlist: its media variants, where it was left, and its download. */
public class PlaylistItem {
    /**
     * UNKNOWN by default. clearOfflineData sets ONLINE_FILE, and only DOWNLOADED counts as a
     * complete download.
     */
    public enum DownloadState { UNKNOWN, ONLINE_FILE, DOWNLOADED }

    @Expose
    public String id;
    @Expose
    public String title;
    @Expose
    public String subtitle;
    @Expose
    public String image;
    @Expose
    public String color;
    @Expose
    public MediaSet media;
    /**
     * Where playback was left, in milliseconds: it is compared with getDurationMsec and passed to
     * Cast as the start time.
     */
    @Expose
    public int lastPlayedPosition;
    @Expose
    public PlayTrackingData playTrackingData;
    @Expose
    public DownloadState downloadState = DownloadState.UNKNOWN;
    @Expose
    public String downloadedFilePath;
    @Expose
    public SharingData sharingData;
    @Expose
    public JsonElement broadcast;
    /**
     * transient, so Gson neither saves nor reads it; it is a cache that is rebuilt on demand.
     */
    private transient MediaSet.MediaItem activeMediaItem;

    /**
     * An item without an id falls back to its title, so two id-less items with the same title
     * share saved state and library record.
     */
    public String getIdentifier() {
        return id != null ? id : title;
    }

    public String getSavedStateKey() {
        return getIdentifier();
    }

    public PlaylistItem getSavedState() {
        // Null when nothing was saved under this key; otherwise it is a new object read from the
        // stored JSON, not this one.
        String json = TheChurchApp.getMediaStatePreferences().getString(getSavedStateKey(), null);
        return json != null ? gson().fromJson(json, PlaylistItem.class) : null;
    }

    public void saveState() {
        SharedPreferences.Editor editor = TheChurchApp.getMediaStatePreferences().edit();
        editor.putString(getSavedStateKey(), gson().toJson(this));
        // commit writes synchronously, so the state is stored when saveState returns.
        editor.commit();
    }

    /** The variant for the format the player asks for (video or audio). */
    public MediaSet.MediaItem getActiveMediaItem() {
        boolean video = MediaPlayback.getInstance().videoRequested;
        // Refilled when empty or when the player switched format, e.g. a cached audio variant is
        // replaced once videoRequested becomes true.
        if (activeMediaItem == null || activeMediaItem.video != video) {
            activeMediaItem = media != null ? media.find(video) : null;
        }
        return activeMediaItem;
    }

    public void resetActiveMediaItem() {
        activeMediaItem = null;
    }

    public String getActiveMediaItemUrlString() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return item != null ? item.url : null;
    }

    public MediaSet.MediaFormat getActiveMediaItemFormat() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return item != null ? item.format : null;
    }

    public int getDurationMsec() {
        MediaSet.MediaItem item = getActiveMediaItem();
        // duration is in seconds, e.g. 12.5 s gives 12500 ms; with no variant the result is 0.
        return item != null ? (int) (item.duration * 1000) : 0;
    }

    /** In the last 5 % of a known length. */
    public boolean isNearEnd() {
        int duration = getDurationMsec();
        // A zero duration counts as unknown and never as near the end. With 60000 ms, positions
        // from 57000 on count.
        return duration > 0 && lastPlayedPosition >= duration * 0.95;
    }

    public boolean isDownloadComplete() {
        return downloadState == DownloadState.DOWNLOADED;
    }

    public String getAudioSource() {
        return downloadedFilePath;
    }

    public MediaSet.MediaItem getAudioMediaItem() {
        return media != null ? media.find(false) : null;
    }

    public MediaSet.MediaItem getVideoMediaItem() {
        return media != null ? media.find(true) : null;
    }

    public String getAudioUrl() {
        MediaSet.MediaItem item = getAudioMediaItem();
        return item != null ? item.url : null;
    }

    public String getAudioUrlString() {
        return getAudioUrl();
    }

    public String getAlbumArtSource() {
        return image;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getActiveColorHex() {
        return color;
    }

    public boolean matches(PlaylistItem other) {
        // Matching uses getIdentifier; a null identifier matches nothing, not even an equal item.
        return other != null && getIdentifier() != null && getIdentifier().equals(other.getIdentifier());
    }

    public void clearOfflineData() {
        // Only the record changes; no file is deleted here.
        downloadedFilePath = null;
        downloadState = DownloadState.ONLINE_FILE;
    }

    /** Loads this item on the connected Cast receiver, from where it was left. */
    public void cast() {
        // The receiver already holding this item resumes it
        if (cast.CastManager.isLoaded(getActiveMediaItemUrlString())) {
            cast.CastManager.play();
            return;
        }
        // Video variants are sent as movie type and others as generic. Duration and start time are
        // in milliseconds, and autoplay starts playback once the media is loaded.
        MediaSet.MediaItem item = getActiveMediaItem();
        MediaMetadata metadata = new MediaMetadata(item.video ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_GENERIC);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        MediaInfo info = new MediaInfo.Builder(item.url)
                .setContentType(item.format != null ? item.format.mimeType : null)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setStreamDuration(getDurationMsec())
                .setMetadata(metadata)
                .build();
        CastContext.getSharedInstance(TheChurchApp.getAppContext()).getSessionManager().getCurrentCastSession()
                .getRemoteMediaClient()
                .load(new MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).setCurrentTime(lastPlayedPosition).build());
    }

    private static Gson gson() {
        // A new Gson per call from PlaylistUtil's builder, so saved items are read back with the
        // same settings they were written with.
        return PlaylistUtil.getGsonBuilderForPlaylist().create();
    }
}
