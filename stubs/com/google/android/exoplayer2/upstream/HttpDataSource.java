// Stand-in for the media player engine: the HTTP data source factory and its request properties.
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
        RequestProperties getDefaultRequestProperties();
    }

    /**
     * Only set exists here; ExoPlayer's class can also remove, clear and snapshot properties.
     */
    class RequestProperties {
        final Map<String, String> values = new HashMap<>();

        public void set(String name, String value) {
            values.put(name, value);
        }
    }
}
