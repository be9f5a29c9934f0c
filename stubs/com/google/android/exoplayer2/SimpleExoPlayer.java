// Stand-in for the media player engine: renders nothing; a clock moves the position while playing.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable ender = this::checkEnded;
    private MediaSource source;
    private int state = 1;
    private int generation;
    private boolean playWhenReady;
    private long position;
    private long anchor;
    private long duration = -1;
    private float speed = 1f;
    private float volume = 1f;

    public static class Builder {
        public Builder(Context context) {}

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    /** Prepares the source: buffering now, ready (or a source error) once its duration is read. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        // resetState is ignored; ExoPlayer clears the timeline and manifest when it is true.
        source = mediaSource;
        if (resetPosition) position = 0;
        duration = -1;
        int gen = ++generation;
        setState(2);
        new Thread(() -> {
            try {
                long d = mediaSource.readDurationMs();
                main.post(() -> {
                    if (gen != generation) return;
                    duration = d;
                    for (EventListener l : listeners) l.onTimelineChanged(getCurrentTimeline(), null, 0);
                    for (EventListener l : listeners) l.onTracksChanged(new TrackGroupArray(), new TrackSelectionArray());
                    setState(3);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (gen != generation) return;
                    setState(1);
                    for (EventListener l : listeners) l.onPlayerError(new ExoPlaybackException(0, e));
                });
            }
        }).start();
    }

    public int getBufferedPercentage() {
        // Only 0 or 100, by state; ExoPlayer reports how much of the duration is already buffered.
        return state == 3 || state == 4 ? 100 : 0;
    }

    /** Stops: the duration is unknown until the next prepare. */
    public void stop() {
        generation++;
        if (state != 1) setState(1);
        duration = -1;
    }

    public void setPlayWhenReady(boolean play) {
        rebase();
        playWhenReady = play;
        // Listeners hear every call, even with an unchanged value; ExoPlayer notifies them only
        // when playWhenReady changes.
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
        schedule();
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void release() {
        generation++;
        main.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** Dynamic (live): a stream whose length is unknown. */
    public boolean isCurrentWindowDynamic() {
        // Judged only from source type and read length; ExoPlayer reads it from the current
        // timeline window.
        return source != null && source.type != 3 && duration < 0;
    }

    public boolean isCurrentWindowSeekable() {
        return duration > 0;
    }

    public long getCurrentPosition() {
        long p = isPlaying() ? position + (long) ((SystemClock.elapsedRealtime() - anchor) * speed) : position;
        return duration > 0 ? Math.min(p, duration) : p;
    }

    public long getDuration() {
        // -1 while the length is unknown; ExoPlayer returns C.TIME_UNSET there.
        return duration;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return playWhenReady && state == 3;
    }

    public void seekTo(long positionMs) {
        position = duration > 0 ? Math.min(positionMs, duration) : positionMs;
        anchor = SystemClock.elapsedRealtime();
        main.post(() -> {
            for (EventListener l : listeners) l.onPositionDiscontinuity(1);
        });
        schedule();
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        rebase();
        speed = parameters.speed;
        for (EventListener l : listeners) l.onPlaybackParametersChanged(parameters);
        schedule();
    }

    public Timeline getCurrentTimeline() {
        return new Timeline(source == null);
    }

    private void rebase() {
        position = getCurrentPosition();
        anchor = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        rebase();
        state = newState;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
        schedule();
    }

    private void schedule() {
        main.removeCallbacks(ender);
        if (isPlaying() && duration > 0) main.postDelayed(ender, Math.max(1, (long) Math.ceil((duration - getCurrentPosition()) / speed)));
    }

    private void checkEnded() {
        if (isPlaying() && getCurrentPosition() >= duration) setState(4);
        else schedule();
    }
}
