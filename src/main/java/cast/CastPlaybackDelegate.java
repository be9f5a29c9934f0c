/*
 * Receives what CastCallback derives from session events and receiver status, and answers its
 * questions about local playback and the active item.
 */
package cast;

/**
 * What CastCallback tells the player about the Cast session and its receiver.
 */
public interface CastPlaybackDelegate {
    void onCastPlayerStateChanged(int castPlayerState, boolean ended);

    boolean isLocalPlayback();

    boolean isPlaybackBusy();

    boolean isCastingActiveItem();

    void onCastStartRequested();

    void onCastError();

    void onCastSessionChanged(boolean active);
}
