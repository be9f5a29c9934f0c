/*
 * Reports whether Color.parseColor accepts a string; any RuntimeException from parsing, such as
 * from an unknown name or bad hex, gives false.
 */
package com.lanmetra.util;

import android.graphics.Color;

public class ColorUtil {
    public static boolean isValidColor(String color) {
        try {
            Color.parseColor(color);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
