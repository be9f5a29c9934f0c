// Stand-in for the media player engine: the progressive media source.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public class ProgressiveMediaSource {
    public static class Factory {
        private final DataSource.Factory factory;

        public Factory(DataSource.Factory factory) {
            this.factory = factory;
        }

        public MediaSource createMediaSource(Uri uri) {
            return new MediaSource(factory, uri, 3);
        }
    }
}
