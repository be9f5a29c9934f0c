// Stand-in for the media player engine (PLAN §4b): the track selector and its parameters.
package W6;

import android.content.Context;

public class f_2 {
    private c_2 parameters = new c_2(null);

    public f_2(Context context, a_2.b_2 factory) {}

    public d_2 o() {
        return new d_2().j(parameters.language);
    }

    public void K(c_2 parameters) {
        this.parameters = parameters;
    }

    public static class c_2 {
        public final String language;

        c_2(String language) {
            this.language = language;
        }
    }

    public static class d_2 {
        private String language;

        public d_2 j(String language) {
            this.language = language;
            return this;
        }

        public c_2 a() {
            return new c_2(language);
        }
    }
}
