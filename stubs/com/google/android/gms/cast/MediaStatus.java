// Stand-in for Google Cast's MediaStatus (Google Play services can't be had here): a snapshot of the receiver.
package com.google.android.gms.cast;

public class MediaStatus {
    /**
     * Cast also has PLAYER_STATE_UNKNOWN, PLAYER_STATE_LOADING and IDLE_REASON_INTERRUPTED, which
     * this stub leaves out.
     */
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_ERROR = 4;
    private final MediaInfo mediaInfo;
    private final int playerState;
    private final int idleReason;

    public MediaStatus(MediaInfo mediaInfo, int playerState, int idleReason) {
        this.mediaInfo = mediaInfo;
        this.playerState = playerState;
        this.idleReason = idleReason;
    }

    public MediaInfo getMediaInfo() { return mediaInfo; }
    public int getPlayerState() { return playerState; }
    public int getIdleReason() { return idleReason; }
}
