/*
 * Receives a feed load's outcome: fresh or cached contents with status and headers, contents not
 * modified, or an error.
 */
package com.lanmetra.thechurchapp.api;

import java.util.Map;

public interface FeedCallback {
    void FeedLoaded(String contents, int httpStatus, Map headers, boolean fromCache);

    void FeedNotModified(String contents, Map headers);

    void FeedLoadError(Exception e);
}
