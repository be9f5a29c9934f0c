/*
 * Returns true when the device's smallest screen width is 600 dp or more: 800 gives true, 411
 * gives false.
 */
package com.lanmetra.util;

import com.lanmetra.thechurchapp.TheChurchApp;

public class DeviceUtil {
    public static boolean isTablet() {
        return TheChurchApp.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
