// Stand-in for the media player engine (PLAN §4b): a media source; reads the length from a WAV header.
package D6;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class u_2 {
    private final Y6.j_2.a_2 factory;
    private final Uri uri;
    /** 0 DASH, 1 SmoothStreaming, 2 HLS, 3 progressive. */
    public final int type;

    public u_2(Y6.j_2.a_2 factory, Uri uri, int type) {
        this.factory = factory;
        this.uri = uri;
        this.type = type;
    }

    /** Opens the media; returns its duration in ms, or -1 when unknown. */
    public long c() throws IOException {
        try (InputStream in = factory.a().b(uri)) {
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
