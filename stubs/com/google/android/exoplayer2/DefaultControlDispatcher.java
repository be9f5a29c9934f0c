// Stand-in for the media player engine: the default control dispatcher.
package com.google.android.exoplayer2;

public class DefaultControlDispatcher implements ControlDispatcher {
    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
        return true;
    }

    public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
        // windowIndex is ignored; ExoPlayer's dispatcher calls seekTo(windowIndex, positionMs) to
        // seek within that window.
        player.seekTo(positionMs);
        return true;
    }
}
