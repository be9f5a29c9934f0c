// Stand-in for the media player engine: the data source for files, assets, content and (through base) http.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.FileInputStream;

public class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory base;

    /**
     * The listener argument is ignored here, whereas ExoPlayer reports transfers to it.
     */
    public DefaultDataSourceFactory(Context context, Object listener, DataSource.Factory base) {
        this.context = context;
        this.base = base;
    }

    public DataSource createDataSource() {
        return uri -> {
            String scheme = uri.getScheme();
            if (scheme == null || scheme.equals("file")) return new FileInputStream(uri.getPath());
            if (scheme.equals("asset")) return context.getAssets().open(uri.getPath().substring(1));
            if (scheme.equals("content")) return context.getContentResolver().openInputStream(uri);
            return base.createDataSource().open(uri);
        };
    }
}
