/*
 * Tests MediaPlayback moving between the local ExoPlayer and a Cast receiver. Setup loads a
 * two-item playlist of 20-second audio, waits for local playback, starts a Cast session and
 * advances the main looper one second so the transfer is handled. Teardown ends the session, runs
 * due tasks, then clears playback and releases the shared instance. CastManager reports the
 * receiver's loaded item, player state and position. All timing runs on the looper's clock rather
 * than real time.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.media.MediaPlayback;
import com.lanmetra.util.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cast.CastManager;

/** Playback moves to the Cast receiver of the stand-in session, follows it and comes back. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private static final String FIRST = "http://localhost:8765/files/audio/first-20s.wav";
    private static final String SECOND = "http://localhost:8765/files/audio/second-20s.wav";
    private SessionManager sessions;
    private MediaPlayback playback;

    @Before
    public void playLocally() {
        TestSupport.startServer();
        sessions = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager();
        MediaBrowserTest.createMediaService();
        playback = MediaPlayback.getInstance();
        // autoStart is set before the playlist so the first item starts by itself, which the await
        // on Started relies on.
        playback.autoStart = true;
        playback.setPlaylistAndIndex(PlaylistUtil.playlistFromJson("[" + item(FIRST) + "," + item(SECOND) + "]"), 0, false);
        TestSupport.await(() -> playback.getPlayerState() == PlaybackState.Started);
        sessions.startSession(new Intent());
        // One second of looper time lets the session start and the receiver load run before any
        // test body.
        run(1000);
    }

    @After
    public void release() {
        sessions.endCurrentSession(true);
        // Running the tasks due now handles the session end before playback is cleared.
        run(0);
        playback.clearPlayback();
        MediaPlayback.releaseIfUnused();
    }

    private static String item(String url) {
        // Builds one playlist entry whose id and media URL are both the given URL, with a duration
        // of 20 seconds.
        return "{\"id\":\"" + url + "\",\"title\":\"T\",\"media\":{\"items\":[{\"url\":\"" + url + "\",\"duration\":20}]}}";
    }

    private static void run(long ms) {
        // idleFor advances the main looper's clock by ms and runs everything due in that span; no
        // real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startedSessionPlaysTheItemOnTheReceiverAndFollowsIt() {
        assertFalse(playback.isLocalPlayback());
        assertTrue(CastManager.isLoaded(FIRST));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, CastManager.getPlayerState());
        assertEquals(PlaybackState.Started, playback.getPlayerState());

        playback.pausePlayback();
        // The seek happens while paused, so after 100 ms both the receiver and MediaPlayback
        // report paused at 12000.
        playback.seekTo(12000);
        run(100);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, CastManager.getPlayerState());
        assertEquals(PlaybackState.Paused, playback.getPlayerState());
        assertEquals(12000, playback.getCurrentPosition());

        playback.startPlayer();
        // One second of looper time after resuming moves the receiver from 12000 to 13000 ms.
        run(1000);
        assertEquals(PlaybackState.Started, playback.getPlayerState());
        assertEquals(13000, CastManager.getPosition());
    }

    @Test
    public void receiverFinishingTheItemPlaysTheNextThere() {
        // The item is 20000 ms long, so 19500 plus 2000 ms of looper time runs 1500 ms past its
        // end. The receiver finishes it, index 1 becomes current, and SECOND is loaded there.
        playback.seekTo(19500);
        run(2000);
        assertEquals(1, playback.getCurrentIndex());
        assertTrue(CastManager.isLoaded(SECOND));
        assertEquals(PlaybackState.Started, playback.getPlayerState());
    }

    @Test
    public void endingTheSessionReturnsPlaybackToTheLocalPlayer() {
        sessions.endCurrentSession(true);
        TestSupport.await(() -> playback.getPlayerState() == PlaybackState.Started);
        assertTrue(playback.isLocalPlayback());
        // The ExoPlayer itself must be playing, not just the reported state.
        assertTrue(playback.getExoPlayer().isPlaying());
    }

    @Test
    public void anItemWithoutAUrlEndsInErrorOnTheReceiver() {
        // The item has a duration but no url, and the failure must reach MediaPlayback as the
        // Error state.
        playback.setPlaylistAndIndex(PlaylistUtil.playlistFromJson("[{\"id\":\"x\",\"title\":\"T\",\"media\":{\"items\":[{\"duration\":20}]}}]"), 0, false);
        TestSupport.await(() -> playback.getPlayerState() == PlaybackState.Error);
    }
}
