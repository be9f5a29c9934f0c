/*
 * Keeps media playback running as a foreground service whose notification is rebuilt from the
 * MediaPlayback singleton (current item, album art, session token) every time it is posted.
 * onStartCommand may first toggle playback, then always re-enters the foreground through
 * setNotificationVisible(true). updatePlayPauseButton stores the icon and re-posts the
 * notification. That stored icon also decides whether the action reads pause or play. The
 * notificationVisible flag makes refreshNotification a no-op once the notification has been hidden
 * through setNotificationVisible(false) or release.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

/**
 * Keeps playback alive in the foreground with a notification (title, play/pause; a tap opens the
 * player screen) and serves the media browser; MediaPlayback binds to it (no action) for the
 * LocalBinder.
 */
public class MediaPlaybackService extends MediaBrowserServiceBase {
  /**
   * The action carried by the notification's play/pause PendingIntent back into onStartCommand.
   */
  static final String ACTION_TOGGLE = "com.lanmetra.thechurchapp.media.TOGGLE";
  private static final String CHANNEL_ID = "media_playback";
  private static final int NOTIFICATION_ID = 8;
  private final IBinder binder = new LocalBinder();
  /**
   * Written only by setNotificationVisible, so an icon change after the notification is hidden
   * does not post it again.
   */
  private boolean notificationVisible;
  /**
   * Doubles as the play state: buildNotification reads the pause icon as "playing", so the label
   * follows whatever updatePlayPauseButton last stored.
   */
  private int playPauseIcon = MediaPlayback.pauseNotificationIconId;

  public class LocalBinder extends Binder {
    public MediaPlaybackService getService() {
      return MediaPlaybackService.this;
    }
  }

  @Override
  protected IBinder createSessionBinder() {
    return binder;
  }

  /** Started in the foreground by MediaPlayback, or by the notification's play/pause button. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A start without this action, such as the one from MediaPlayback, only shows the
    // notification.
    if (intent != null && ACTION_TOGGLE.equals(intent.getAction())) {
      MediaPlayback.getInstance().togglePlayPause();
    }
    // Every start command re-posts the notification through startForeground, including the toggle
    // from the notification's own button.
    setNotificationVisible(true);
    // START_NOT_STICKY: the system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }

  public void setNotificationVisible(boolean visible) {
    notificationVisible = visible;
    if (visible) {
      startForeground(NOTIFICATION_ID, buildNotification());
    } else {
      // Passing true also removes the notification, not just the foreground status.
      stopForeground(true);
    }
  }

  public void refreshNotification() {
    if (notificationVisible) {
      getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
    }
  }

  public void updatePlayPauseButton(int drawableId) {
    playPauseIcon = drawableId;
    refreshNotification();
  }

  public void release() {
    setNotificationVisible(false);
  }

  private Notification buildNotification() {
    // The channel is created on every build, so it exists before the first notify; creating an
    // existing channel again leaves its settings as they are.
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        CHANNEL_ID, getString(R.string.media_notification_channel), NotificationManager.IMPORTANCE_LOW));
    MediaPlayback playback = MediaPlayback.getInstance();
    PlaylistItem item = playback.getCurrentItem();
    // Example: after updatePlayPauseButton(pauseNotificationIconId) this is true and the action is
    // labelled with media_pause.
    boolean playing = playPauseIcon == MediaPlayback.pauseNotificationIconId;
    PendingIntent toggle = PendingIntent.getService(this, 0,
        new Intent(this, MediaPlaybackService.class).setAction(ACTION_TOGGLE), PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(playPauseIcon)
        .setContentTitle(item != null ? item.title : null)
        .setContentText(item != null ? item.getSubtitle() : null)
        .setLargeIcon(playback.albumArt)
        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MediaActivity.class), PendingIntent.FLAG_IMMUTABLE))
        .addAction(playPauseIcon, getString(playing ? R.string.media_pause : R.string.media_play), toggle)
        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(playback.getSessionToken())
            .setShowActionsInCompactView(0))
        .build();
  }
}
