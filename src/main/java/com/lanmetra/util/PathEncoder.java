/*
 * Percent-encodes paths while keeping their slashes, and supplies a downloads folder inside the
 * app cache, creating it when asked for.
 */
package com.lanmetra.util;

import android.net.Uri;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;

public class PathEncoder {
    public static String encodePath(String path) {
        // Null passes through unchanged; "a b/c" becomes "a%20b/c".
        return path == null ? null : Uri.encode(path, "/");
    }

    public static File getDownloadDirectory() {
        File dir = new File(TheChurchApp.getAppContext().getCacheDir(), "downloads");
        // The mkdirs result is ignored; it is false when the folder already exists.
        dir.mkdirs();
        return dir;
    }
}
