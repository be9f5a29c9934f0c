// Stand-in for the media player engine: its utilities (user agent, content type).
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public final class Util {
    public static String getUserAgent(Context context, String applicationName) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        // ExoPlayer's user agent ends with an ExoPlayerLib version part, which this stub leaves
        // off.
        return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    /** 0 DASH, 1 SmoothStreaming, 2 HLS, 3 other. */
    public static int inferContentType(String lastPathSegment) {
        String name = lastPathSegment.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) return 0;
        if (name.endsWith(".ism") || name.endsWith(".isml") || name.equals("manifest")) return 1;
        return name.endsWith(".m3u8") ? 2 : 3;
    }
}
