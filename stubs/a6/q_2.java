// Stand-in for the media player engine (PLAN §4b): the control dispatcher.
package a6;

public interface q_2 {
    boolean c(t0_2 player, boolean playWhenReady);

    boolean k(t0_2 player, int windowIndex, long positionMs);
}
