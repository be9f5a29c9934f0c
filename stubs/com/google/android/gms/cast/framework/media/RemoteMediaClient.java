// Stand-in for Google Cast's RemoteMediaClient (Google Play services can't be had here): the one receiver here. It
// loads, plays, pauses and seeks on a clock, finishes at the media's stream duration, can't reach non-http URLs, and
// reports its status to registered callbacks on the main looper.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final Runnable finish = () -> setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
    private MediaInfo media;
    private int state = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason;
    private long position;
    private long clockStart;

    /**
     * Only onStatusUpdated exists here, while Google Cast's Callback also reports metadata, queue
     * and preload changes.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    public void registerCallback(Callback callback) { callbacks.add(callback); }
    public void unregisterCallback(Callback callback) { callbacks.remove(callback); }

    /**
     * Returns nothing, where Google Cast returns a PendingResult to follow the request's outcome;
     * here the load takes effect later on the main looper.
     */
    public void load(MediaLoadRequestData request) {
        handler.post(() -> {
            media = request.getMediaInfo();
            position = request.getCurrentTime();
            if (!media.getContentId().startsWith("http")) {
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
                return;
            }
            setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
            handler.postDelayed(() -> {
                if (media == request.getMediaInfo() && state == MediaStatus.PLAYER_STATE_BUFFERING)
                    setState(request.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
            }, 500);
        });
    }

    /**
     * play, pause, seek and stop return nothing here, while Google Cast returns a PendingResult
     * from each.
     */
    public void play() {
        if (state == MediaStatus.PLAYER_STATE_PAUSED) setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public void pause() {
        if (state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING)
            setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public void seek(long positionMs) {
        position = positionMs;
        schedule();
    }

    public void stop() {
        if (media != null) setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    public long getApproximateStreamPosition() {
        if (state != MediaStatus.PLAYER_STATE_PLAYING) return position;
        long now = position + SystemClock.uptimeMillis() - clockStart;
        return getStreamDuration() > 0 ? Math.min(now, getStreamDuration()) : now;
    }

    public long getStreamDuration() { return media != null ? media.getStreamDuration() : 0; }
    public int getPlayerState() { return state; }

    public MediaStatus getMediaStatus() {
        return media == null ? null : new MediaStatus(media, state, idleReason);
    }

    private void setState(int newState, int reason) {
        position = getApproximateStreamPosition();
        state = newState;
        idleReason = reason;
        schedule();
        Log.i("CastReceiver", "state " + state + " reason " + reason + " at " + position + " of " + media.getContentId());
    }

    private void schedule() {
        clockStart = SystemClock.uptimeMillis();
        handler.removeCallbacks(finish);
        if (state == MediaStatus.PLAYER_STATE_PLAYING && getStreamDuration() > 0)
            handler.postDelayed(finish, Math.max(0, getStreamDuration() - position));
        handler.post(() -> {
            for (Callback callback : new ArrayList<>(callbacks)) callback.onStatusUpdated();
        });
    }
}
