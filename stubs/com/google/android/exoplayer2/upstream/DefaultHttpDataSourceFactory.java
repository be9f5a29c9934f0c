// Stand-in for the media player engine: the HTTP data source factory.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private final String userAgent;
    private final int connectMs;
    private final int readMs;
    private final boolean crossProtocolRedirects;
    private final HttpDataSource.RequestProperties properties = new HttpDataSource.RequestProperties();

    /**
     * The listener argument is ignored here, whereas ExoPlayer reports transfers to it.
     */
    public DefaultHttpDataSourceFactory(String userAgent, Object listener, int connectMs, int readMs, boolean crossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectMs = connectMs;
        this.readMs = readMs;
        this.crossProtocolRedirects = crossProtocolRedirects;
    }

    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        return properties;
    }

    public DataSource createDataSource() {
        return this::open;
    }

    private InputStream open(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        connection.setRequestProperty("User-Agent", userAgent);
        for (Map.Entry<String, String> e : properties.values.entrySet()) connection.setRequestProperty(e.getKey(), e.getValue());
        int code = connection.getResponseCode();
        // Redirects between http and https are not followed by the connection itself.
        if (code / 100 == 3 && crossProtocolRedirects) return open(Uri.parse(connection.getHeaderField("Location")));
        // Throws a plain IOException here, where ExoPlayer throws its
        // InvalidResponseCodeException.
        if (code / 100 != 2) throw new IOException("Response code: " + code + " for " + uri);
        return connection.getInputStream();
    }
}
