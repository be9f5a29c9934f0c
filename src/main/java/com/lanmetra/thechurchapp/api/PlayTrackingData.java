/*
 * Records one playlist item's playback for saving: its identifier, the last position tracked and a
 * list of phase events.
 */
package com.lanmetra.thechurchapp.api;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

/** What was played of an item: the last tracked position and the play/pause events, saved with the item. */
public class PlayTrackingData {
    @Expose
    public String itemId;
    @Expose
    public int position;
    @Expose
    public List<String> events = new ArrayList<>();

    public PlayTrackingData(PlaylistItem item) {
        itemId = item.getIdentifier();
    }

    public void trackPlayPosition(int positionMsec) {
        // Each call overwrites the previous position.
        position = positionMsec;
    }

    public void trackEvent(String phase, long positionMsec) {
        // Stored as "phase@position": trackEvent("play", 12000) adds "play@12000".
        events.add(phase + "@" + positionMsec);
    }
}
