/*
 * Answers whether local playback is preferred for the given media.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;

public interface PreferenceDelegate {
    boolean isLocalPlaybackPreferred(MediaSet media);
}
