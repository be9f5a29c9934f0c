// Stand-in for the media player engine: a media source; reads the length from a WAV header.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Unlike ExoPlayer's MediaSource, which is an interface, this stub is a class that opens the URI
 * itself; only progressive WAV data yields a duration.
 */
public class MediaSource {
    private final DataSource.Factory factory;
    private final Uri uri;
    /** 0 DASH, 1 SmoothStreaming, 2 HLS, 3 progressive. */
    public final int type;

    public MediaSource(DataSource.Factory factory, Uri uri, int type) {
        this.factory = factory;
        this.uri = uri;
        this.type = type;
    }

    /** Opens the media; returns its duration in ms, or -1 when unknown. */
    public long readDurationMs() throws IOException {
        try (InputStream in = factory.createDataSource().open(uri)) {
            ByteBuffer head = read(in, 12);
            if (type != 3 || head.getInt(0) != 0x46464952 || head.getInt(8) != 0x45564157) return -1;
            long byteRate = 0;
            while (true) {
                ByteBuffer chunk = read(in, 8);
                long size = chunk.getInt(4) & 0xffffffffL;
                if (chunk.getInt(0) == 0x61746164) return byteRate > 0 ? size * 1000 / byteRate : -1;
                ByteBuffer body = read(in, (int) (size + (size & 1)));
                if (chunk.getInt(0) == 0x20746d66) byteRate = body.getInt(8) & 0xffffffffL;
            }
        }
    }

    private static ByteBuffer read(InputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        new DataInputStream(in).readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
