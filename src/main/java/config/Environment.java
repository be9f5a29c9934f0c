/*
 * Formats the environment_url string with the OS release and device model, as in "<url> (Android
 * 14, <model>)".
 */
package config;

import android.content.Context;
import android.os.Build;

import com.lanmetra.thechurchapp.R;

/** Describes the environment this build talks to. */
public class Environment {
    public static String fetchInfo(Context context) {
        return String.format("%s (Android %s, %s)", context.getString(R.string.environment_url), Build.VERSION.RELEASE, Build.MODEL);
    }
}
