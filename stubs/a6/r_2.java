// Stand-in for the media player engine (PLAN §4b): the default control dispatcher.
package a6;

public class r_2 implements q_2 {
    public boolean c(t0_2 player, boolean playWhenReady) {
        player.j(playWhenReady);
        return true;
    }

    public boolean k(t0_2 player, int windowIndex, long positionMs) {
        player.F(positionMs);
        return true;
    }
}
