// Stand-in for Google Cast's MediaLoadRequestData (Google Play services can't be had here).
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    private boolean autoplay = true;
    private long currentTime;

    public MediaInfo getMediaInfo() { return mediaInfo; }
    public Boolean getAutoplay() { return autoplay; }
    public long getCurrentTime() { return currentTime; }

    public static class Builder {
        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo info) { data.mediaInfo = info; return this; }
        /**
         * A null autoplay throws NullPointerException here on unboxing, whereas Google Cast's
         * Boolean field takes null.
         */
        public Builder setAutoplay(Boolean autoplay) { data.autoplay = autoplay; return this; }
        public Builder setCurrentTime(long ms) { data.currentTime = ms; return this; }
        public MediaLoadRequestData build() { return data; }
    }
}
