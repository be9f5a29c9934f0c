/*
 * Wraps one ExoPlayer instance, or a Google Cast session when one is active, to play a playlist of
 * items, and keeps its own PlaybackState separate from the player's. Selecting an item
 * (setPlaylistAndIndex, playNext, setCurrentIndex) leads to updateStateDetails and
 * prepareCurrentItem, which resolve the URL, build a MediaSource and prepare the player. ExoPlayer
 * and Cast callbacks then drive onPrepared, startPlayer and onPlaybackCompleted. While playing, a
 * one-second ticker pushes position to listeners, saves state to SharedPreferences and records
 * play tracking. Every notified state change reaches registered listeners, data binding and the
 * React bridge, and getInstance must run first because it builds and initializes the player.
 */
package com.lanmetra.thechurchapp.media;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.CaptioningManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cast.CastCallback;
import cast.CastManager;
import cast.CastPlaybackDelegate;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.api.PreferenceDelegate;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.CommonTypeAdapters;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.util.AppInitializer;
import com.lanmetra.util.AppKeyUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AudioFocusHelper;
import com.lanmetra.util.BitmapUtil;
import com.lanmetra.util.ConnectivityInfo;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.SessionUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;
import com.lanmetra.widgets.topBar.TopBarUpdater;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.lanmetra.thechurchapp.R;

/**
 * This class is used to encapsulate the media player that is used throughout the app.  This MediaPlayback class will
 * be a singleton.
 */
public class MediaPlayback extends BaseObservable
    implements AudioFocusHelper.StateListener, AudioFocusHelper.VolumeListener, Player.EventListener, CastPlaybackDelegate {
  /**
   * The lazily created singleton. releaseIfUnused sets it back to null, so the static helpers
   * check it before use and the next getInstance builds a fresh player.
   */
  private static MediaPlayback instance;
  /**
   * True while a Cast session is active. Most methods send commands to CastManager instead of
   * exoPlayer when it is set. It is refreshed by initPlayer, refreshCast and onCastSessionChanged.
   */
  private boolean castActive = false;
  /**
   * Created and registered with CastManager at most once by refreshCast, and removed by
   * releaseCastPlayer.
   */
  private CastCallback castCallback = null;
  private boolean pipActive = false;

  /**
   * Constructor
   */
  private MediaPlayback() {
    // Configure audio focus handling
    audioFocusHelper = new AudioFocusHelper();
    // Focus changes arrive in onFocusStateRequested and volume changes arrive in onVolumeChanged
    // on this instance.
    audioFocusHelper.setStateListener(this);
    audioFocusHelper.setVolumeListener(this);

    // Keyed by listener class name plus hash code. initPlayer later merges the static
    // persistentListeners into it.
    listeners = new HashMap<>();

    // Built once and reused. Each run reposts itself one second later for as long as playback is
    // running.
    progressTicker = createProgressTicker();

    // Used to register and unregister media button handling in updateRemoteControlClient.
    mediaButtonReceiver =
        new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
  }

  /**
   * Loads the current item into the player. It resets silently, restores tracking data, position
   * and duration from the item's saved state, and resolves the URL. Then it either hands off to
   * Cast or builds a MediaSource and prepares exoPlayer. The rest only runs when the state is Idle
   * or Stopped after the reset.
   */
  private void prepareCurrentItem() {
    // Passing false means listeners never see an Idle step between the old item and Preparing.
    resetPlayback(false);

    PlaylistItem currentItem = getCurrentItem();

    if (currentItem != null) {
      // A missing URL sets Error. Error is not Idle or Stopped, so the block below is skipped and
      // nothing is prepared.
      if (getCurrentItem().getActiveMediaItemUrlString() == null) {
        setPlayerState(PlaybackState.Error);
        updatePlaybackFlags();
      }
      // Ensure that we're starting with a fresh media player in a new state
      if (playerState == PlaybackState.Idle ||
          playerState == PlaybackState.Stopped) {
        PlaylistItem savedItem = currentItem.getSavedState();
        if (savedItem != null) {
          currentItem.playTrackingData = savedItem.playTrackingData;
          currentItem.lastPlayedPosition = savedItem.lastPlayedPosition;
          if (currentItem.getActiveMediaItem() != null && savedItem.getActiveMediaItem() != null) {
            currentItem.getActiveMediaItem().duration = savedItem.getActiveMediaItem().duration;
          }

          // Discards a restore point that would be useless. For example, with an unknown duration
          // of 0, or a saved position near the end, playback starts from 0 rather than at the
          // finish.
          if (currentItem.getDurationMsec() == 0 || currentItem.isNearEnd()) {
            currentItem.lastPlayedPosition = 0;
          }
        }

        // savedPosition carries the restore point to the seek below, to handleSeekComplete and, if
        // still unconsumed, to startPlayback.
        savedPosition = currentItem.lastPlayedPosition;

        // Reset the buffering flag
        buffering = false;

        // With 0 here, the first ticker pass already exceeds lastTrackingTime plus five minutes,
        // so tracking is recorded right away.
        lastTrackingTime = 0;

        videoMode = false;

        // syncSelectedIndex uses this identifier to find the item again after the playlist is
        // reordered.
        currentIdentifier = getCurrentItem().getIdentifier();

        // Update state
        setPlayerState(PlaybackState.Preparing);
        // Preparing counts as busy in isBusy, so updateUiState can switch the video view on at
        // this point.
        updateUiState();

        // Must run before buildMediaSource, which parses currentUrl.
        resolveSourceUrl();

        // Start the cast and dispatch progress events until completed
        if (castActive) {
          // startPlayer accepts Preparing only while castActive. It goes to startCast, which loads
          // the item on the receiver, and the local player is never prepared.
          startPlayer();
          return;
        }

        MediaSet.MediaItem activeMediaItem = currentItem.getActiveMediaItem();
        double duration = activeMediaItem != null ? activeMediaItem.duration : 0;

        if (currentItem.playTrackingData != null) {
          // Duration is in seconds. Tracking is dropped if it floors to 0 or less (for example 0.5
          // s becomes 0) or exceeds the int range.
          if (Math.floor(duration) <= 0 || duration > Integer.MAX_VALUE) {
            currentItem.playTrackingData = null;
          }
        }

        // Reads the stored speed, defaulting to 1. setPlaybackSpeed only applies it when it
        // differs from the current field.
        restorePlaybackSpeed();

        // Captured before preparing, because the flag decides whether prepare may reset the
        // position.
        boolean wasSeeked = savedPosition > 0;

        // The seek is issued while the state is Preparing, so seekTo records Preparing as
        // previousState and handleSeekComplete later treats it as a saved-position restore.
        if (savedPosition > 0) {
          // The Preparing state is in seekTo's allowed list, so this call stores previousState and
          // switches to Seeking before the source is even prepared.
          seekTo(savedPosition);
        }

        MediaSource mediaSource = buildMediaSource();

        // ExoPlayer's prepare(source, resetPosition, resetState). resetPosition is false when a
        // seek was issued, so the pending seek target survives the prepare.
        exoPlayer.prepare(mediaSource, !wasSeeked, true);

        // set the session active, otherwise when the player is
        // out of control the song won't auto resume
        if (mediaSessionWrapper != null && mediaSessionWrapper.mediaSession != null) {
          mediaSessionWrapper.mediaSession.setActive(true);
        }
      }
    }
  }

  /**
   * Helper to initialize the progress ticker
   */
  private Runnable createProgressTicker() {
    WeakReference<MediaPlayback> playbackRef =
        new WeakReference<>(this);
    return new Runnable() {
      @Override
      public void run() {
        // Once the instance has been released, the reference may be cleared and the loop ends
        // without rescheduling.
        MediaPlayback playback = playbackRef.get();

        // Execute only if the player is not paused
        if (playback != null && MediaPlayback.this.isPlaying()) {
          PlaylistItem currentItem = playback.getCurrentItem();
          if (currentItem != null) {
            startProgressTracking();
            // The duration is refreshed first so that setPlaylistItemDuration reports the current
            // value.
            updateDurationState();

            // Dispatch notification so that listeners can respond
            setPlaylistItemDuration(currentItem);
            // Live streams are forced to normal speed. setPlaybackSpeed also persists the change,
            // so the stored speed becomes 1.0.
            if (playback.getPlaybackSpeed() != 1.0f && playback.isLiveBroadcast()) {
              playback.setPlaybackSpeed(1.0f);
            }

            // Update the amount buffered, if applicable
            if (playback.exoPlayer.getBufferedPercentage() != playback.bufferedPercent) {
              playback.setBufferedPercent(playback.exoPlayer.getBufferedPercentage());
            }

            // Save state only if not already in the process of doing so and over 10 seconds have
            // passed
            if (!playback.savingState &&
                System.currentTimeMillis() > playback.lastSaveTime + (10 * 1000)) {
              Log.d("MediaPlayback", "Saving media playback state at position: " + currentItem.lastPlayedPosition);
              playback.saveState();
            }

            // Track playback only if playing locally and over 5 minutes have passed
            if (!playback.castActive &&
                System.currentTimeMillis() > playback.lastTrackingTime + (60 * 1000 * 5)) {
              playback.recordPlayTracking(currentItem);
            }
          }
          // Schedule the next tick
          playback.handler.postDelayed(this, 1000);
        }
      }
    };
  }

  /**
   * Helper to play position/duration back into the local audio player UI
   */
  private void resumeFromCast() {
    setPlayerState(CastManager.isRemotePlaying() ?
        PlaybackState.Started :
        PlaybackState.Paused);
    updateDurationState();
    setPlaylistItemDuration(getInstance().getCurrentItem());
    progressTicker.run();
  }

  /**
   * Finds the item whose identifier matches currentIdentifier and makes it current again after the
   * playlist has changed. If none matches, the index is left unchanged. reshuffleIfNeeded then
   * moves the found index to the front of the shuffle order.
   */
  public static void syncSelectedIndex() {
    MediaPlayback playback =
        MediaPlayback.instance;
    if (playback == null || playback.playlist == null) return;
    int newIndex = -1;
    for (int i = 0; i < playback.playlist.size(); i++) {
      if (AppKeyUtil.areEqual(((PlaylistItem) playback.playlist.get(i)).getIdentifier(), playback.currentIdentifier)) {
        newIndex = i;
        break;
      }
    }
    if (newIndex != -1) {
      playback.currentIndex = newIndex;
      playback.reshuffleIfNeeded();
    }
  }

  /**
   * Removes the instance to prevent unnecessary memory usage if the app is closing
   */
  public static void releaseIfUnused() {
    if (MediaPlayback.instance != null) {
      if (!getInstance().isActiveState() &&
          !getInstance().audioFocusHelper.pendingResume &&
          !getInstance().audioFocusHelper.ducking) {

        MediaPlayback.instance.saveState();

        // Removed before the instance is cleared, so CastManager does not keep calling into a dead
        // instance.
        releaseCastPlayer();

        // Release service
        MediaPlayback.instance.releaseService();

        Log.d("MediaPlayback", "Releasing Audio Player as the app is closing and it's not in use");
        Log.d("MediaPlayback", "mediaPlayer.release");

        // Stop the player (and release the MediaPlayer object)
        MediaPlayback.instance.stopPlayer();

        // The listener is detached before release so no further player callbacks reach this
        // object.
        MediaPlayback.instance
            .exoPlayer.removeListener(
            MediaPlayback.instance);
        MediaPlayback.instance
            .exoPlayer.release();

        MediaSessionBridge wrapper = MediaPlayback.instance.mediaSessionWrapper;
        if (wrapper != null) {
          wrapper.setPlayer(null);
        }

        // Ensure all references are freed
        MediaPlayback.instance.mediaSessionWrapper = null;

        MediaPlayback.instance.playerState = PlaybackState.End;
        MediaPlayback.instance.listeners = null;
        MediaPlayback.instance.dataSourceFactory = null;
        MediaPlayback.instance.albumArt = null;
        // setPlaylist(null) sets currentIndex to -1, and the next line overwrites it with 0.
        MediaPlayback.instance.setPlaylist(null);
        MediaPlayback.instance.currentIndex = 0;
        MediaPlayback.instance.remoteControlClient = null;

        // Cleared last, because every line above reaches the old instance through this field.
        MediaPlayback.instance = null;
      } else if (getInstance().isActiveState()) {
        // If the player is still in use, do not release it but do save its state so that it's
        // accessible when the app is opened.
        MediaPlayback.instance.saveState();
      }
    }
  }

  /**
   * Safe to call before initialization, because it first checks that the instance and callback
   * exist.
   */
  public static void releaseCastPlayer() {
    if (MediaPlayback.instance != null &&
        getInstance().castCallback != null) {
      CastManager.removeCallback(
          getInstance().castCallback);
      getInstance().castCallback = null;
    }
  }

  /**
   * Removes the listener from both the current instance and the persistent map, so it is not
   * restored on the next initialization. The key is built the same way as in registerListener.
   */
  public static void removeListener(MediaPlayback.Listener listener) {
    if (listener == null) return;

    // For example, the listener class name followed by its hash code as text. Two listeners of the
    // same class with equal hash codes share one key.
    String listenerKey = listener.getClass().toString() + Integer.toString(listener.hashCode());

    if (MediaPlayback.instance != null &&
        getInstance().listeners.containsKey(listenerKey)) {
      getInstance().listeners.remove(listenerKey);
    }

    if (persistentListeners.containsKey(listenerKey)) {
      persistentListeners.remove(listenerKey);
    }
  }

  /**
   * Helper to reset the media player (after the media has been played to completion or when the player has been initialized and no media is ready for playback)
   *
   * @param notifyListeners indicates whether the switch to the idle state is dispatched to listeners
   */
  private void resetPlayback(boolean notifyListeners) {
    // Reset the amount buffered
    bufferedPercent = 0;
    // Zero ends any scan in progress, because hasScanStarted tests for a non-zero start time.
    scanStartTime = 0;

    hideNotification();

    // A Seeking state is first mapped to Prepared so that the list below accepts it.
    if (playerState == PlaybackState.Seeking) {
      playerState = PlaybackState.Prepared;
    }

    // Ensure that resetting is allowed
    if (playerState == PlaybackState.Idle ||
        playerState == PlaybackState.Prepared ||
        playerState == PlaybackState.Preparing ||
        playerState == PlaybackState.Started ||
        playerState == PlaybackState.Paused ||
        playerState == PlaybackState.Stopped ||
        playerState == PlaybackState.PlaybackCompleted ||
        playerState == PlaybackState.Error) {

      // Reset to an idle state
      if (!castActive) {
        exoPlayer.stop();
        exoPlayer.setPlayWhenReady(false);

        if (mediaSessionWrapper != null && mediaSessionWrapper.mediaSession != null) {
          mediaSessionWrapper.mediaSession.setActive(false);
        }
      }

      // With notifyListeners false the state changes silently, so listeners see Preparing next without an
      // Idle step.
      if (notifyListeners) {
        setPlayerState(PlaybackState.Idle);
      } else {
        // Update without notifying listeners
        playerState = PlaybackState.Idle;
      }

      // Dispatch notification to have the various flags updated
      updatePlaybackFlags();
    }
  }

  /**
   * Does nothing until the service connection has delivered mediaService.
   */
  public void hideNotification() {
    if (mediaService != null) {
      mediaService.setNotificationVisible(false);
    }
  }

  /**
   * Set in onServiceConnected and cleared by onServiceDisconnected and releaseService.
   */
  private boolean serviceBound;

  public static boolean isInitialized() {
    return instance != null;
  }

  /**
   * Starts the TrackMediaProgress service with a snapshot of the React state map. Only string,
   * boolean and number entries are copied, and numbers are read with getInt. Any other type is
   * skipped.
   */
  private void startProgressTracking() {
    Context context = TheChurchApp.getAppContext();
    Intent serviceIntent = new Intent(context, TrackMediaProgress.class);
    Bundle configBundle = new Bundle();

    // Pass the current playback state along to the headless task
    ReadableMap map = MediaStateMapper.INSTANCE.createStateMap();
    ReadableMapKeySetIterator iterator = map.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType readableType = map.getType(key);
      if (readableType.equals(ReadableType.String)) {
        configBundle.putString(key, map.getString(key));
      } else if (readableType.equals(ReadableType.Boolean)) {
        configBundle.putBoolean(key, map.getBoolean(key));
      } else if (readableType.equals(ReadableType.Number)) {
        configBundle.putInt(key, map.getInt(key));
      }
    }

    // The service uses this key to know which headless task to run.
    configBundle.putString("headlessTask", "TrackMediaProgress");
    serviceIntent.putExtras(configBundle);
    // A failure to start the service, for example when started from the background, is only
    // logged.
    try {
      context.startService(serviceIntent);
    } catch (Exception e) {
      Log.d("Unable to start TrackMediaProgress", e.getMessage());
    }
  }

  private RemoteControlClient remoteControlClient;

  /**
   * Chooses video media over audio. It is persisted by saveState, decides in resolveSourceUrl and
   * buildMediaSource whether downloaded audio is used, and is flipped by toggleAudioVideo and
   * updateStateDetails.
   */
  public boolean videoRequested = false;
  /**
   * When true, onPrepared starts playback right away. It is set by startPlayer and
   * onPlaybackCompleted, and cleared by pausing.
   */
  public boolean autoStart = false;

  /**
   * Helper to save playback prefs
   */
  private void savePlaybackPrefs() {
    SharedPreferences.Editor editor =
        TheChurchApp.getPreferences().edit();
    editor.putString("AudioPlayerPrefRepeat", repeatMode.toString());
    editor.putBoolean("AudioPlayerPrefShuffle", shuffleEnabled);
    editor.commit();
  }

  /**
   * Stored under a key shared by all items, so restorePlaybackSpeed applies one speed to every
   * item.
   */
  private void savePlaybackSpeed() {
    SharedPreferences.Editor editor =
        TheChurchApp.getPreferences().edit();
    editor.putFloat("media_playback_speed", playbackSpeed);
    editor.commit();
  }

  /**
   * Runs once, from getInstance, right after the constructor. It configures the text language,
   * builds the player and the media session bridge, and sets up the HTTP data source. It then
   * syncs the Cast state, binds the service, restores persistent listeners and loads the repeat
   * and shuffle prefs.
   */
  private void initPlayer() {
    AdaptiveTrackSelection.Factory trackSelectionFactory =
        new AdaptiveTrackSelection.Factory();
    DefaultTrackSelector trackSelector =
        new DefaultTrackSelector(TheChurchApp.getAppContext(), trackSelectionFactory);

    String defaultLocale = null;

    if (Locale.getDefault() != null) {
      defaultLocale = Locale.getDefault().getLanguage();
    }

    CaptioningManager captioningManager =
        (CaptioningManager) TheChurchApp
            .getAppContext()
            .getSystemService(Context.CAPTIONING_SERVICE);

    // The captioning locale set by the user takes precedence over the device's default locale.
    if (captioningManager != null && captioningManager.getLocale() != null)
      defaultLocale = captioningManager.getLocale().getLanguage();

    // Only set the preferred language if known
    if (defaultLocale != null) {
      // Only the preferred text language is changed, and the rest of the track selector's defaults
      // are kept.
      trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(defaultLocale).build());
    }

    exoPlayer =
        new SimpleExoPlayer.Builder(TheChurchApp.getAppContext())
            .setTrackSelector(trackSelector)
            .build();

    exoPlayer.addListener(this);

    MediaSession mediaSession =
        new MediaSession(TheChurchApp.getAppContext(), "media_player");

    MediaSessionCompat mediaSessionCompat =
        MediaSessionCompat.fromMediaSession(TheChurchApp.getAppContext(), mediaSession);

    // The bridge gets its metadata, play/pause and seek handling, and the two 15-second actions
    // from the nested classes below.
    mediaSessionWrapper = new MediaSessionBridge(mediaSessionCompat);
    mediaSessionWrapper.setMetadataProvider(new MetadataProvider());
    mediaSessionWrapper.setControlDispatcher(new TransportCallback());
    mediaSessionWrapper.setCustomActionProviders(new RewindAction(), new FastForwardAction());
    mediaSessionWrapper.setPlayer(exoPlayer);

    String dataSourceUserAgent = Util.getUserAgent(TheChurchApp.getAppContext(), "JT6G8P");
    HttpDataSource.Factory httpDataSourceFactory =
        new DefaultHttpDataSourceFactory(dataSourceUserAgent, null, 8000, 8000, true);
    // Added to every request made through this factory.
    httpDataSourceFactory.getDefaultRequestProperties().set("Cache-Control", "no-cache");

    this.dataSourceFactory =
        new DefaultDataSourceFactory(TheChurchApp.getAppContext(), null, httpDataSourceFactory);

    castActive = CastManager.isSessionActive();

    refreshCast();
    bindMediaService();

    // Restores listeners registered with persisted = true before a previous instance was released.
    listeners.putAll(persistentListeners);

    loadPlaybackPrefs();

    // The playlist is still empty at this point, and reshuffleIfNeeded only acts on more than one
    // item.
    reshuffleIfNeeded();
  }

  /**
   * Chooses a source type from the URL's last path segment. For example, ".../index.m3u8" gives 2
   * (HLS) and ".../talk.mp3" gives 3 (progressive). An item whose format is M3U8 but whose URL has
   * no such suffix is also sent to HLS.
   */
  private MediaSource buildMediaSource() {
    Uri uri = Uri.parse(currentUrl);

    // Content types: 0 = DASH, 1 = SmoothStreaming, 2 = HLS, 3 = other (progressive)
    String lastSegment = uri.getLastPathSegment();
    // A null or empty last segment falls back to progressive.
    int type = StringUtil.hasText(lastSegment) ?
        Util.inferContentType(lastSegment) :
        3;

    if (type == 3) {
      if (getCurrentItem().getActiveMediaItemFormat() == MediaSet.MediaFormat.M3U8) {
        type = 2;
      }
    }

    // If the type is a local file, convert the local file path into a source supported by the player
    if (!videoRequested && getCurrentItem().isDownloadComplete()) {
      // For downloaded audio, the URI is parsed again from currentUrl after it passes through
      // NetworkUtil.urlEncode.
      uri = Uri.parse(NetworkUtil.urlEncode(currentUrl));
    }

    switch (type) {
      case 0:
        return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
      case 1:
        return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
      case 2:
        return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
      case 3:
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
      default:
        throw new IllegalStateException("Unsupported type: " + type);
    }
  }

  /**
   * Loads the item's art asynchronously into the list and pushes the bitmap as artwork on the
   * RemoteControlClient. editMetadata(false) keeps the title and subtitle already set. Load
   * failures are ignored.
   */
  private void updateMediaSession(PlaylistItem playlistItem) {
    if (playlistItem != null) {
      String artUrl = playlistItem.getAlbumArtSource();

      if (StringUtil.hasText(artUrl)) {
        ArrayList<Bitmap> image = new ArrayList<>();
        AppInitializer.loadImages(image, artUrl, true, new AppInitializer.ImageLoadListener() {
          @Override
          public void onImageLoaded(ImageView view, boolean updated) {
            if (image.size() > 0) {
              Bitmap newImage = image.get(0);

              if (remoteControlClient != null) {
                remoteControlClient.editMetadata(false)
                    .putBitmap(
                        RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                        BitmapUtil.Converter.convert(newImage)).apply();
              }
            }
          }

          @Override
          public void onImageFailed(ImageView view) {

          }
        });
      }
    }
  }

  /**
   * Registers a RemoteControlClient for media buttons when playing locally with an item, and marks
   * it playing with title and subtitle. Otherwise, for Cast or a null item, it marks an existing
   * client stopped and unregisters it.
   */
  private void updateRemoteControlClient(PlaylistItem currentItem) {
    if (!castActive && currentItem != null) {
      AudioManager am =
          (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);

      am.registerMediaButtonEventReceiver(mediaButtonReceiver);

      if (remoteControlClient == null) {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is added
        // there.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
            PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent mediaIntent =
            PendingIntent.getBroadcast(TheChurchApp.getAppContext(), 0, mediaButtonIntent, flags);
        remoteControlClient = new RemoteControlClient(mediaIntent);
        am.registerRemoteControlClient(remoteControlClient);
      }

      // The client is non-null by now, so updateSessionState sets the playing state instead of
      // calling back into this method.
      updateSessionState(PlaybackState.Started);

      remoteControlClient.setTransportControlFlags(
          RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
              | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
              | RemoteControlClient.FLAG_KEY_MEDIA_STOP
              | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
              | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
      );

      // editMetadata(true) clears the previous item's metadata before the new title and subtitle
      // are written.
      remoteControlClient.editMetadata(true)
          .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentItem.title)
          .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentItem.getSubtitle())
          .apply();

      updateMediaSession(currentItem);

    } else if (remoteControlClient != null) {
      updateSessionState(PlaybackState.Stopped);

      AudioManager am =
          (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
      am.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
      am.unregisterRemoteControlClient(remoteControlClient);
      remoteControlClient = null;
    }
  }

  /**
   * Maps Started, Paused and Stopped onto the client's play states. Without a client, Started
   * creates one through updateRemoteControlClient, which calls back here once with the client
   * present. Nothing happens under Cast.
   */
  private void updateSessionState(PlaybackState state) {
    if (!castActive) {
      if (remoteControlClient != null) {
        switch (state) {
          case Started:
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            break;
          case Paused:
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            break;
          case Stopped:
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            break;
          default:
            break;
        }
      } else {
        if (state == PlaybackState.Started) {
          updateRemoteControlClient(getCurrentItem());
        }
      }
    }
  }

  /**
   * Loads the item's art into albumArt, which MetadataProvider reads, then refreshes the
   * notification and invalidates the session metadata. A null item clears the art, but only when
   * the service is bound.
   */
  private void updateAlbumArt(PlaylistItem currentItem) {
    if (currentItem != null) {
      String artUrl = currentItem.getAlbumArtSource();

      if (StringUtil.hasText(artUrl)) {
        ArrayList<Bitmap> image = new ArrayList<>();
        AppInitializer.loadImages(image, artUrl, true, new AppInitializer.ImageLoadListener() {
          @Override
          public void onImageLoaded(ImageView view, boolean updated) {
            if (image.size() > 0) {
              Bitmap newImage = image.get(0);
              albumArt = BitmapUtil.Converter.convert(newImage);

              if (mediaService != null) {
                mediaService.refreshNotification();
              }

              updateNotificationUi();
            }
          }

          @Override
          public void onImageFailed(ImageView view) {

          }
        });
      }
    } else if (mediaService != null) {
      albumArt = null;
      mediaService.refreshNotification();
      updateNotificationUi();
    }
  }

  /**
   * Unlike isPlaybackReady, this includes Seeking and excludes PlaybackCompleted.
   */
  private boolean isPlaybackActive() {
    return playerState == PlaybackState.Prepared ||
        playerState == PlaybackState.Started ||
        playerState == PlaybackState.Paused ||
        playerState == PlaybackState.Seeking;
  }

  /**
   * Registers the Cast callback on first use and recomputes castActive. If the receiver already
   * has the current item loaded, local state is synced from it. It does nothing before
   * initialization or when Cast is unavailable.
   */
  public static void refreshCast() {
    if (MediaPlayback.instance == null ||
        !CastManager.isAvailable()) {
      return;
    }

    if (getInstance().castCallback == null) {
      getInstance().castCallback = new CastCallback(getInstance());
      CastManager.addCallback(getInstance().castCallback);
    }

    getInstance().castActive = CastManager.isSessionActive();

    if (getInstance().castActive &&
        getInstance().isCastingActive()) {
      getInstance().resumeFromCast();
    }
  }

  /**
   * Passes true as the second argument of CastManager.isCasting with the current item's active
   * URL.
   */
  private boolean isCastingCurrentItem() {
    PlaylistItem currentItem = getCurrentItem();
    return currentItem != null &&
        CastManager.isCasting(currentItem.getActiveMediaItemUrlString(), true);
  }

  /**
   * Static so that listeners registered as persisted survive releaseIfUnused and are merged into
   * the next instance.
   */
  private static HashMap persistentListeners = new HashMap<>();

  /**
   * Helper to add a listener (Behavior is the same as registerListener with the persisted flag
   * set to false.)
   *
   * @param listener The listener to add
   */
  public static void addListener(MediaPlayback.Listener listener) {
    registerListener(listener, false);
  }

  /**
   * Helper to add a listener
   *
   * @param persisted Whether the listener should persist across re-initializations of the
   *                  MediaPlayback instance.
   * @param listener  The listener to add
   */
  public static void registerListener(MediaPlayback.Listener listener, boolean persisted) {
    // Calls getInstance, so registering a listener creates and initializes the player if needed. A
    // key already present is not replaced.
    if (listener != null) {
      String listenerKey = listener.getClass().toString() + Integer.toString(listener.hashCode());
      boolean isInCurrentInstance = getInstance().listeners.containsKey(listenerKey);
      if (!isInCurrentInstance) {
        getInstance().listeners.put(listenerKey, listener);
      }
      if (persisted && !persistentListeners.containsKey(listenerKey)) {
        persistentListeners.put(listenerKey, listener);
      }
    }
  }

  /**
   * Binding completes asynchronously: mediaService stays null until onServiceConnected runs.
   * BIND_AUTO_CREATE creates the service if it is not running.
   */
  private void bindMediaService() {
    if (mediaService == null) {
      Context context = TheChurchApp.getAppContext();
      Intent serviceIntent =
          new Intent(context, MediaPlaybackService.class);
      context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  private void updatePlayPauseButton(int drawableId) {
    if (mediaService != null) {
      mediaService.updatePlayPauseButton(drawableId);
    }
  }

  /**
   * Sends the item to the receiver. The state becomes Started if the receiver already reports it
   * loaded, otherwise Preparing until onCastPlayerStateChanged reports it playing.
   */
  private void startCast() {
    getCurrentItem().cast();

    setPlayerState(
        isCastingActive() ?
            PlaybackState.Started :
            PlaybackState.Preparing);

    progressTicker.run();
  }

  /**
   * Uses the bound service as the Context to promote MediaPlaybackService to the foreground. Its
   * only caller has already checked that mediaService is non-null.
   */
  private void startMediaService() {
    try {
      ContextCompat.startForegroundService(mediaService, new Intent(TheChurchApp.getAppContext(), MediaPlaybackService.class));
    } catch (Exception e) {
      Log.d("Unable to start MediaPlaybackService", e.getMessage());
    }
  }

  /**
   * RepeatMode.valueOf throws if the stored name does not match an enum constant.
   */
  private void loadPlaybackPrefs() {
    // Load the repeat mode
    SharedPreferences prefs =
        TheChurchApp.getPreferences();
    repeatMode =
        RepeatMode.valueOf(
            prefs.getString(
                "AudioPlayerPrefRepeat",
                MediaPlayback.RepeatMode.REPEAT_NONE.toString()));
    shuffleEnabled = prefs.getBoolean("AudioPlayerPrefShuffle", false);
  }

  /**
   * Starts local playback and the foreground service. If the service is not bound yet, it rebinds
   * and retries startPlayer after 100 ms. The retry goes through startPlayer's state check again
   * and repeats until the connection arrives.
   */
  private void startPlayback() {
    if (mediaService == null) {
      releaseService();
      bindMediaService();

      // Weak reference, so a pending retry does not keep a released instance alive.
      WeakReference<MediaPlayback> self = new WeakReference<>(this);

      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (self.get() != null) {
            self.get().startPlayer();
          }
        }
      }, 100);

      return;
    }

    Log.d("MediaPlayback", "mediaPlayer.start (from state = " + playerState + ")");

    exoPlayer.setPlayWhenReady(true);
    setPlayerState(PlaybackState.Started);
    startMediaService();
    updateSessionState(PlaybackState.Started);
    // While playing, the notification shows the pause icon. Pausing and stopping switch it back to
    // play.
    updatePlayPauseButton(pauseNotificationIconId);

    // A saved position not yet consumed by handleSeekComplete is applied again when playback starts.
    if (savedPosition > 0) {
      seekTo(savedPosition);
    }

    progressTicker.run();
  }

  private void restorePlaybackSpeed() {
    setPlaybackSpeed(
        TheChurchApp.getPreferences().getFloat("media_playback_speed", 1));
  }

  /**
   * The seek step grows the longer a scan is held: 1.5 times the held milliseconds plus 1000,
   * capped at 10000. For example, the first call returns 1000, after 2000 ms it returns 4000, and
   * from 6000 ms on it returns 10000.
   */
  private int computeSeekAmount() {
    if (!hasScanStarted()) {
      scanStartTime = new Date().getTime();
    }

    long amountScanned = new Date().getTime() - scanStartTime;
    return Math.min((int) (amountScanned * 1.5) + 1000, 10000);
  }

  /**
   * Writes the player's duration, in seconds, to every media entry of the item (for example 125000
   * ms becomes 125.0), stores the position, and notifies listeners. An unknown duration of -1
   * becomes -0.001.
   */
  private void setPlaylistItemDuration(PlaylistItem currentItem) {
    if (currentItem == null ||
        currentItem.getActiveMediaItem() == null) {
      return;
    }

    int position = getCurrentPosition();
    int duration = getDuration();

    Iterator<MediaSet.MediaItem> iterator = currentItem.media.iterator();
    while (iterator.hasNext()) {
      iterator.next().duration = (float) duration / 1000;
    }

    currentItem.lastPlayedPosition = position;

    dispatchToListeners(new ListenerDispatch() {
      @Override
      public void dispatch(Listener listener) {
        listener.onPositionChanged(currentItem, position, duration);
      }
    });
  }

  public static final int playNotificationIconId =
      R.drawable.button_notification_play;
  public static final int pauseNotificationIconId =
      R.drawable.button_notification_pause;

  /**
   * The last result of isLongFormMedia. updateDurationState compares against it to detect changes.
   */
  private boolean seekable = false;

  /**
   * Index into playlist, -1 when the playlist is empty. With shuffle on it equals
   * shuffleOrder.get(shuffleIndex).
   */
  private int currentIndex = 0;
  private int bufferedPercent = 0;
  /**
   * -1 means unknown. stopPlayer resets it, and updateDurationState fills it from the player or
   * CastManager.
   */
  private int durationMsec = -1;
  /**
   * More than 3 makes hasTooManyErrors true. It is reset by startPlayer and by setting a non-empty
   * playlist, and persisted by saveState.
   */
  private int errorCount = 0;

  private String currentIdentifier = null;
  private String currentUrl = null;

  private DataSource.Factory dataSourceFactory;

  /**
   * Creates and initializes the singleton on first use. There is no locking, so creation depends
   * on all calls coming from one thread.
   */
  public static MediaPlayback getInstance() {
    if (instance == null) {
      instance = new MediaPlayback();
      instance.initPlayer();
    }
    return instance;
  }

  /**
   * The app-level state machine. setPlayerState changes it with notifications, while direct
   * assignments elsewhere change it silently.
   */
  private PlaybackState playerState = PlaybackState.Idle;
  /**
   * Raw list of PlaylistItem. getCurrentItem resolves the entry through PlaylistLibrary.getItem,
   * so the object returned may not be the list entry itself.
   */
  private List playlist = new ArrayList<>();

  private ComponentName mediaButtonReceiver;
  public boolean controlsShown = false;

  private MediaSessionBridge mediaSessionWrapper;
  private SimpleExoPlayer exoPlayer;
  /**
   * The state in effect when a seek began (stored by seekTo), or Paused after a notified pause.
   * handleSeekComplete uses it to decide whether to restart.
   */
  private PlaybackState previousState = PlaybackState.Idle;
  /**
   * A no-argument Handler binds to the Looper of the thread that created the instance, and the
   * ticker runs there.
   */
  private Handler handler = new Handler();
  /**
   * -1 means no restore pending, and values above 0 are a position in ms still to be applied.
   * handleSeekComplete consumes it.
   */
  private int savedPosition = -1;

  /**
   * Set when a pause arrives during preparation. onPrepared then stops the player instead of
   * entering Prepared.
   */
  private boolean prepareCanceled = false;

  public Bitmap albumArt = null;
  private boolean buffering = false;
  private boolean videoMode = false;
  private boolean videoActive = false;

  private boolean fullscreen = false;

  private boolean miniPlayer = false;

  private boolean controlsVisible = false;

  private float playbackSpeed = 1.0f;
  private boolean savingState = false;
  private long lastSaveTime = 0;
  private long scanStartTime = 0;
  /**
   * Reported by getCurrentPosition while seeking or scanning, so the UI does not jump back to the
   * player's old position.
   */
  private int seekTarget = 0;
  /**
   * Makes isActiveState true even before playback starts. It is cleared by clearPlayback and when
   * the playlist ends.
   */
  public boolean pendingStart = false;

  private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;

  private MediaPlaybackService mediaService;
  /**
   * Casting the binder to LocalBinder assumes the service runs in the same process.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName cn, IBinder binder) {
      mediaService = ((MediaPlaybackService.LocalBinder) binder).getService();
      serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName cn) {
      mediaService = null;
      serviceBound = false;
    }
  };

  private AudioFocusHelper audioFocusHelper;
  /**
   * Raw map of key to Listener. It is null after release, which is why dispatchToListeners checks
   * it.
   */
  private HashMap listeners;
  private long lastTrackingTime = 0;
  private Runnable progressTicker;

  /**
   * Position within shuffleOrder. hasNextItem and hasPreviousItem read it when shuffle is on.
   */
  private int shuffleIndex;
  private boolean shuffleEnabled = false;
  /**
   * Holds playlist indices in play order. setPlaylist fills it in order, and reshuffleIfNeeded
   * randomizes it.
   */
  private ArrayList shuffleOrder;

  /**
   * Static entry point that does nothing before initialization. It pauses with notification and
   * saving, then sends a tracking snapshot.
   */
  public static void pausePlayback() {
    if (MediaPlayback.instance != null) {
      MediaPlayback.instance.pauseInternal(true);
      MediaPlayback.instance
          .startProgressTracking();
    }
  }

  /**
   * Wraps one listener callback so dispatchToListeners can apply it to every registered listener.
   */
  abstract class ListenerDispatch {
    public abstract void dispatch(Listener listener);
  }

  /**
   * Save the state to shared prefs
   */
  private void saveState() {
    savingState = true;
    lastSaveTime = System.currentTimeMillis();

    // Stopped and Error count as active states, so a stopped playlist is still saved for restore.
    boolean isActive = isActiveState() && playlist.size() > 0;

    if (playlist.size() > 0 || hasTooManyErrors()) {
      PlaylistItem currentItem = getCurrentItem();
      if (currentItem != null && isActive) {
        currentItem.saveState();
      }

      String key =
          ApplicationInstance.getCurrentInstance().getAppKey();
      String encodedValue =
          Base64.encodeToString(
              PlaylistUtil.playlistToJson(isActive ? playlist : null).getBytes(),
              Base64.DEFAULT);
      SharedPreferences.Editor editor =
          TheChurchApp.getPreferences().edit();
      editor.putInt(String.format("%s_now_playing_audio_track_index", key),
          isActive ? currentIndex : -1);
      editor.putBoolean(String.format("%s_media_playback_saved_state_requests_video", key),
          videoRequested);
      editor.putString(String.format("%s_now_playing_playlist", key), encodedValue);
      editor.putInt("AudioPlayerErrorCount", errorCount);
      editor.commit();

      if (currentItem != null) {
        // Sharing data is stored under its own key, apart from the playlist.
        PlaylistLibrary.saveSharingData(
            "SharingDataAudioPlayer",
            currentItem.sharingData);
      }
    }

    savingState = false;
  }

  /**
   * The type of event.
   */
  public enum PlaybackEventType {
    /**
     * Sent as the "eventType" extra of the local "playbackEvent" broadcast in onTracksChanged.
     */
    NONE,
    CAPTIONS
  }

  /**
   * Repeat modes of the player
   */
  public enum RepeatMode {
    /**
     * cycleRepeatMode steps through them as NONE, then ALL, then ONE, then back to NONE.
     */
    REPEAT_NONE, REPEAT_ONE, REPEAT_ALL
  }

  /**
   * Started counts as busy, so startOrResume ignores a play request while already playing.
   */
  public boolean isBusy() {
    return playerState == PlaybackState.Seeking ||
        playerState == PlaybackState.Preparing ||
        playerState == PlaybackState.Started;
  }

  public MediaPlaybackService getMediaService() {
    return mediaService;
  }

  /**
   * Sends the given dispatch to every registered listener
   */
  private void dispatchToListeners(ListenerDispatch dispatch) {
    // Notify all the listeners of the status change
    if (listeners != null) {
      for (Object e : listeners.entrySet()) {
        Map.Entry pairs = (Map.Entry) e;
        dispatch.dispatch((MediaPlayback.Listener) pairs.getValue());
      }
    }
  }

  /**
   * Play and pause requests from the media session ignore the requested value and toggle instead.
   * Seeks ignore the window index and narrow the position to int milliseconds.
   */
  private static class TransportCallback extends DefaultControlDispatcher {
    @Override
    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
      MediaPlayback.getInstance().togglePlayPause();
      return true;
    }

    @Override
    public boolean dispatchSeekTo(Player player, int windowIndex, long seekPositionMs) {
      MediaPlayback.getInstance().seekTo((int) seekPositionMs);
      return true;
    }
  }

  /**
   * Adds a session action that seeks back 15 seconds through rewind.
   */
  private static class RewindAction implements MediaSessionBridge.CustomActionProvider {
    @Override
    public void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, Bundle extras) {
      MediaPlayback.getInstance().rewind();
    }

    @Override
    public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
      return new PlaybackStateCompat.CustomAction.Builder("custom_action_rewind", "Rewind", R.drawable.button_playback_custom_action_rewind_15)
          .build();
    }
  }

  /**
   * Adds a session action that seeks forward 15 seconds through fastForward.
   */
  private static class FastForwardAction implements MediaSessionBridge.CustomActionProvider {
    @Override
    public void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, Bundle extras) {
      MediaPlayback.getInstance().fastForward();
    }

    @Override
    public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
      return new PlaybackStateCompat.CustomAction.Builder("custom_action_fast_forward", "Fast forward", R.drawable.button_playback_custom_action_fastforward_15)
          .build();
    }
  }

  /**
   * Builds the session metadata from the singleton's state. An empty timeline yields none. The
   * duration is only given for media longer than a minute, and the media id is the item's audio
   * URL.
   */
  private static class MetadataProvider implements MediaSessionBridge.MediaMetadataProvider {
    @Override
    public MediaMetadataCompat getMetadata(Player player) {
      if (player.getCurrentTimeline().isEmpty()) {
        return null;
      }

      MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
      if (MediaPlayback.getInstance().isLongFormMedia()) {
        builder.putLong(
            MediaMetadataCompat.METADATA_KEY_DURATION,
            MediaPlayback.getInstance().getDuration());
      }

      Bitmap albumArt = MediaPlayback.getInstance().albumArt;
      if (albumArt != null) {
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, albumArt);
      }

      // The item may be null immediately after restoring a playlist
      PlaylistItem currentItem =
          MediaPlayback.getInstance().getCurrentItem();
      if (currentItem != null) {
        if (currentItem.title != null) {
          builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentItem.title);
          builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentItem.title);
        }

        if (currentItem.getSubtitle() != null) {
          builder.putString(
              MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
              currentItem.getSubtitle());
        }

        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, currentItem.getAudioUrlString());
      }

      return builder.build();
    }
  }

  /**
   * Every track change sends a local "playbackEvent" broadcast with CAPTIONS. The enum travels as
   * a Serializable extra.
   */
  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    // Track caption language changes
    Intent intent = new Intent("playbackEvent");
    intent.putExtra("eventType",
        PlaybackEventType.CAPTIONS);
    LocalBroadcastManager
        .getInstance(TheChurchApp.getAppContext())
        .sendBroadcast(intent);
  }

  @Override
  public void onCastPlayerStateChanged(int castPlayerState, boolean ended) {
    if (!isCastingCurrentItem()) {
      return;
    }

    switch (castPlayerState) {
      case MediaStatus.PLAYER_STATE_IDLE:
        if (ended && CastManager.getMediaStatus() != null &&
            CastManager.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
          onPlaybackCompleted();
        }
        break;
      case MediaStatus.PLAYER_STATE_PLAYING:
      case MediaStatus.PLAYER_STATE_BUFFERING:
        if (playerState == PlaybackState.Preparing) {
          // onPrepared may start playback if autoStart is set. Otherwise the remote playback that
          // has already begun is paused.
          onPrepared();
          if (!autoStart) {
            pausePlayback();
          }
        } else if (playerState == PlaybackState.Seeking) {
          handleSeekComplete();
        } else if (playerState != PlaybackState.Started) {
          setPlayerState(PlaybackState.Started);
          progressTicker.run();
        }
        updatePlaybackFlags();
        break;
      case MediaStatus.PLAYER_STATE_PAUSED:
        if (playerState == PlaybackState.Seeking) {
          handleSeekComplete();
        } else if (playerState != PlaybackState.Paused) {
          setPlayerState(PlaybackState.Paused);
        }
        updatePlaybackFlags();
        break;
      default:
        break;
    }
  }

  @Override
  public void onFocusStateRequested(PlaybackState state) {
    switch (state) {
      case Started:
        getInstance().startOrResume();
        break;
      case Paused:
        pausePlayback();
        break;
      case Stopped:
        stopPlayer();
        break;
      default:
        break;
    }
  }

  /**
   * Callbacks dispatched through dispatchToListeners. Position updates arrive once per ticker pass
   * while playing.
   */
  public interface Listener {
    void onBufferedChanged(int bufferedPercent);

    void onLocalAudioItemDeleted(PlaylistItem item, MediaPlayback player);

    void onPlayerStateChanged(PlaybackState newState);

    void onPositionChanged(PlaylistItem currentItem, int currentPosition, int duration);

    void onScan(MediaPlayback player);

    void onSeekComplete(MediaPlayback player);
  }

  /**
   * Retrieves the current list of tracks
   *
   * @return List of tracks currently in the player
   */
  public List getPlaylist() {
    return playlist;
  }

  /**
   * Updates the list of tracks in the player instance.
   *
   * @param list The list to set
   */
  public void setPlaylist(List list) {
    if (list != playlist) {
      // Clear any existing playlist
      this.playlist = new ArrayList<>();

      if (list == null ||
          list.isEmpty()) {
        this.currentIndex = -1;
        this.shuffleIndex = -1;
      } else {
        // Otherwise, set the new item
        this.playlist = list;
        this.errorCount = 0;
        this.currentIndex = 0;
        this.shuffleIndex = 0;
        this.shuffleOrder = new ArrayList<>(playlist.size());
        for (int i = 0; i < playlist.size(); i++) {
          shuffleOrder.add(i);
        }
      }
    }
  }

  public boolean isCastingActive() {
    PlaylistItem currentItem = getCurrentItem();
    return currentItem != null &&
        CastManager.isLoaded(currentItem.getActiveMediaItemUrlString());
  }

  public boolean isInPictureInPicture() {
    return pipActive;
  }

  @Override
  public void onLoadingChanged(boolean isLoading) {

  }

  /**
   * Notifies data binding of property id 11, and only when the value actually changed.
   */
  public void setPipActive(boolean pipActive) {
    boolean previousValue = this.pipActive;
    this.pipActive = pipActive;
    if (previousValue != pipActive) {
      // Data binding property id
      notifyPropertyChanged(11);
    }
  }

  /**
   * The methods below answer CastPlaybackDelegate queries with this instance's state.
   */
  @Override
  public boolean isLocalPlayback() {
    return !castActive;
  }

  @Override
  public boolean isPlaybackBusy() {
    return this.isBusy();
  }

  @Override
  public boolean isCastingActiveItem() {
    return isCastingCurrentItem();
  }

  @Override
  public void onCastStartRequested() {
    startPlayer();
  }

  @Override
  public void onCastError() {
    setPlayerState(PlaybackState.Error);
    updatePlaybackFlags();
    resetAndNotify();
  }

  @Override
  public void onVolumeChanged(float volume) {
    if (exoPlayer != null) {
      exoPlayer.setVolume(volume);
    }
  }

  @Override
  public void onCastSessionChanged(boolean active) {
    if (active && isCastingActive()) {
      castActive = active;
      resumeFromCast();
      return;
    }

    if (isPlaybackReady() && castActive != active) {
      autoStart = isPlaying();
      // PlaybackLocationChanged is in stopPlayer's accepted list. castActive still holds the old
      // value here, so leaving local playback stops exoPlayer.
      playerState = PlaybackState.PlaybackLocationChanged;
      stopPlayer();
    }

    castActive = active;
    if (getCurrentItem() != null) {
      // Needed because the media choice depends on isLocalPlayback through the preference delegate
      // set in setPlaylistAndIndex.
      getCurrentItem().resetActiveMediaItem();
    }

    if (!active || autoStart) {
      updateStateDetails();
    }
  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // Player states: 2 = buffering, 3 = ready, 4 = ended
    switch (playbackState) {
      case 2:
        updatePlaybackFlags();
        break;
      case 3:
        // If this is the first time switching to this state, then prepare to play
        if (isPreparing()) {
          onPrepared();
        }

        updatePlaybackFlags();
        break;
      case 4:
        if (playerState != PlaybackState.PlaybackCompleted) {
          onPlaybackCompleted();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
  }

  @Override
  public void onPositionDiscontinuity(int reason) {
    if (getPlayerState() == PlaybackState.Seeking) {
      handleSeekComplete();
    }
  }

  @Override
  public void onPlayerError(ExoPlaybackException error) {
    String message = "";

    switch (error.type) {
      case 0:
        message = error.getSourceException().getMessage();
        break;
      case 1:
        message = error.getRendererException().getMessage();
        break;
      case 2:
        message = error.getUnexpectedException().getMessage();
        break;
      default:
        break;
    }

    Log.e("MediaPlayback", "A media player error has occurred.\n\tError: " + Integer.toString(error.type) + "\n\tReason: " + message);
    errorCount++;

    setPlayerState(PlaybackState.Error);
    updatePlaybackFlags();

    if (hasTooManyErrors()) {
      Context context = TheChurchApp.getAppContext();
      String alertMessage =
          context.getResources().getString(R.string.error_default_title);
      SessionUtil.showMessage(alertMessage);
    } else {
      resetAndNotify();
      updateStateDetails();
    }
  }

  public int getPlaylistSize() {
    return this.playlist != null ? this.playlist.size() : 0;
  }

  /**
   * Keeps the current item first and shuffles the rest. For example, order [0,1,2,3] with current
   * 2 becomes [2, then 0, 1, 3 in random order]. Integer.valueOf makes remove take the value, not
   * the position.
   */
  public void reshuffleIfNeeded() {
    if (playlist.size() > 1 &&
        currentIndex >= 0 &&
        shuffleEnabled) {
      // Removing by value assumes shuffleOrder already holds every index of the current playlist.
      shuffleOrder.remove(Integer.valueOf(currentIndex));
      Collections.shuffle(shuffleOrder);
      shuffleOrder.add(0, currentIndex);
      shuffleIndex = 0;
    }
  }

  public boolean isVideoMode() {
    return videoMode;
  }

  /**
   * notifyChange refreshes all bound properties, not only the video mode.
   */
  public void setVideoMode(boolean videoMode) {
    this.videoMode = videoMode;
    notifyChange();
  }

  public RepeatMode getRepeatMode() {
    return repeatMode;
  }

  /**
   * Defaults to 0 when nothing is stored. saveState stores -1 for an inactive player.
   */
  public int getSavedTrackIndex() {
    ApplicationInstance applicationInstance =
        ApplicationInstance.getCurrentInstance();
    if (applicationInstance == null) {
      return 0;
    }
    return TheChurchApp.getPreferences()
        .getInt(String.format("%s_now_playing_audio_track_index", applicationInstance.getAppKey()),
            0);
  }

  /**
   * Decodes the Base64 value written by saveState. A value that is XML goes to the legacy parser,
   * anything else to the JSON parser.
   */
  public ArrayList getSavedPlaylist() {
    ApplicationInstance applicationInstance =
        ApplicationInstance.getCurrentInstance();
    if (applicationInstance != null) {
      String playlistKey =
          String.format("%s_now_playing_playlist", applicationInstance.getAppKey());
      String encodedValue =
          TheChurchApp.getPreferences().getString(playlistKey, null);
      if (encodedValue != null) {
        String decodedValue = new String(Base64.decode(encodedValue, Base64.DEFAULT));
        if (StringUtil.isXml(decodedValue)) {
          return PlaylistUtil.deserializePlaylistFromLegacyXML(decodedValue);
        } else {
          return PlaylistUtil.playlistFromJson(decodedValue);
        }
      }
    }
    return null;
  }

  /**
   * Reads an item's saved state from the separate media-state preferences. Parse errors are logged
   * and yield null.
   */
  public PlaylistItem loadSavedItem(String key) {
    SharedPreferences sharedPreferences = TheChurchApp.getMediaStatePreferences();
    String itemJson = sharedPreferences.getString(key, null);

    if (itemJson != null) {
      Gson gson = PlaylistUtil.getGsonBuilderForPlaylist()
          .registerTypeAdapterFactory(CommonTypeAdapters.ADAPTER_FACTORY)
          .create();

      try {
        return gson.fromJson(itemJson, PlaylistItem.class);
      } catch (Exception e) {
        Log.e("MediaPlayback", "Error: " + e.toString());
        return null;
      }
    }

    return null;
  }

  public boolean getSavedVideoFlag() {
    ApplicationInstance applicationInstance =
        ApplicationInstance.getCurrentInstance();
    if (applicationInstance == null) {
      return false;
    }
    return TheChurchApp.getPreferences()
        .getBoolean(
            String.format("%s_media_playback_saved_state_requests_video",
                applicationInstance.getAppKey()),
            false);
  }

  /**
   * An empty key or a key that is not stored causes no write.
   */
  public void removeSavedItem(String key) {
    if (!StringUtil.hasText(key)) return;

    SharedPreferences sharedPreferences = TheChurchApp.getMediaStatePreferences();
    if (sharedPreferences.contains(key)) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.remove(key);
      editor.commit();
    }
  }

  public SharingData getSharingData() {
    PlaylistItem currentItem =
        getCurrentItem();
    return currentItem != null ? currentItem.sharingData : null;
  }

  public void resetAndNotify() {
    // Reset the media player
    resetPlayback(true);
  }

  public float getPlaybackSpeed() {
    return playbackSpeed;
  }

  public PlaybackState getPlayerState() {
    return playerState;
  }

  /**
   * Ignored while busy, which includes Started. A ready player starts, and otherwise the current
   * item is prepared.
   */
  public void startOrResume() {
    if (isBusy()) return;

    if (isPlaybackReady()) {
      startPlayer();
    } else {
      updateStateDetails();
    }
  }

  /**
   * Shuffle compares its position in shuffleOrder, otherwise its position in playlist.
   */
  public boolean hasPreviousItem() {
    return (shuffleEnabled && shuffleIndex > 0) ||
        (!shuffleEnabled && currentIndex > 0);
  }

  public boolean isControlsVisible() {
    return controlsVisible;
  }

  public void setControlsVisible(boolean visible) {
    controlsVisible = visible;
    notifyChange();
  }

  /**
   * Under Cast, the receiver also needs the video-out capability before audio/video switching is
   * offered.
   */
  public boolean hasAudioAndVideo() {
    PlaylistItem currentItem = getCurrentItem();
    return currentItem != null &&
        currentItem.getAudioMediaItem() != null &&
        currentItem.getVideoMediaItem() != null &&
        (MediaPlayback.getInstance().isLocalPlayback() ||
            CastManager.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT));
  }

  /**
   * For example, with 3 items, index 1 has a next item and index 2 does not.
   */
  public boolean hasNextItem() {
    return (shuffleEnabled && playlist.size() > shuffleIndex + 1) ||
        (!shuffleEnabled && playlist.size() > currentIndex + 1);
  }

  public void setFullscreen(boolean fullscreen) {
    this.fullscreen = fullscreen;
    notifyChange();
  }

  public boolean isBuffering() {
    return buffering;
  }

  public void setMiniPlayer(boolean miniPlayer) {
    this.miniPlayer = miniPlayer;
    notifyChange();
  }

  public boolean isServiceBound() {
    return serviceBound;
  }

  public boolean isDownloadedAudio() {
    PlaylistItem currentItem =
        MediaPlayback.getInstance().getCurrentItem();
    MediaSet.MediaItem mediaItem = currentItem != null ? currentItem.getActiveMediaItem() : null;

    if (mediaItem != null &&
        mediaItem.isDownloadable() &&
        currentItem != null &&
        currentItem.getAudioUrl() != null &&
        currentItem.getAudioUrl() == mediaItem.url) {
      return true;
    }

    return false;
  }

  /**
   * hasSavedPlaylist decodes the stored playlist on every call.
   */
  public boolean matchesCurrent(PlaylistItem item) {
    return (isActiveState() || hasSavedPlaylist()) &&
        item != null &&
        item.matches(getCurrentItem());
  }

  /**
   * An item with broadcast data is live only if its "status" field reads "live". Any parse failure
   * counts as not live, and in that case the stream itself is not checked. Without broadcast data,
   * a dynamic window in active playback counts as live.
   */
  public boolean isLiveBroadcast() {
    PlaylistItem currentItem = getCurrentItem();
    if (currentItem != null && currentItem.broadcast != null) {
      JsonElement broadcast = currentItem.broadcast;
      String value;
      try {
        value = broadcast.getAsJsonObject().get("status").getAsJsonPrimitive().getAsString();
      } catch (Exception e) {
        value = null;
      }

      return "live".equals(value);
    }

    // If the item is playing, then support the detection of the live broadcast by
    // the incoming stream
    if (isPlaybackActive() && exoPlayer != null) {
      // This relies on the stream having properly-configured dynamic segments
      if (exoPlayer.isCurrentWindowDynamic()) {
        return true;
      }
    }

    return false;
  }

  public String getActiveColorHex() {
    PlaylistItem currentItem =
        getCurrentItem();
    return currentItem != null ? currentItem.getActiveColorHex() : null;
  }

  /**
   * True from the fourth error (errorCount 4).
   */
  public boolean hasTooManyErrors() {
    return errorCount > 3;
  }

  public String getAlbumArtSource() {
    PlaylistItem currentItem =
        getCurrentItem();
    return currentItem != null ? currentItem.getAlbumArtSource() : null;
  }

  /**
   * Null when the index is -1 or past the end.
   */
  public PlaylistItem getCurrentItem() {
    if (currentIndex >= 0 && currentIndex < this.playlist.size()) {
      return PlaylistLibrary
          .getItem(
              (PlaylistItem)
                  this.playlist.get(currentIndex));
    } else {
      return null;
    }
  }

  /**
   * Selects an item, possibly from a new playlist. An empty list reuses the current list and video
   * flag. Each item gets its active media reset, a delegate answering local-vs-Cast preference,
   * and an ONLINE_FILE download state if unknown. The same item with the same video flag is
   * resumed. Otherwise the player stops and the new item is prepared.
   */
  public void setPlaylistAndIndex(List playlist, int selectedIndex, boolean requestVideo) {
    if (!StringUtil.hasItems(playlist) && !StringUtil.hasItems(this.playlist)) {
      return;
    }

    if (getCurrentItem() != null) {
      // Saved before anything changes, so the outgoing item keeps its position.
      saveState();
    }

    if (!StringUtil.hasItems(playlist)) {
      playlist = this.playlist;
      requestVideo = videoRequested;
    }

    for (Object object : playlist) {
      PlaylistItem item = (PlaylistItem) object;
      item.resetActiveMediaItem();

      if (item.media != null) {
        WeakReference<MediaPlayback> self = new WeakReference<>(this);
        item.media.preferenceDelegate = new PreferenceDelegate() {
          @Override
          public boolean isLocalPlaybackPreferred(MediaSet media) {
            return self.get() != null &&
                self.get().isLocalPlayback();
          }
        };
      }

      if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
        item.downloadState =
            PlaylistItem.DownloadState.ONLINE_FILE;
      }
    }

    // Clamps the index to the list bounds. For example, 7 with 3 items becomes 2, and -1 becomes
    // 0.
    int index = Math.min(Math.max(selectedIndex, 0), playlist.size() - 1);
    boolean sameItem = false;

    if (PlaylistUtil.comparePlaylist(this.playlist, playlist)) {
      if (videoRequested == requestVideo && currentIndex == index) {
        sameItem = true;
      }
    } else {
      setPlaylist(playlist);
    }

    videoRequested = requestVideo;

    if (sameItem) {
      // This is necessary to handle the case where a track exists in an audio and video
      // playlist
      PlaylistItem selectedItem = (PlaylistItem) playlist.get(index);
      PlaylistItem savedItem = selectedItem.getSavedState();
      if (savedItem != null) {
        // Copies the saved position of the requested entry onto the current item's saved state
        // before resuming.
        savePlaybackPosition(getCurrentItem(), savedItem.lastPlayedPosition);
      }

      startOrResume();
    } else {
      stopPlayer();
      currentIndex = index;

      if (shuffleEnabled) {
        // Keeps shuffle navigation aligned with the explicitly chosen item.
        shuffleIndex = shuffleOrder.indexOf(index);
      }

      updateStateDetails();
    }
  }

  public boolean isMiniPlayer() {
    return miniPlayer;
  }

  public boolean isPictureInPictureSupported() {
    // Picture-in-picture is supported only on Android P (API: 28) or newer and only when video
    // is requested
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && videoRequested;
  }

  /**
   * Only a MediaActivity can enter picture-in-picture, and only when video was requested and it is
   * not already active.
   */
  public void enterPictureInPicture(Context context) {
    if (context instanceof MediaActivity &&
        isPictureInPictureSupported() &&
        !isInPictureInPicture()) {
      PictureInPictureParams params =
          new PictureInPictureParams.Builder().build();
      ((MediaActivity) context).enterPictureInPictureMode(params);
    }
  }

  /**
   * While seeking or scanning, the target is returned. Ready-type states read the player or
   * CastManager. Other states such as Preparing or Error return 0.
   */
  public int getCurrentPosition() {
    if (playerState == PlaybackState.Seeking) {
      return seekTarget;
    } else if (hasScanStarted()) {
      return seekTarget;
    } else if (playerState == PlaybackState.Idle ||
        playerState == PlaybackState.Prepared ||
        playerState == PlaybackState.Started ||
        playerState == PlaybackState.Paused ||
        playerState == PlaybackState.Stopped ||
        playerState == PlaybackState.PlaybackCompleted) {
      return castActive ?
          CastManager.getPosition() :
          (int) exoPlayer.getCurrentPosition();
    } else {
      return 0;
    }
  }

  /**
   * Preparing can only be stopped under Cast. Seeking, Idle and local preparation are left alone.
   * A stop abandons audio focus, marks the state Stopped with notification and clears the duration
   * and scan data.
   */
  public void stopPlayer() {
    if (playerState == PlaybackState.Started ||
        playerState == PlaybackState.PlaybackCompleted ||
        playerState == PlaybackState.PlaybackLocationChanged ||
        playerState == PlaybackState.Paused ||
        playerState == PlaybackState.Prepared ||
        playerState == PlaybackState.Stopped ||
        (playerState == PlaybackState.Preparing && castActive)) {

      audioFocusHelper.abandonFocus();

      if (!castActive) {
        exoPlayer.stop();
      }

      setPlayerState(PlaybackState.Stopped);
      updatePlaybackFlags();

      bufferedPercent = 0;
      durationMsec = -1;
      scanStartTime = 0;

      updateSessionState(PlaybackState.Stopped);
      updatePlayPauseButton(playNotificationIconId);
    }
  }

  public int getDuration() {
    return durationMsec;
  }

  /**
   * Reacts only when the deleted file is the one being played locally as audio. When the playlist
   * entry differs from the library item, its offline data is cleared. Otherwise the player is
   * reset and the playlist dropped. Listeners are told of every deletion either way.
   */
  public void onLocalItemDeleted(PlaylistItem item) {
    PlaylistItem currentItem = getCurrentItem();
    boolean matches = item.matches(currentItem);
    String deletedPath = item.downloadedFilePath;
    if (matches &&
        currentUrl != null &&
        currentUrl.equals(deletedPath) &&
        !castActive &&
        !videoRequested) {
      stopPlayer();
      boolean itemExistsInList =
          playlist.get(currentIndex) != currentItem;
      if (!itemExistsInList) {
        resetAndNotify();
      }
      saveState();
      if (itemExistsInList) {
        PlaylistItem current =
            (PlaylistItem) playlist.get(currentIndex);
        current.clearOfflineData();
      } else {
        setPlaylist(null);
      }

      TopBarUpdater.update();
    }

    dispatchToListeners(new ListenerDispatch() {
      @Override
      public void dispatch(Listener listener) {
        listener.onLocalAudioItemDeleted(item, MediaPlayback.this);
      }
    });
  }

  /**
   * The React side is told first. Re-selecting the same index with the flag flipped fails the
   * same-item test, so the item stops and is prepared with the other media.
   */
  public void toggleAudioVideo() {
    ReactPlatformBridge.Companion.sendEventWithParams(
        TheChurchApp.getAppContext(),
        "toggleAudioVideoSwitch",
        new HashMap<>());
    setPlaylistAndIndex(playlist, currentIndex, !videoRequested);
  }

  /**
   * Video is active only in a MediaActivity, playing locally, with video requested, while busy.
   * The activity is told only when the value changes.
   */
  public void updateUiState() {
    boolean wasVideoActive = videoActive;
    videoActive =
        (TheChurchApp.getCurrentActivity() instanceof MediaActivity &&
            !castActive &&
            videoRequested &&
            isBusy());
    if (videoActive != wasVideoActive &&
        TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
      ((MediaActivity) TheChurchApp.getCurrentActivity()).setVideoActive(videoActive);
    }
  }

  public void updateNotificationUi() {
    if (mediaSessionWrapper != null) {
      mediaSessionWrapper.invalidateMetadata();
    }
  }

  /**
   * A target below zero is ignored by seekTo. For example, at 10,000 ms a rewind goes to -5,000
   * and nothing happens.
   */
  public void rewind() {
    if (getCurrentItem() == null) return;

    seekTo(getCurrentPosition() - 15000);
  }

  public void fastForward() {
    if (getCurrentItem() == null) return;
    seekTo(getCurrentPosition() + 15000);
  }

  public boolean hasScanStarted() {
    return scanStartTime != 0;
  }

  /**
   * An unknown duration seeks to Integer.MAX_VALUE, leaving the player to handle a target past the
   * end.
   */
  public void seekToEnd() {
    startPlayer();
    int duration = getDuration();
    int endTime = duration > 0 ? duration : Integer.MAX_VALUE;
    seekTo(endTime);
  }

  /**
   * Negative targets and states outside the list are ignored. Only the first seek in a row records
   * previousState and notifies. Further seeks while Seeking only move the target. Completion
   * arrives through onPositionDiscontinuity or the Cast state callback.
   */
  public void seekTo(int seekTarget) {
    if (seekTarget < 0) return;
    if (playerState == PlaybackState.Prepared ||
        playerState == PlaybackState.Preparing ||
        playerState == PlaybackState.Started ||
        playerState == PlaybackState.Paused ||
        playerState == PlaybackState.PlaybackCompleted ||
        playerState == PlaybackState.Seeking) {

      // For smooth progress updates, avoid notifying listeners again if the player is
      // already in the seeking state
      if (playerState != PlaybackState.Seeking) {
        previousState = playerState;
        setPlayerState(PlaybackState.Seeking);
        startProgressTracking();
      }

      updateUiState();

      this.seekTarget = seekTarget;

      if (castActive) {
        CastManager.seekTo(seekTarget);
      } else {
        Log.d("MediaPlayback", "mediaPlayer.seekTo: " + Integer.toString(seekTarget));
        exoPlayer.seekTo(seekTarget);
      }
    }
  }

  public int getBufferedPercent() {
    // For Cast playback, the currently cached amount cannot be determined, so it is reported as
    // 100 percent.
    return castActive ? 100 : bufferedPercent;
  }

  /**
   * For example, a 200,000 ms duration at 40% gives 80,000. An unknown duration of -1 gives a
   * value of 0 or less, so seekByAmount does nothing.
   */
  public int getBufferedAmount() {
    double percent = (double) getBufferedPercent() / 100;
    return (int) (getDuration() * percent);
  }

  /**
   * Under Cast, this requires Started and the item loaded on the receiver. Locally, the player's
   * own isPlaying decides. Seeking, Preparing and Error report false.
   */
  public boolean isPlaying() {
    if (playerState == PlaybackState.Stopped) {
      return false;
    }
    if (playerState == PlaybackState.Idle ||
        playerState == PlaybackState.Prepared ||
        playerState == PlaybackState.Started ||
        playerState == PlaybackState.Paused ||
        playerState == PlaybackState.PlaybackCompleted) {
      return castActive ?
          (playerState == PlaybackState.Started &&
              isCastingActive()) :
          exoPlayer.isPlaying();
    } else {
      return false;
    }
  }

  /**
   * Check to see if seeking is supported for the current item (long-form media that is not live)
   */
  public boolean isSeekSupported() {
    boolean seekSupported =
        !isLiveBroadcast() &&
        isLongFormMedia();

    PlaylistItem item = getCurrentItem();

    if (seekSupported &&
        (item == null || item.broadcast == null) &&
        !isPlaybackActive()) {
      return false;
    }

    return seekSupported;
  }

  public boolean isShuffleEnabled() {
    return shuffleEnabled;
  }

  /**
   * A change reshuffles around the current item and persists the preference.
   */
  public void setShuffle(boolean enableShuffle) {
    if (this.shuffleEnabled != enableShuffle) {
      this.shuffleEnabled = enableShuffle;
      reshuffleIfNeeded();
      this.savePlaybackPrefs();
    }
  }

  public void cycleRepeatMode() {
    if (this.repeatMode ==
        RepeatMode.REPEAT_NONE) {
      this.repeatMode =
          RepeatMode.REPEAT_ALL;
    } else if (this.repeatMode ==
        RepeatMode.REPEAT_ALL) {
      this.repeatMode =
          RepeatMode.REPEAT_ONE;
    } else {
      this.repeatMode =
          RepeatMode.REPEAT_NONE;
    }

    this.savePlaybackPrefs();
  }

  public boolean isFullscreen() {
    return fullscreen;
  }

  public boolean isVideoActive() {
    return videoActive;
  }

  public boolean canShare() {
    SharingData sharingData = MediaPlayback.getInstance().getSharingData();
    return sharingData != null && sharingData.canShare();
  }

  /**
   * Whether the current media is longer than a minute (and seekable if live)
   */
  public boolean isLongFormMedia() {
    if ((playerState == PlaybackState.Prepared ||
        playerState == PlaybackState.Started ||
        playerState == PlaybackState.Paused ||
        playerState == PlaybackState.PlaybackCompleted ||
        playerState == PlaybackState.Seeking) &&
        (float) durationMsec / 1000 > 60) {
      if (isLiveBroadcast() && (exoPlayer == null || !exoPlayer.isCurrentWindowSeekable())) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  public boolean isPlaybackReady() {
    return playerState == PlaybackState.Prepared ||
        playerState == PlaybackState.Started ||
        playerState == PlaybackState.Paused ||
        playerState == PlaybackState.PlaybackCompleted;
  }

  /**
   * Includes Error and Stopped, but not Idle or PlaybackCompleted. This decides whether saveState
   * keeps the playlist and whether releaseIfUnused releases the player.
   */
  public boolean isActiveState() {
    return playerState == PlaybackState.Error ||
        playerState == PlaybackState.Seeking ||
        playerState == PlaybackState.Prepared ||
        playerState == PlaybackState.Preparing ||
        playerState == PlaybackState.Paused ||
        playerState == PlaybackState.Started ||
        playerState == PlaybackState.Stopped ||
        pendingStart;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "%s\n\tPlaylist Count: %d\n\tCurrent Item Index: %d\n\tCurrent Item Duration: %d\n\tCurrent Item Position: %d\n\tBuffered Percent: %d\n\tState: %s",
        "MediaPlayback", this.playlist.size(), currentIndex,
        durationMsec, getCurrentPosition(), bufferedPercent,
        this.playerState.toString());
  }

  public void navigateToPlaylist(Context context) {
    PlaylistHandler handler = PlaylistHandler.createHandlerForLoadedPlaylist();
    handler.navigate(context);
  }

  /**
   * REPEAT_ONE stops and prepares the same index again. With a next item both counters advance,
   * and at the end REPEAT_ALL wraps to 0. With shuffle on, the actual index is then taken from
   * shuffleOrder. Otherwise it returns without stopping.
   */
  public void playNext() {
    if (repeatMode == RepeatMode.REPEAT_ONE) {
      stopPlayer();
    } else if (hasNextItem()) {
      stopPlayer();
      shuffleIndex++;
      currentIndex++;
    } else if (repeatMode == RepeatMode.REPEAT_ALL) {
      stopPlayer();
      shuffleIndex = 0;
      currentIndex = 0;
    } else {
      // No more items and repeat all is disabled
      return;
    }

    if (shuffleEnabled) {
      currentIndex = (Integer) shuffleOrder.get(shuffleIndex);
    }

    // Reset the progress state
    PlaylistItem currentItem = getCurrentItem();
    if (currentItem != null) {
      // Clears the in-memory position. prepareCurrentItem may still restore one from the item's
      // saved state.
      currentItem.lastPlayedPosition = 0;
    }

    updateStateDetails();
  }

  /**
   * With shuffle, the pre-decrement steps shuffleIndex back before the lookup.
   */
  public void playPrevious() {
    if (hasPreviousItem()) {
      stopPlayer();
      if (shuffleEnabled) {
        currentIndex = (Integer) shuffleOrder.get(--shuffleIndex);
      } else {
        currentIndex--;
      }

      // Reset the progress state
      getCurrentItem().lastPlayedPosition = 0;

      updateStateDetails();
    }
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * Ignores the same index and indices past the end. Otherwise it stops, selects and prepares the
   * item, keeping shuffleIndex aligned.
   */
  public void setCurrentIndex(int index) {
    if (playlist == null || index == currentIndex) {
      return;
    }

    if (index >= this.getPlaylistSize()) {
      return;
    }

    stopPlayer();
    currentIndex = index;

    if (shuffleEnabled) {
      shuffleIndex = shuffleOrder.indexOf(index);
    }

    updateStateDetails();
  }

  public SimpleExoPlayer getExoPlayer() {
    return exoPlayer;
  }

  public MediaSessionBridge getMediaSessionWrapper() {
    return mediaSessionWrapper;
  }

  public MediaSessionCompat.Token getSessionToken() {
    MediaSessionCompat session =
        mediaSessionWrapper != null ? mediaSessionWrapper.mediaSession : null;
    return session != null ? session.getSessionToken() : null;
  }

  /**
   * Cast uses the remote URL as is. Locally, finished downloads replace it with the audio source
   * unless video was requested. A URL that opens as a bundled asset is rewritten to an asset URI.
   * The descriptor is opened only as an existence check and closed at once.
   */
  private void resolveSourceUrl() {
    currentUrl = getCurrentItem().getActiveMediaItemUrlString();
    if (castActive) {
      return;
    }

    // Use the downloaded audio if the current item is not video
    if (!videoRequested && getCurrentItem().isDownloadComplete()) {
      currentUrl = getCurrentItem().getAudioSource();
    }

    // If the media to-be-played can be found locally, then set the source URL to that
    AssetFileDescriptor descriptor =
        ConnectivityInfo.openLocalAsset(TheChurchApp.getAppContext(), currentUrl);
    if (descriptor != null) {
      currentUrl =
          ConnectivityInfo.toLocalAssetUri(currentUrl).toString();
      try {
        descriptor.close();
      } catch (Exception reason) {
        // Ignore
      }
    }
  }

  /**
   * Takes the duration from CastManager (only when the item is loaded) or from exoPlayer. It then
   * tracks whether seekability changed, and refreshes the notification and bindings when either
   * value changed. It expects a current item.
   */
  private void updateDurationState() {
    int previousDuration = durationMsec;
    if (castActive) {
      if (isCastingActive()) {
        durationMsec = CastManager.getDuration();
      }
    } else {
      durationMsec = (int) exoPlayer.getDuration();
    }

    PlaylistItem currentItem = getCurrentItem();
    // When the duration first becomes known for an item without one, the saved position is read
    // again so a later start can seek to it.
    if (currentItem.getDurationMsec() <= 0 &&
        durationMsec > 0) {
      PlaylistItem savedItem = currentItem.getSavedState();
      if (savedItem != null) {
        savedPosition = savedItem.lastPlayedPosition;
      }
    }

    boolean previousSeekable = seekable;
    seekable =
        isLongFormMedia();

    if (previousDuration != durationMsec ||
        previousSeekable != seekable) {
      updateNotificationUi();
      notifyChange();
    }
  }

  /**
   * Clears pendingStart first, so the player no longer counts as active, then stops, resets, drops
   * the playlist and closes the media screen.
   */
  public void clearPlayback() {
    pendingStart = false;

    stopPlayer();
    resetAndNotify();
    setPlaylist(null);
    hideNotification();
    if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
      TheChurchApp.getCurrentActivity().finish();
    }
  }

  /**
   * Error, completed and stopped never count as buffering. Otherwise the flag comes from exoPlayer
   * state 2 or the Cast buffering state. Bindings are only notified on change.
   */
  private void updatePlaybackFlags() {
    boolean wasBuffering = buffering;
    if (playerState == PlaybackState.Error ||
        playerState == PlaybackState.PlaybackCompleted ||
        playerState == PlaybackState.Stopped) {
      buffering = false;
    } else if (isLocalPlayback()) {
      // Player state 2 = buffering
      buffering =
          getExoPlayer().getPlaybackState() == 2;
    } else {
      buffering =
          CastManager.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    // Notify only if there was a change detected
    if (wasBuffering != buffering) {
      notifyChange();
    }
  }

  /**
   * Main path for preparing the selected item. A file in that external media folder first needs
   * storage permission, and it returns after the request. Missing sharing data is loaded from the
   * saved copy. If Cast already has the item and autoStart is off, the receiver is left as is.
   */
  private void updateStateDetails() {
    PlaylistItem currentItem = getCurrentItem();
    if (currentItem == null) return;
    String downloadedFilePath = currentItem.downloadedFilePath;

    // if we need permission to load the file from external storage, then ask for it
    String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
    if (downloadedFilePath != null &&
        downloadedFilePath.contains("/Android/data/lanmetra/media/") &&
        !TheChurchApp.hasPermission(permission)) {
      TheChurchApp.requestPermission(permission);
      return;
    }

    if (getCurrentItem().getActiveMediaItem() == null) {
      // Flips the requested kind when the item has no active media for the current choice.
      videoRequested = !videoRequested;
    }

    if (currentItem.sharingData == null &&
        currentItem.downloadedFilePath != null) {
      currentItem.sharingData =
          PlaylistLibrary.getSavedSharingData(
              PlaylistLibrary.getSharingDataKey(currentItem));
    }

    if (castActive &&
        isCastingActive() &&
        !autoStart) {
      return;
    }

    updateRemoteControlClient(currentItem);
    updateAlbumArt(currentItem);
    prepareCurrentItem();
  }

  /**
   * Creates tracking data on first use, records the current position and restarts the five-minute
   * interval used by the ticker.
   */
  private void recordPlayTracking(PlaylistItem item) {
    if (item.playTrackingData == null) {
      item.playTrackingData =
          new PlayTrackingData(item);
    }

    item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);

    lastTrackingTime = System.currentTimeMillis();
  }

  /**
   * Handles the completion of a seek and restores the previous playback state
   */
  public void handleSeekComplete() {
    if (!hasScanStarted()) {
      PlaylistItem currentItem = getCurrentItem();
      // A restore is a positive saved position whose seek began in Preparing, Prepared or Idle.
      boolean restoreFromSavedState =
          savedPosition > 0 &&
              (previousState == PlaybackState.Preparing ||
                  previousState == PlaybackState.Prepared ||
                  previousState == PlaybackState.Idle);

      if (currentItem != null) {
        currentItem.lastPlayedPosition = restoreFromSavedState ?
            savedPosition :
            getCurrentPosition();
      }

      // Cleared here, so startPlayback does not repeat the seek.
      savedPosition = -1;

      if (playerState == PlaybackState.Seeking && !isPreparing()) {
        // keep scanning or restart playback
        if (previousState != playerState &&
            (previousState == PlaybackState.Started ||
                restoreFromSavedState)) {
          Log.d("MediaPlayback", "Seek complete! Restarting.");

          // Set a temporary paused state so that playback can be restarted
          playerState = PlaybackState.Paused;

          // A restore only resumes when autoStart is set. Otherwise it makes sure playback is
          // paused at the restored position.
          if (!restoreFromSavedState ||
              autoStart) {
            startPlayer();
          } else {
            if (isPlaying()) {
              pausePlayback();
            }
          }
        } else {
          if (previousState != PlaybackState.Idle)
            playerState = previousState;
        }

        startProgressTracking();
      }
    }

    updateUiState();

    dispatchToListeners(new ListenerDispatch() {
      @Override
      public void dispatch(Listener listener) {
        listener.onSeekComplete(MediaPlayback.this);
      }
    });
  }

  /**
   * Initiates playback
   */
  public void startPlayer() {
    // Exit if playing is not allowed
    if (playerState != PlaybackState.Prepared &&
        playerState != PlaybackState.Paused &&
        playerState != PlaybackState.PlaybackCompleted &&
        (playerState != PlaybackState.Preparing || !castActive)) {
      Log.d("MediaPlayback", "Could not start from state = " + playerState);
      return;
    }

    // Every accepted start clears the error count, so a later error begins counting from zero
    // again.
    errorCount = 0;

    audioFocusHelper.requestFocus();

    autoStart = true;

    // Start the provided media
    if (castActive) {
      startCast();
    } else {
      startPlayback();
    }

    updateUiState();
  }

  /**
   * Also true for a seek issued during preparation, such as a saved-position restore.
   */
  public boolean isPreparing() {
    return playerState == PlaybackState.Preparing ||
        (playerState == PlaybackState.Seeking &&
            previousState == PlaybackState.Preparing);
  }

  /**
   * Repeating the current state is a no-op. A change reaches listeners, data binding, and React
   * through the "MediaPlaybackStateChanged" event.
   */
  public void setPlayerState(PlaybackState newState) {
    if (playerState != newState) {
      Log.d("MediaPlayback", "Notifying listeners of state change: " + playerState + "-->" + newState);
      playerState = newState;
      dispatchToListeners(new ListenerDispatch() {
        @Override
        public void dispatch(Listener listener) {
          listener.onPlayerStateChanged(newState);
        }
      });
      notifyChange();
      WritableMap map = MediaStateMapper.INSTANCE.createStateMap();
      ReactPlatformBridge.Companion.sendEvent(TheChurchApp.getAppContext(), "MediaPlaybackStateChanged", map);
    }
  }

  /**
   * Flushes pending local tracking, marks completion, saves, and sends a progress snapshot. Then
   * it moves on whenever a next item exists or repeat is on. Otherwise it clears the playlist,
   * notification and media screen.
   */
  private void onPlaybackCompleted() {
    // Set so that the next item starts by itself once it is prepared.
    autoStart = true;
    PlaylistItem currentItem = getCurrentItem();

    if (currentItem != null && !castActive) {
      // Ensure that any outstanding tracking events are recorded
      if (currentItem.playTrackingData != null) {
        currentItem.playTrackingData.trackPlayPosition(currentItem.lastPlayedPosition);
        currentItem.playTrackingData = null;
      }
    }

    setPlayerState(PlaybackState.PlaybackCompleted);
    updatePlaybackFlags();
    updateAlbumArt(null);

    saveState();
    startProgressTracking();

    if (hasNextItem() ||
        repeatMode != RepeatMode.REPEAT_NONE) {
      playNext();
    } else {
      pendingStart = false;
      updateRemoteControlClient(null);
      resetAndNotify();
      setPlaylist(null);
      TopBarUpdater.update();
      hideNotification();
      if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
        TheChurchApp.getCurrentActivity().finish();
      }
    }
  }

  /**
   * Called when the local player becomes ready during preparation, or by Cast. A canceled prepare
   * is set to Prepared silently so stopPlayer will accept it, and it ends Stopped. Otherwise it
   * becomes Prepared and starts if autoStart is set.
   */
  private void onPrepared() {
    Log.d("MediaPlayback", "onPrepared.  Media is ready for playback!");
    updateDurationState();
    if (prepareCanceled) {
      Log.d("MediaPlayback", "Prepare has been canceled");
      playerState = PlaybackState.Prepared;
      stopPlayer();
      prepareCanceled = false;
      return;
    }

    setPlayerState(PlaybackState.Prepared);

    if (autoStart) {
      startPlayer();
    }

    updateUiState();
  }

  /**
   * Pauses playback with the option to pass a flag so the state is immediately updated to state
   * Paused
   *
   * @param notifyListeners indicates whether the state change is dispatched to listeners and saved
   */
  private void pauseInternal(boolean notifyListeners) {
    // If Google Cast is being used, the paused state can only be achieved after it has successfully
    // been prepared.  Otherwise, just end the prepare state
    if (playerState == PlaybackState.Started || playerState == PlaybackState.Paused ||
        (playerState == PlaybackState.Prepared && castActive)) {
      // Prevent the app from starting from a paused command received via the notification
      autoStart = false;
      if (castActive) {
        CastManager.pause();
      } else {
        exoPlayer.setPlayWhenReady(false);
      }

      if (notifyListeners) {
        setPlayerState(PlaybackState.Paused);
        // Set after the notified change, so previousState reads Paused for any seek that follows.
        previousState = playerState;
        saveState();
      } else {
        playerState = PlaybackState.Paused;
      }

      updateUiState();
      updateSessionState(PlaybackState.Paused);
      updatePlayPauseButton(playNotificationIconId);
    } else if (isPreparing()) {
      prepareCanceled = true;
      autoStart = false;
      if (castActive) {
        // Under Cast, onPrepared runs immediately, sees prepareCanceled and stops.
        onPrepared();
      }
      updateSessionState(PlaybackState.Paused);
      updatePlayPauseButton(playNotificationIconId);
    }
  }

  /**
   * Releases and stops the service, unbinds if bound, and unregisters the remote control client.
   */
  private void releaseService() {
    if (mediaService != null) {
      mediaService.release();
      mediaService.stopSelf();
    }

    if (serviceBound) {
      TheChurchApp.getAppContext().unbindService(MediaPlayback.instance.serviceConnection);
      serviceBound = false;
    }

    updateRemoteControlClient(null);
  }

  /**
   * Ignored while preparing. A play or pause tracking event is recorded before acting. A playing
   * item with unknown duration (-1) is stopped instead of paused.
   */
  public void togglePlayPause() {
    if (isPreparing()) return;

    if (isPlaying()) {
      trackEvent("pause");
      if (getDuration() < 0) {
        stopPlayer();
      } else {
        pausePlayback();
      }
    } else {
      trackEvent("play");
      if (isPlaybackReady()) {
        startPlayer();
      } else {
        updateStateDetails();
      }
    }
  }

  /**
   * Skipped under Cast and when the item has no tracking data.
   */
  public void trackEvent(String phase) {
    if (castActive) return;

    PlaylistItem item = getCurrentItem();
    long position = getCurrentPosition();
    if (item != null
        && item.playTrackingData != null) {
      item.playTrackingData.trackEvent(phase, position);
    }
  }

  /**
   * Pitch stays 1.0. A change is persisted and applied to the local player, and bindings are
   * notified.
   */
  public void setPlaybackSpeed(float speed) {
    if (playbackSpeed != speed) {
      playbackSpeed = speed;
      this.savePlaybackSpeed();
      getExoPlayer().setPlaybackParameters(
          new PlaybackParameters(speed, 1.0f));

      notifyChange();
    }
  }

  /**
   * Updates the position only when the media-state preferences already hold an entry for this id.
   */
  public void savePositionById(String id, int position) {
    if (!StringUtil.hasText(id)) return;

    PlaylistItem playlistItem = loadSavedItem(id);
    if (playlistItem != null) {
      playlistItem.lastPlayedPosition = position;
      SharedPreferences sharedPreferences = TheChurchApp.getMediaStatePreferences();
      SharedPreferences.Editor editor = sharedPreferences.edit();
      Gson gson = PlaylistUtil.getGsonBuilderForPlaylist().create();

      String playlistItemJson = gson.toJson(playlistItem);
      editor.putString(id, playlistItemJson);
      editor.commit();
    }
  }

  /**
   * Creates the item's saved state if it has none, then overwrites its position and stores it
   * under the item's own key.
   */
  public void savePlaybackPosition(PlaylistItem item, int position) {
    if (item != null) {
      PlaylistItem savedItem = item.getSavedState();
      if (savedItem == null) {
        item.saveState();
        savedItem = item.getSavedState();
      }

      if (savedItem != null) {
        savedItem.lastPlayedPosition = position;
        SharedPreferences sharedPreferences = TheChurchApp.getMediaStatePreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = PlaylistUtil.getGsonBuilderForPlaylist().create();

        String playlistItemJson = gson.toJson(savedItem);
        editor.putString(item.getSavedStateKey(), playlistItemJson);
        editor.commit();
      }
    }
  }

  public boolean hasSavedPlaylist() {
    List savedPlaylist = getSavedPlaylist();
    return savedPlaylist != null && savedPlaylist.size() > 0;
  }

  /**
   * scanStartTime is cleared first, so handleSeekComplete does its full state restore.
   */
  public void endScan() {
    Log.d("MediaPlayback", "endScan");
    scanStartTime = 0;
    this.handleSeekComplete();
  }

  /**
   * One scan step: it moves by computeSeekAmount, clamped to 0 and the buffered amount. For
   * example, at 30,000 ms with a 4,000 ms step and 80,000 ms buffered, forward seeks to 34,000.
   * Reaching either edge ends the scan. Listeners get onScan on every call.
   */
  public void seekByAmount(boolean back) {
    // Cannot scan if none buffered
    if (this.getBufferedAmount() <= 0) {
      return;
    }

    // Calculate how much to scan
    int delta = this.computeSeekAmount();
    int currentMillis = this.getCurrentPosition();
    int bufferedAmount = this.getBufferedAmount();
    Log.i("MediaPlayback",
        "amount=" + delta + ", position=" + currentMillis + ", reverse=" + back);

    // Set scan position
    int newMillis =
        back ? Math.max(currentMillis - delta, 0) : Math.min(currentMillis + delta, bufferedAmount);

    // Seek to stored timestamp or go into next state.
    if (newMillis > 0 && newMillis < bufferedAmount) {
      seekTo(newMillis);
    } else {
      endScan();
    }

    dispatchToListeners(new ListenerDispatch() {
      @Override
      public void dispatch(Listener listener) {
        listener.onScan(MediaPlayback.this);
      }
    });
  }

  /**
   * Reports the value stored in the field, so every listener sees the same number.
   */
  private void setBufferedPercent(int bufferedPercent) {
    this.bufferedPercent = bufferedPercent;
    dispatchToListeners(new ListenerDispatch() {
      @Override
      public void dispatch(Listener listener) {
        listener.onBufferedChanged(MediaPlayback.this.bufferedPercent);
      }
    });
  }
}
