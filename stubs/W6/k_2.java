// Stand-in for the media player engine (PLAN §4b): the selected tracks.
package W6;

public class k_2 {
}
