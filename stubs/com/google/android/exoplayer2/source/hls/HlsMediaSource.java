// Stand-in for the media player engine (PLAN §4b): the factory of its streaming source.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

public class HlsMediaSource {
    public static class Factory {
        private final Y6.j_2.a_2 factory;

        public Factory(Y6.j_2.a_2 factory) {
            this.factory = factory;
        }

        public D6.u_2 c(Uri uri) {
            return new D6.u_2(factory, uri, 2);
        }
    }
}
