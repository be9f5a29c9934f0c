// Stand-in for Google Cast's CastDevice (Google Play services can't be had here): the one receiver here.
package com.google.android.gms.cast;

public class CastDevice {
    public static final int CAPABILITY_VIDEO_OUT = 1;
    public static final int CAPABILITY_AUDIO_OUT = 4;
    private final int capabilities;

    public CastDevice(int capabilities) {
        this.capabilities = capabilities;
    }

    public boolean hasCapability(int capability) { return (capabilities & capability) == capability; }
}
