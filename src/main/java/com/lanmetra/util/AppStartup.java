/*
 * Times startup from begin to complete with elapsedRealtime, which is unaffected by wall-clock
 * changes, and logs the milliseconds as "app_startup". Resetting beganAt to 0 means a second
 * complete logs nothing until begin runs again.
 */
package com.lanmetra.util;

import android.os.SystemClock;

import java.util.HashMap;

/** Times the startup from TheChurchApp.beginStartup to the main screen's creation. */
public class AppStartup {
    private static long beganAt;

    public static void begin() {
        beganAt = SystemClock.elapsedRealtime();
    }

    public static void complete() {
        if (beganAt > 0) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("duration_ms", SystemClock.elapsedRealtime() - beganAt);
            beganAt = 0;
            EventLogger.INSTANCE.logEvent("app_startup", params);
        }
    }
}
