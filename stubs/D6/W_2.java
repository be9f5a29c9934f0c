// Stand-in for the media player engine (PLAN §4b): the track groups of the loaded media.
package D6;

public class W_2 {
}
