/*
 * Plays playlists of WAV files from the StandInServer through the MediaPlayback singleton. The
 * tests check its states, positions, repeat and shuffle, audio focus and retries, as well as the
 * foreground notification and media session of MediaPlaybackService. setUp adds a StateLog
 * listener that records every state change in states. tearDown clears the playlist and calls
 * releaseIfUnused after each test. idle advances the main looper's clock, and awaitState waits for
 * a state. item builds one playlist item's JSON, with the length in seconds carried in the file
 * name.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanmetra.standin.StandInServer;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TestSupport;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.util.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every state the StateLog saw, in order; setUp adds a new listener for each test.
     */
    private final List<PlaybackState> states = new ArrayList<>();
    private ServiceController<MediaPlaybackService> service;
    private StandInServer server;

    /** Android creates the bound service and hands MediaPlayback its LocalBinder; the host does it here. */
    @Before
    public void setUp() {
        server = TestSupport.startServer();
        Intent intent = new Intent(app, MediaPlaybackService.class);
        service = Robolectric.buildService(MediaPlaybackService.class, intent);
        // This mapping is tied to the given intent, so bindService with that intent gets the
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MediaPlaybackService.class), service.get().onBind(intent));
        service.create();
        MediaPlayback.addListener(new StateLog());
    }

    @After
    public void tearDown() {
        // Also called in the middle of the repeat test, to check which settings outlive a cleared
        // playlist.
        MediaPlayback.getInstance().clearPlayback();
        MediaPlayback.releaseIfUnused();
    }

    @Test
    public void tappingAPlaylistItemPlaysItInTheNotificationAndSession() throws Exception {
        PlaylistHandler handler = (PlaylistHandler) NavigationHandler.CreateHandler("playlist",
                "{\"items\":[" + item("a", 70) + "," + item("b", 2) + "]}");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment at once, so the item click just below reaches its list.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, handler.getFragment()).commitNow();
        ((ListView) activity.findViewById(R.id.playlist_items)).performItemClick(null, 0, 0);

        // Position 0 is item "a", whose file is 70 s long.
        awaitState(PlaybackState.Started);
        // The click must produce exactly Preparing, Prepared, Started, with nothing before them.
        assertEquals(Arrays.asList(PlaybackState.Preparing, PlaybackState.Prepared, PlaybackState.Started), states);
        int position = playback().getCurrentPosition();
        idle(3);
        // Three seconds of looper time must move the position forward by at least 3000 ms.
        assertTrue(playback().getCurrentPosition() >= position + 3000);

        // the service was started in the foreground: Android delivers the start command
        Intent start = shadowOf(app).getNextStartedService();
        // Other services may have been started as well, so starts are skipped until the
        // MediaPlaybackService one.
        while (!MediaPlaybackService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not deliver the start command by itself, so it is run here with flags 0
        // and start id 1.
        service.withIntent(start).startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Talk a", notification.extras.getString(Notification.EXTRA_TITLE));
        // While the item plays, the first notification action is Pause.
        assertEquals("Pause", notification.actions[0].title.toString());

        MediaSessionCompat session = playback().getMediaSessionWrapper().mediaSession;
        assertTrue(session.isActive());
        // what the session publishes (its controller needs the system's session service)
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
        assertEquals("Talk a", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(70000, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

        // a tap on the notification opens the player screen, which shows the playing item
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), opened.getComponent().getClassName());
        MediaActivity player = Robolectric.buildActivity(MediaActivity.class, opened).setup().get();
        assertEquals("Talk a", ReflectionHelpers.<TextView>getField(player, "titleView").getText().toString());
    }

    @Test
    public void endingPlaysTheNextItemThenClearsThePlaylist() {
        // Each item lasts 1 s, so idling 1 s ends "a" and the next Started belongs to "b".
        play(0, item("a", 1), item("b", 1));
        awaitState(PlaybackState.Started);
        idle(1);
        awaitState(PlaybackState.Started);
        assertEquals("b", playback().getCurrentItem().id);

        idle(1);
        // Once the last item ends, the playlist is emptied and the player is left Idle.
        TestSupport.await(() -> playback().getPlaylistSize() == 0);
        assertEquals(PlaybackState.Idle, playback().getPlayerState());
    }

    @Test
    public void aFasterItemEndsAndTheNextResumesAtItsSavedPosition() {
        // Starts on "b" (80 s), then moves to "a" (4 s); at speed 1.5, "a" ends after about 4 /
        // 1.5 ≈ 2.7 s of playback.
        play(1, item("a", 4), item("b", 80));
        awaitState(PlaybackState.Started);
        playback().setCurrentIndex(0);
        awaitState(PlaybackState.Started);
        playback().savePositionById("b", 28000);
        playback().setPlaybackSpeed(1.5f);
        // one task at a time: an end check that never ends the item would spin the looper
        for (int i = 0; i < 1000 && playback().getCurrentIndex() == 0; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // "b" follows "a" and must resume at its saved 28000 ms.
        assertEquals(1, playback().getCurrentIndex());
        awaitState(PlaybackState.Started);
        assertTrue(playback().getCurrentPosition() >= 28000);
    }

    @Test
    public void focusComingBackResumesOnlyPlaybackThatWasPlaying() {
        play(0, item("a", 70));
        awaitState(PlaybackState.Started);
        // The listener of the last audio focus request belongs to the player, so calling it acts
        // as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses the player, and the gain that follows restarts it because it was
        // playing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, playback().getPlayerState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitState(PlaybackState.Started);

        // After a user pause, the same loss and gain leave the player Paused, even after 1 s.
        MediaPlayback.pausePlayback();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(1);
        assertEquals(PlaybackState.Paused, playback().getPlayerState());
    }

    @Test
    public void pausingWhilePreparingStopsTheItemAndPlayPreparesItAgain() {
        play(0, item("a", 70));
        // A pause before preparing has finished leaves the item Stopped, not Paused.
        MediaPlayback.pausePlayback();
        awaitState(PlaybackState.Stopped);

        // From Stopped, togglePlayPause prepares the item again.
        playback().togglePlayPause();
        awaitState(PlaybackState.Prepared);
    }

    @Test
    public void repeatAndShuffleChooseTheNextItemAndAreKept() {
        play(2, item("a", 5), item("b", 5), item("c", 5), item("d", 5));
        awaitState(PlaybackState.Started);
        // The first cycle gives REPEAT_ALL, so playNext from the last index, 3, wraps to 0.
        playback().cycleRepeatMode();
        assertEquals(MediaPlayback.RepeatMode.REPEAT_ALL, playback().getRepeatMode());
        playback().setCurrentIndex(3);
        playback().playNext();
        assertEquals(0, playback().getCurrentIndex());
        // After the second cycle, playNext from index 0 stays on index 0.
        playback().cycleRepeatMode();
        playback().playNext();
        assertEquals(0, playback().getCurrentIndex());

        playback().setShuffle(true);
        // With shuffle on, hasPreviousItem is false at the start of the shuffled order.
        assertFalse(playback().hasPreviousItem());
        HashSet<Integer> visited = new HashSet<>(Arrays.asList(playback().getCurrentIndex()));
        // After a third cycle, the loop below ends only once hasNextItem turns false, and by then
        // all four indexes must have been visited.
        playback().cycleRepeatMode();
        while (playback().hasNextItem()) {
            playback().playNext();
            visited.add(playback().getCurrentIndex());
        }
        assertEquals(4, visited.size());

        // A fourth cycle returns to REPEAT_ALL; after tearDown clears the playlist, shuffle and
        // repeat are still set.
        playback().cycleRepeatMode();
        tearDown();
        assertTrue(playback().isShuffleEnabled());
        assertEquals(MediaPlayback.RepeatMode.REPEAT_ALL, playback().getRepeatMode());
    }

    @Test
    public void aMissingFileIsRetriedThreeTimesThenLeftInError() {
        // The server does not serve "gone.wav".
        play(0, item("gone", "gone.wav"));
        TestSupport.await(() -> playback().hasTooManyErrors());
        assertEquals(PlaybackState.Error, playback().getPlayerState());
        // Four requests: the first attempt and three retries.
        assertEquals(4, server.requestsTo("/files/audio/gone.wav").size());
        // After the last retry fails, the default error title is shown as a toast.
        assertEquals(app.getString(R.string.error_default_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplayedItemResumesWhereItWasLeftUnlessNearItsEnd() {
        play(0, item("a", 70), item("b", 70));
        awaitState(PlaybackState.Started);
        // Five seconds into "a" it pauses; switching to "b" and back must resume "a" at 4000 ms or
        // later.
        idle(5);
        MediaPlayback.pausePlayback();
        playback().autoStart = true;
        playback().setCurrentIndex(1);
        awaitState(PlaybackState.Started);
        playback().setCurrentIndex(0);
        awaitState(PlaybackState.Started);
        assertTrue(playback().getCurrentPosition() >= 4000);

        // A saved position of 68000 ms out of 70000 is near the end, so "b" starts again from
        // under 1000 ms.
        playback().savePositionById("b", 68000);
        playback().setCurrentIndex(1);
        awaitState(PlaybackState.Started);
        assertTrue(playback().getCurrentPosition() < 1000);
    }

    private static String item(String id, int seconds) {
        // For example, item("a", 70) points at "a-70s.wav".
        return item(id, id + "-" + seconds + "s.wav");
    }

    private static String item(String id, String file) {
        return "{\"id\":\"" + id + "\",\"title\":\"Talk " + id + "\",\"media\":{\"items\":[{\"url\":\""
                + "http://localhost:8765/files/audio/" + file + "\",\"format\":\"WAV\"}]}}";
    }

    private void play(int index, String... items) {
        List<PlaylistItem> playlist = PlaylistUtil.playlistFromJson("[" + String.join(",", items) + "]");
        // Set before the playlist, so the item starts playing once prepared instead of stopping at
        // Prepared.
        playback().autoStart = true;
        playback().setPlaylistAndIndex(playlist, index, false);
    }

    private void awaitState(PlaybackState state) {
        TestSupport.await(() -> playback().getPlayerState() == state);
    }

    private static void idle(int seconds) {
        // idleFor advances the looper's clock and runs the tasks that fall due, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static MediaPlayback playback() {
        return MediaPlayback.getInstance();
    }

    /**
     * Only state changes are recorded; the other callbacks are ignored.
     */
    private class StateLog implements MediaPlayback.Listener {
        public void onPlayerStateChanged(PlaybackState state) {
            states.add(state);
        }

        public void onBufferedChanged(int percent) {}

        public void onLocalAudioItemDeleted(PlaylistItem item, MediaPlayback player) {}

        public void onPositionChanged(PlaylistItem item, int position, int duration) {}

        public void onScan(MediaPlayback player) {}

        public void onSeekComplete(MediaPlayback player) {}
    }
}
