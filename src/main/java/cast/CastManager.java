/*
 * Static helpers that look up the current Cast session again on every call, through the shared
 * CastContext. When Cast is unavailable or no session exists, queries fall back to defaults: null
 * status, idle state, position 0 and duration -1. Commands then do nothing. addCallback and
 * removeCallback hook a CastCallback to session events and attach it to the current client or
 * detach it.
 */
package cast;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * The app's side of Google Cast: reads and drives the receiver of the current Cast session.
 * Positions and durations are in ms.
 */
public class CastManager {

    // Null when Cast can't be used on this device (e.g. no Google Play services)
    private static SessionManager sessionManager() {
        try {
            return CastContext.getSharedInstance(TheChurchApp.getAppContext()).getSessionManager();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static CastSession session() {
        SessionManager manager = sessionManager();
        return manager != null ? manager.getCurrentCastSession() : null;
    }

    private static RemoteMediaClient client() {
        CastSession session = session();
        return session != null ? session.getRemoteMediaClient() : null;
    }

    public static boolean isAvailable() {
        return sessionManager() != null;
    }

    public static boolean isSessionActive() {
        CastSession session = session();
        return session != null && session.isConnected();
    }

    public static void addCallback(CastCallback callback) {
        sessionManager().addSessionManagerListener(callback, CastSession.class);
        // Listens first, then attaches to any session that is already running, so its status
        // reaches the callback without waiting for a session event.
        callback.attach(session());
    }

    public static void removeCallback(CastCallback callback) {
        sessionManager().removeSessionManagerListener(callback, CastSession.class);
        // Detaching unregisters the callback from the current client as well.
        callback.attach(null);
    }

    public static boolean isRemotePlaying() {
        int state = getPlayerState();
        // Buffering counts as playing, so a receiver that is loading still reads as busy.
        return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /**
     * Whether the receiver holds the media at url; an idle receiver counts only with includeIdle.
     */
    public static boolean isCasting(String url, boolean includeIdle) {
        MediaStatus status = getMediaStatus();
        // The url must equal the content id of the loaded media. A matching url on an idle
        // receiver gives false unless includeIdle is set.
        return url != null && status != null && status.getMediaInfo() != null &&
                url.equals(status.getMediaInfo().getContentId()) &&
                (includeIdle || status.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE);
    }

    public static boolean isLoaded(String url) {
        return isCasting(url, false);
    }

    public static MediaStatus getMediaStatus() {
        RemoteMediaClient client = client();
        return client != null ? client.getMediaStatus() : null;
    }

    public static int getPlayerState() {
        RemoteMediaClient client = client();
        return client != null ? client.getPlayerState() : MediaStatus.PLAYER_STATE_IDLE;
    }

    public static int getPosition() {
        RemoteMediaClient client = client();
        // The approximate stream position is narrowed from long to int milliseconds.
        return client != null ? (int) client.getApproximateStreamPosition() : 0;
    }

    public static int getDuration() {
        RemoteMediaClient client = client();
        // -1 means no session or client, which differs from a duration of 0.
        return client != null ? (int) client.getStreamDuration() : -1;
    }

    public static void seekTo(int positionMs) {
        RemoteMediaClient client = client();
        if (client != null) client.seek(positionMs);
    }

    public static void pause() {
        RemoteMediaClient client = client();
        if (client != null) client.pause();
    }

    public static boolean hasCapability(int capability) {
        CastSession session = session();
        // The check goes to the Cast device of the current session; with no session it is false.
        return session != null && session.getCastDevice().hasCapability(capability);
    }

    public static void play() {
        RemoteMediaClient client = client();
        if (client != null) client.play();
    }
}
