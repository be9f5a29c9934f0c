// Stand-in for the media player engine: playback parameters.
package com.google.android.exoplayer2;

public class PlaybackParameters {
    public final float speed;
    public final float pitch;

    /**
     * No values are checked; ExoPlayer's constructor throws IllegalArgumentException for a speed
     * or pitch not above zero.
     */
    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
