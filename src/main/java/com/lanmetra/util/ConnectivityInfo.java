/*
 * Static helpers for reaching content: the active connection type, URL parsing that returns null
 * instead of throwing, resolving relative URIs against the current app instance's structure URL,
 * and mapping a media URL to a file bundled under the assets' media folder.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class ConnectivityInfo {
    /** True only for an existing regular file. */
    public static boolean fileExists(String path) {
        // Directories and missing paths give false.
        return path != null && new File(path).isFile();
    }

    public static String getConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No connectivity service, no active network, or a network that is not connected all give
        // "none".
        if (info == null || !info.isConnected()) return "none";
        // Only Wi-Fi and mobile are named; Ethernet and other types give "other".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : info.getType() == ConnectivityManager.TYPE_MOBILE ? "cellular" : "other";
    }

    public static URL toUrl(String s) {
        try {
            return new URL(s);
        } catch (Exception e) {
            // A malformed or null string gives null.
            return null;
        }
    }

    /** Resolves a relative URI against the current app's structure URL; absolute URIs come back unchanged. */
    public static Uri resolveUri(Uri uri) {
        if (uri == null || uri.isAbsolute()) return uri;
        String base = ApplicationInstance.getCurrentInstance().getStructureUrl();
        return base == null ? uri : Uri.parse(URI.create(base).resolve(uri.toString()).toString());
    }

    /** The media bundled in the app's assets under media/ for the URL's file name, or null. */
    public static AssetFileDescriptor openLocalAsset(Context context, String url) {
        try {
            // openFd throws for missing assets and for assets stored compressed, and both return
            // null here.
            return context.getAssets().openFd(assetPath(url));
        } catch (Exception e) {
            return null;
        }
    }

    public static Uri toLocalAssetUri(String url) {
        return Uri.parse("asset:///" + assetPath(url));
    }

    private static String assetPath(String url) {
        return "media/" + Uri.parse(url).getLastPathSegment();
    }
}
