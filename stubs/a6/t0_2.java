// Stand-in for the media player engine (PLAN §4b): the player interface and its event listener.
package a6;

public interface t0_2 {
    H0_2 n();

    void p(a_2 listener);

    void k(a_2 listener);

    void j(boolean playWhenReady);

    void F(long positionMs);

    int getPlaybackState();

    long getCurrentPosition();

    boolean r();

    interface a_2 {
        default void u(D6.W_2 trackGroups, W6.k_2 trackSelections) {}

        default void g(boolean isLoading) {}

        default void S(H0_2 timeline, Object manifest, int reason) {}

        /** States: 1 idle, 2 buffering, 3 ready, 4 ended. */
        default void L(boolean playWhenReady, int playbackState) {}

        default void d(r0_2 parameters) {}

        default void A(int reason) {}

        default void M(w_2 error) {}
    }
}
