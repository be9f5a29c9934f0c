/*
 * Turns media-button broadcasts from headsets and the lock screen into MediaPlayback calls.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/** Media buttons (headset, lock screen) for the player. */
public class MediaIntentReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    // Only key-down events of ACTION_MEDIA_BUTTON are handled, so each press acts once even though
    // a key-up arrives too.
    if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null
        || event.getAction() != KeyEvent.ACTION_DOWN) {
      return;
    }
    MediaPlayback playback = MediaPlayback.getInstance();
    switch (event.getKeyCode()) {
      // The single headset button acts as play/pause.
      case KeyEvent.KEYCODE_HEADSETHOOK:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        playback.togglePlayPause();
        break;
      case KeyEvent.KEYCODE_MEDIA_PLAY:
        playback.startOrResume();
        break;
      case KeyEvent.KEYCODE_MEDIA_PAUSE:
        // Unlike the other keys, pause goes through the static pausePlayback.
        MediaPlayback.pausePlayback();
        break;
      case KeyEvent.KEYCODE_MEDIA_STOP:
        playback.stopPlayer();
        break;
      case KeyEvent.KEYCODE_MEDIA_NEXT:
        playback.playNext();
        break;
      case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        playback.playPrevious();
        break;
      // Any other key is ignored.
      default:
        break;
    }
  }
}
