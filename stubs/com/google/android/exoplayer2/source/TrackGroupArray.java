// Stand-in for the media player engine: the track groups of the loaded media.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
