/*
 * Switches on the shared EventLogger's analytics once and logs "app_open" with no parameters;
 * later calls do nothing while the flag stays set.
 */
package com.lanmetra.util;

import android.content.Context;

import java.util.HashMap;

public class AnalyticsUtil {
    public static void initialize(Context context) {
        if (!EventLogger.INSTANCE.analyticsEnabled) {
            EventLogger.INSTANCE.analyticsEnabled = true;
            EventLogger.INSTANCE.logEvent("app_open", new HashMap<>());
        }
    }
}
