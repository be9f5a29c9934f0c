/*
 * Provides null-tolerant checks on strings, collections and maps, plus URI parsing and JSON string
 * reads that return null instead of throwing.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

public class StringUtil {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean hasText(String s) {
        // Unlike isNotEmpty, whitespace-only input such as "  " counts as having no text.
        return s != null && !s.trim().isEmpty();
    }

    public static boolean hasItems(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean isComplete(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isXml(String s) {
        // Only the first non-blank character is tested, so "  <p" counts as XML. Well-formedness
        // is not checked.
        return s != null && s.trim().startsWith("<");
    }

    /** Null for null or a string that is not a valid URI. */
    public static Uri parseUri(String tag, String s) {
        if (s == null) return null;
        try {
            // java.net.URI is stricter than Uri.parse, which does no validation. It is used only
            // to reject strings such as ones containing spaces, and its result is discarded.
            new URI(s);
            return Uri.parse(s);
        } catch (Exception e) {
            Log.w(tag, "Invalid URI: " + s);
            return null;
        }
    }

    /** Null when obj is null or the key is missing or JSON null. */
    public static String getJsonString(JSONObject obj, String key) {
        // isNull covers both a missing key and JSON null. Without that check, optString would
        // return the text "null" for JSON null. Numbers come back as text, so 5 becomes "5".
        return obj == null || obj.isNull(key) ? null : obj.optString(key, null);
    }
}
