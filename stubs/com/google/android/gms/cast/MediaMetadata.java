// Stand-in for Google Cast's MediaMetadata (Google Play services can't be had here); the stand-in receiver shows none.
package com.google.android.gms.cast;

public class MediaMetadata {
    public static final int MEDIA_TYPE_GENERIC = 0;
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    /**
     * The media type here and the values given to putString are dropped, while Google Cast's
     * MediaMetadata keeps them.
     */
    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
    }
}
