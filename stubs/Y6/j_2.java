// Stand-in for the media player engine (PLAN §4b): a data source and its factory.
package Y6;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface j_2 {
    InputStream b(Uri uri) throws IOException;

    interface a_2 {
        j_2 a();
    }
}
