/*
 * Receives a download's outcome. Subclasses must handle completion and errors, while onNotModified
 * does nothing unless overridden.
 */
package network;

import java.util.Map;

public abstract class DownloadCallback {
    public abstract void onComplete(byte[] data, int httpStatus, Map headers, boolean fromCache, boolean validated);

    public abstract void onError(Exception e);

    public void onNotModified(byte[] data, Map headers) {
    }
}
