/*
 * Null-tolerant string equality: two nulls are equal, null and non-null are not; isSame ignores
 * case, areEqual does not.
 */
package com.lanmetra.util;

public class AppKeyUtil {
    public static boolean isSame(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
