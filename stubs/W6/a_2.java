// Stand-in for the media player engine (PLAN §4b): the track selection factory.
package W6;

public class a_2 {
    public static class b_2 {
    }
}
