// Stand-in for the media player engine: the timeline of the loaded media.
package com.google.android.exoplayer2;

public class Timeline {
    private final boolean empty;

    public Timeline(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}
