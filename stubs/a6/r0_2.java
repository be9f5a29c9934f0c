// Stand-in for the media player engine (PLAN §4b): playback parameters.
package a6;

public class r0_2 {
    public final float speed;
    public final float pitch;

    public r0_2(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
