// Stand-in for Google Cast's MediaInfo (Google Play services can't be had here); the stand-in receiver plays any
// content type by its clock.
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    private final String contentId;
    private long streamDuration = -1;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() { return contentId; }
    public long getStreamDuration() { return streamDuration; }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) { info = new MediaInfo(contentId); }
        /**
         * Content type, stream type and metadata are dropped here, while Google Cast's MediaInfo
         * stores them.
         */
        public Builder setContentType(String type) { return this; }
        public Builder setStreamType(int type) { return this; }
        public Builder setStreamDuration(long ms) { info.streamDuration = ms; return this; }
        public Builder setMetadata(MediaMetadata metadata) { return this; }
        public MediaInfo build() { return info; }
    }
}
