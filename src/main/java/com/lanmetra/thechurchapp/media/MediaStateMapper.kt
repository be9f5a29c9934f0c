/*
 * Builds a new WritableMap from the MediaPlayback singleton on every call, so each result is a
 * snapshot. It copies state, flags, position and duration plus the current item's identifier,
 * title and URL.
 */
package com.lanmetra.thechurchapp.media

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * A snapshot of the player's state for the React Native side.
 */
object MediaStateMapper {
    fun createStateMap(): WritableMap {
        val playback = MediaPlayback.getInstance()
        val item = playback.currentItem
        return Arguments.createMap().apply {
            // The state enum is sent by its constant name.
            putString("state", playback.playerState.name)
            putBoolean("playing", playback.isPlaying)
            putBoolean("buffering", playback.isBuffering)
            putBoolean("localPlayback", playback.isLocalPlayback)
            putBoolean("video", playback.videoRequested)
            putInt("position", playback.currentPosition)
            putInt("duration", playback.duration)
            // Without a current item, these three keys are still put, with null values.
            putString("identifier", item?.identifier)
            putString("title", item?.title)
            putString("url", item?.activeMediaItemUrlString)
        }
    }
}
