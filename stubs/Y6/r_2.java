// Stand-in for the media player engine (PLAN §4b): the data source for files, assets, content and (through base) http.
package Y6;

import android.content.Context;

import java.io.FileInputStream;

public class r_2 implements j_2.a_2 {
    private final Context context;
    private final j_2.a_2 base;

    public r_2(Context context, Object listener, j_2.a_2 base) {
        this.context = context;
        this.base = base;
    }

    public j_2 a() {
        return uri -> {
            String scheme = uri.getScheme();
            if (scheme == null || scheme.equals("file")) return new FileInputStream(uri.getPath());
            if (scheme.equals("asset")) return context.getAssets().open(uri.getPath().substring(1));
            if (scheme.equals("content")) return context.getContentResolver().openInputStream(uri);
            return base.a().b(uri);
        };
    }
}
