// Stand-in for the media player engine: the player interface and its event listener.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    Timeline getCurrentTimeline();

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    /**
     * ExoPlayer's Player defines STATE_IDLE to STATE_ENDED for these values; this stub declares
     * none, so callers use bare numbers.
     */
    int getPlaybackState();

    long getCurrentPosition();

    boolean isPlaying();

    interface EventListener {
        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

        default void onLoadingChanged(boolean isLoading) {}

        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

        /** States: 1 idle, 2 buffering, 3 ready, 4 ended. */
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        default void onPlaybackParametersChanged(PlaybackParameters parameters) {}

        default void onPositionDiscontinuity(int reason) {}

        default void onPlayerError(ExoPlaybackException error) {}
    }
}
