/*
 * Enumerates the playback states media code can report, including Error, Seeking and
 * PlaybackLocationChanged.
 */
package com.lanmetra.util;

public enum PlaybackState {
    Idle, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted, Error, Seeking, End, PlaybackLocationChanged
}
