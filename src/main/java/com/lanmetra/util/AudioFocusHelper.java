/*
 * Requests and releases music audio focus through AudioManager. As the focus listener, it turns
 * system focus changes into calls on the two registered listeners. pendingResume and ducking
 * remember what a transient loss did, so a later AUDIOFOCUS_GAIN can undo it: full volume comes
 * back, and playback restarts only if it had been playing. Both listeners must be set before focus
 * is requested, because onAudioFocusChange calls them without null checks.
 */
package com.lanmetra.util;

import android.content.Context;
import android.media.AudioManager;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Holds audio focus for playback and turns focus changes into player requests: Paused on a
 * transient loss (Started when it comes back, if it was playing), Stopped on a permanent loss, a
 * lower volume while another app may duck us.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    public interface StateListener {
        void onFocusStateRequested(PlaybackState state);

        boolean isPlaying();
    }

    public interface VolumeListener {
        void onVolumeChanged(float volume);
    }

    /**
     * Set on a transient loss while playing; cleared by a gain, a permanent loss and abandonFocus.
     */
    public boolean pendingResume;
    /**
     * True while the volume is lowered for a duckable loss.
     */
    public boolean ducking;
    private StateListener stateListener;
    private VolumeListener volumeListener;

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setVolumeListener(VolumeListener listener) {
        volumeListener = listener;
    }

    public void requestFocus() {
        audioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void abandonFocus() {
        // Cleared first, so a focus gain after a deliberate stop does not restart playback.
        pendingResume = false;
        audioManager().abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (ducking) {
                    ducking = false;
                    // Restores full volume after ducking.
                    volumeListener.onVolumeChanged(1f);
                }
                if (pendingResume) {
                    pendingResume = false;
                    stateListener.onFocusStateRequested(PlaybackState.Started);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                ducking = true;
                // Example: ducked playback runs at 0.2 of full volume until focus returns.
                volumeListener.onVolumeChanged(0.2f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Only playback that was playing resumes when focus comes back, not a user's pause
                pendingResume = stateListener.isPlaying();
                stateListener.onFocusStateRequested(PlaybackState.Paused);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss never resumes on its own.
                pendingResume = false;
                stateListener.onFocusStateRequested(PlaybackState.Stopped);
                break;
            default:
                break;
        }
    }

    private static AudioManager audioManager() {
        // Uses the application context, so the helper holds no activity.
        return (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
