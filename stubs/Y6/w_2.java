// Stand-in for the media player engine (PLAN §4b): the HTTP data source factory and its request properties.
package Y6;

import java.util.HashMap;
import java.util.Map;

public interface w_2 extends j_2 {
    interface a_2 extends j_2.a_2 {
        f_2 c();
    }

    class f_2 {
        final Map<String, String> values = new HashMap<>();

        public void b(String name, String value) {
            values.put(name, value);
        }
    }
}
