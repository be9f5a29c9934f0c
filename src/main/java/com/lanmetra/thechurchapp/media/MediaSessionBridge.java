/*
 * Connects a MediaSessionCompat to a player in both directions. The constructor installs a session
 * callback that forwards play, pause, seek and custom actions to the current player through the
 * ControlDispatcher; each request is dropped while no player is set. As the player's event
 * listener, the bridge re-pushes metadata and playback state on timeline, state and position
 * events. updateState rebuilds the whole PlaybackStateCompat every time from the player's state,
 * every provider's custom action, and the status given to updateStatus. setPlayer moves the
 * listener from the old player to the new one, so only one player feeds the session.
 */
package com.lanmetra.thechurchapp.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

/**
 * Connects a media session to a player: the session's transport requests go to the control
 * dispatcher, the player's state, the provider's metadata and the custom actions go to the session.
 */
public class MediaSessionBridge implements Player.EventListener {
  public interface CustomActionProvider {
    void onCustomAction(Player player, ControlDispatcher dispatcher, String action, Bundle extras);

    PlaybackStateCompat.CustomAction getCustomAction(Player player);
  }

  public interface MediaMetadataProvider {
    MediaMetadataCompat getMetadata(Player player);
  }

  public final MediaSessionCompat mediaSession;
  private Player player;
  private MediaMetadataProvider metadataProvider;
  private ControlDispatcher dispatcher = new DefaultControlDispatcher();
  /**
   * Empty by default, so the provider loops in onCustomAction and updateState run before any
   * providers are set.
   */
  private CustomActionProvider[] customActionProviders = {};
  private String statusCaption;
  private int statusHandle;

  public MediaSessionBridge(MediaSessionCompat mediaSession) {
    this.mediaSession = mediaSession;
    mediaSession.setCallback(new MediaSessionCompat.Callback() {
      @Override
      public void onPlay() {
        if (player != null) dispatcher.dispatchSetPlayWhenReady(player, true);
      }

      @Override
      public void onPause() {
        if (player != null) dispatcher.dispatchSetPlayWhenReady(player, false);
      }

      @Override
      public void onSeekTo(long position) {
        // Window index 0, so a session seek always moves within the first window of the timeline.
        if (player != null) dispatcher.dispatchSeekTo(player, 0, position);
      }

      @Override
      public void onCustomAction(String action, Bundle extras) {
        for (CustomActionProvider provider : customActionProviders) {
          // The match asks each provider for its current CustomAction at request time; every
          // provider whose action string matches gets the call.
          if (player != null && provider.getCustomAction(player).getAction().equals(action)) {
            provider.onCustomAction(player, dispatcher, action, extras);
          }
        }
      }
    });
  }

  public void setMetadataProvider(MediaMetadataProvider provider) {
    metadataProvider = provider;
    // Pushes metadata at once, so the session does not keep the previous provider's item.
    invalidateMetadata();
  }

  public void setControlDispatcher(ControlDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  public void setCustomActionProviders(CustomActionProvider... providers) {
    customActionProviders = providers;
    // Rebuilds the state so the session lists the new providers' custom actions straight away.
    updateState();
  }

  public void setPlayer(Player newPlayer) {
    // Detaches from the old player first, so its events stop reaching this bridge.
    if (player != null) player.removeListener(this);
    player = newPlayer;
    if (player != null) player.addListener(this);
    invalidateMetadata();
    updateState();
  }

  public void invalidateMetadata() {
    MediaMetadataCompat metadata =
        player != null && metadataProvider != null ? metadataProvider.getMetadata(player) : null;
    // An empty metadata object clears the session's previous item when there is no player, no
    // provider or no metadata.
    mediaSession.setMetadata(metadata != null ? metadata : new MediaMetadataCompat.Builder().build());
  }

  /** A status from the browser service: shown as the session's error message (null caption clears it). */
  public void updateStatus(String caption, int handle) {
    statusCaption = caption;
    statusHandle = handle;
    updateState();
  }

  private void updateState() {
    int state = PlaybackStateCompat.STATE_NONE;
    if (player != null) {
      // These are ExoPlayer's Player states (2 buffering, 3 ready, 4 ended); idle and any other
      // value keep STATE_NONE.
      switch (player.getPlaybackState()) {
        case 2:
          state = PlaybackStateCompat.STATE_BUFFERING;
          break;
        case 3:
          // Ready splits on isPlaying; for example, ready with playWhenReady false reports
          // STATE_PAUSED.
          state = player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
          break;
        case 4:
          state = PlaybackStateCompat.STATE_STOPPED;
          break;
        default:
          break;
      }
    }
    // The advertised actions are the same in every state, even STATE_NONE.
    PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO)
        .setState(state, player != null ? player.getCurrentPosition() : 0, 1f);
    for (CustomActionProvider provider : customActionProviders) {
      // Custom actions are listed only while a player is set, because each provider builds its
      // action from the player.
      if (player != null) builder.addCustomAction(provider.getCustomAction(player));
    }
    // The handle becomes the error code next to the caption; it is set only while a caption is
    // present.
    if (statusCaption != null) builder.setErrorMessage(statusHandle, statusCaption);
    mediaSession.setPlaybackState(builder.build());
  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    // A timeline change can change the current item, so only metadata is refreshed here.
    invalidateMetadata();
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    invalidateMetadata();
    // A state change can also reveal a new item, so metadata is refreshed as well as the state.
    updateState();
  }

  @Override
  public void onPositionDiscontinuity(int reason) {
    // Seeks and item transitions move the position without a state change, so the state is
    // republished with the new position.
    updateState();
  }
}
