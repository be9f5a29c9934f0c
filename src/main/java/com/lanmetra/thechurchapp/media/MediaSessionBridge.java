package com.lanmetra.thechurchapp.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import a6.q_2;
import a6.t0_2;

/**
 * Connects a media session to a player: the session's transport requests go to the control
 * dispatcher, the player's state, the provider's metadata and the custom actions go to the session.
 */
public class MediaSessionBridge implements t0_2.a_2 {
  public interface CustomActionProvider {
    void onCustomAction(t0_2 player, q_2 dispatcher, String action, Bundle extras);

    PlaybackStateCompat.CustomAction getCustomAction(t0_2 player);
  }

  public interface MediaMetadataProvider {
    MediaMetadataCompat getMetadata(t0_2 player);
  }

  public final MediaSessionCompat mediaSession;
  private t0_2 player;
  private MediaMetadataProvider metadataProvider;
  private q_2 dispatcher = new a6.r_2();
  private CustomActionProvider[] customActionProviders = {};
  private String statusCaption;
  private int statusHandle;

  public MediaSessionBridge(MediaSessionCompat mediaSession) {
    this.mediaSession = mediaSession;
    mediaSession.setCallback(new MediaSessionCompat.Callback() {
      @Override
      public void onPlay() {
        if (player != null) dispatcher.c(player, true);
      }

      @Override
      public void onPause() {
        if (player != null) dispatcher.c(player, false);
      }

      @Override
      public void onSeekTo(long position) {
        if (player != null) dispatcher.k(player, 0, position);
      }

      @Override
      public void onCustomAction(String action, Bundle extras) {
        for (CustomActionProvider provider : customActionProviders) {
          if (player != null && provider.getCustomAction(player).getAction().equals(action)) {
            provider.onCustomAction(player, dispatcher, action, extras);
          }
        }
      }
    });
  }

  public void setMetadataProvider(MediaMetadataProvider provider) {
    metadataProvider = provider;
    invalidateMetadata();
  }

  public void setControlDispatcher(q_2 dispatcher) {
    this.dispatcher = dispatcher;
  }

  public void setCustomActionProviders(CustomActionProvider... providers) {
    customActionProviders = providers;
    updateState();
  }

  public void setPlayer(t0_2 newPlayer) {
    if (player != null) player.k(this);
    player = newPlayer;
    if (player != null) player.p(this);
    invalidateMetadata();
    updateState();
  }

  public void invalidateMetadata() {
    MediaMetadataCompat metadata =
        player != null && metadataProvider != null ? metadataProvider.getMetadata(player) : null;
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
      switch (player.getPlaybackState()) {
        case 2:
          state = PlaybackStateCompat.STATE_BUFFERING;
          break;
        case 3:
          state = player.r() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
          break;
        case 4:
          state = PlaybackStateCompat.STATE_STOPPED;
          break;
        default:
          break;
      }
    }
    PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO)
        .setState(state, player != null ? player.getCurrentPosition() : 0, 1f);
    for (CustomActionProvider provider : customActionProviders) {
      if (player != null) builder.addCustomAction(provider.getCustomAction(player));
    }
    if (statusCaption != null) builder.setErrorMessage(statusHandle, statusCaption);
    mediaSession.setPlaybackState(builder.build());
  }

  @Override
  public void S(a6.H0_2 timeline, Object manifest, int reason) {
    invalidateMetadata();
  }

  @Override
  public void L(boolean playWhenReady, int playbackState) {
    invalidateMetadata();
    updateState();
  }

  @Override
  public void A(int reason) {
    updateState();
  }
}
