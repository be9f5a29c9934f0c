// Stand-in for the media player engine: a data source and its factory.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    /**
     * ExoPlayer's open takes a DataSpec and returns a length, with data then pulled through read,
     * not a stream.
     */
    InputStream open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
