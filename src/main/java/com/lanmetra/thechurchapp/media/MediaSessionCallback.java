/*
 * Forwards a media browser client's transport requests (play, pause, stop, seek, skip) to the
 * MediaPlayback singleton. The weakly held service is used only by onStop, which hides the
 * notification when the referent is still alive and is a MediaPlaybackService.
 */
package com.lanmetra.thechurchapp.media;

import android.support.v4.media.session.MediaSessionCompat;

import java.lang.ref.WeakReference;

/** The browser service's session callback: transport requests from a media browser client go to MediaPlayback. */
public class MediaSessionCallback extends MediaSessionCompat.Callback {
  private final WeakReference<?> service;

  public MediaSessionCallback(WeakReference<?> service) {
    this.service = service;
  }

  @Override
  public void onPlay() {
    MediaPlayback.getInstance().startOrResume();
  }

  @Override
  public void onPause() {
    MediaPlayback.pausePlayback();
  }

  @Override
  public void onStop() {
    MediaPlayback.getInstance().stopPlayer();
    // get() returns null once the service has been collected; instanceof is then false and only
    // the player stops.
    if (service.get() instanceof MediaPlaybackService) {
      ((MediaPlaybackService) service.get()).setNotificationVisible(false);
    }
  }

  @Override
  public void onSeekTo(long position) {
    // The long position is narrowed to int, as seekTo takes it.
    MediaPlayback.getInstance().seekTo((int) position);
  }

  @Override
  public void onSkipToNext() {
    MediaPlayback.getInstance().playNext();
  }

  @Override
  public void onSkipToPrevious() {
    MediaPlayback.getInstance().playPrevious();
  }
}
