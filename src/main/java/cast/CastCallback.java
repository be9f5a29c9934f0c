/*
 * Follows the Cast session lifecycle and the current session's RemoteMediaClient, and turns their
 * events into calls on the delegate. attach moves this callback from the old client to the new
 * one. Session start or resume attaches it and reports to the delegate, while ending or ended
 * detaches it. Status updates become player-state changes with an "ended" flag, which comes from
 * comparing each state with lastState; idle caused by an error is reported separately.
 */
package cast;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Follows the Cast session and the status of its receiver and tells the delegate.
 */
public class CastCallback extends RemoteMediaClient.Callback implements SessionManagerListener<CastSession> {
    private final CastPlaybackDelegate delegate;
    private RemoteMediaClient client;
    /**
     * Holds the previous player state and starts at 0, so the first idle update counts as a change
     * into idle.
     */
    private int lastState;

    public CastCallback(CastPlaybackDelegate delegate) {
        this.delegate = delegate;
    }

    void attach(CastSession session) {
        // Unregisters from the old client first, so a client from an earlier session no longer
        // calls back here.
        if (client != null) client.unregisterCallback(this);
        client = session != null ? session.getRemoteMediaClient() : null;
        if (client != null) client.registerCallback(this);
    }

    @Override
    public void onStatusUpdated() {
        MediaStatus status = client != null ? client.getMediaStatus() : null;
        if (status == null) return;
        int state = status.getPlayerState();
        // Only the change into idle ends the media; repeated idle updates don't
        boolean ended = state == MediaStatus.PLAYER_STATE_IDLE && lastState != state;
        lastState = state;
        // An error-caused end reaches the delegate only when the receiver is casting the active
        // item; otherwise this update reports nothing. Every other update, ended or not, goes to
        // onCastPlayerStateChanged.
        if (ended && status.getIdleReason() == MediaStatus.IDLE_REASON_ERROR) {
            if (delegate.isCastingActiveItem()) delegate.onCastError();
        } else {
            delegate.onCastPlayerStateChanged(state, ended);
        }
    }

    private void onSessionActive(CastSession session) {
        attach(session);
        // With local playback the delegate is told the session is now active; otherwise only a
        // busy player whose item is missing on the receiver triggers a reload.
        if (delegate.isLocalPlayback()) {
            delegate.onCastSessionChanged(true);
        } else if (delegate.isPlaybackBusy() && !delegate.isCastingActiveItem()) {
            // The receiver of a resumed session lost the item that is still playing: load it again
            delegate.onCastStartRequested();
        }
    }

    // Called while ending too, when the receiver can still tell whether it was playing
    private void onSessionInactive() {
        attach(null);
        // This runs for both ending and ended, so with remote playback the delegate can hear of
        // the inactive session twice.
        if (!delegate.isLocalPlayback()) delegate.onCastSessionChanged(false);
    }

    @Override
    public void onSessionStarting(CastSession session) {
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        onSessionActive(session);
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
    }

    @Override
    public void onSessionEnding(CastSession session) {
        onSessionInactive();
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        onSessionInactive();
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        onSessionActive(session);
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
    }
}
