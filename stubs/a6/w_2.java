// Stand-in for the media player engine (PLAN §4b): a playback error.
package a6;

public class w_2 extends Exception {
    /** 0 source, 1 renderer, 2 unexpected. */
    public final int a;

    public w_2(int type, Throwable cause) {
        super(cause);
        a = type;
    }

    public Throwable h() {
        return getCause();
    }

    public Throwable g() {
        return getCause();
    }

    public Throwable i() {
        return getCause();
    }
}
