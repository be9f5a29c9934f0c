// Stand-in for the media player engine (PLAN §4b): the timeline of the loaded media.
package a6;

public class H0_2 {
    private final boolean empty;

    public H0_2(boolean empty) {
        this.empty = empty;
    }

    public boolean q() {
        return empty;
    }
}
