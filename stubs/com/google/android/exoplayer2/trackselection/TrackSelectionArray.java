// Stand-in for the media player engine: the selected tracks.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
