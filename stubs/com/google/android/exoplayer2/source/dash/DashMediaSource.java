// Stand-in for the media player engine: the factory of its streaming source.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class DashMediaSource {
    public static class Factory {
        private final DataSource.Factory factory;

        public Factory(DataSource.Factory factory) {
            this.factory = factory;
        }

        public MediaSource createMediaSource(Uri uri) {
            return new MediaSource(factory, uri, 0);
        }
    }
}
