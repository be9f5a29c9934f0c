// Stand-in for the media player engine: a playback error.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    /** 0 source, 1 renderer, 2 unexpected. */
    public final int type;

    public ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    /**
     * These getters return the cause whatever the type; ExoPlayer's throw IllegalStateException
     * unless type matches their kind.
     */
    public Throwable getSourceException() {
        return getCause();
    }

    public Throwable getRendererException() {
        return getCause();
    }

    public Throwable getUnexpectedException() {
        return getCause();
    }
}
