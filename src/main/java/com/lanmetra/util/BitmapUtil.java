/*
 * Scales artwork for media session metadata.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;

public class BitmapUtil {
    public static class Converter {
        /** A copy at most 512 px on its longer side in ARGB_8888, as session metadata and the lock screen take it. */
        public static Bitmap convert(Bitmap bitmap) {
            // Example: 2000×1000 gives scale 0.256, so 512×256; 300×200 keeps scale 1. Math.max(1,
            // …) keeps a very thin image at least one pixel wide.
            float scale = Math.min(1f, 512f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true).copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
