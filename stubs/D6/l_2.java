// Stand-in for the media player engine (PLAN §4b): the progressive media source.
package D6;

import android.net.Uri;

public class l_2 {
    public static class b_2 {
        private final Y6.j_2.a_2 factory;

        public b_2(Y6.j_2.a_2 factory) {
            this.factory = factory;
        }

        public u_2 b(Uri uri) {
            return new u_2(factory, uri, 3);
        }
    }
}
