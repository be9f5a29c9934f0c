/*
 * Static helpers that convert between colour strings and ARGB ints, set alpha, and check contrast.
 */
package com.lanmetra.util;

import android.graphics.Color;

/** Colour helpers for palettes: "#RRGGBB" / "#AARRGGBB" strings and ARGB ints. */
public final class ColorUtils {

	private ColorUtils() {}

	public static boolean isSameColor(int a, int b) {
		return a == b;
	}

	/** Null or unreadable strings give 0 (transparent). */
	public static int toColorInt(String color) {
		try {
			return Color.parseColor(color);
		}
		catch (RuntimeException e) {
			return 0;
		}
	}

	public static int parseColor(String color) {
		// Unlike toColorInt, this throws on an unreadable string.
		return Color.parseColor(color);
	}

	public static int withAlpha(int color, float alpha) {
		// Replaces the alpha byte; for example, 0xFF336699 with 0.5 gives round(127.5) = 128 =
		// 0x80, so 0x80336699.
		return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
	}

	public static String toHexString(int color) {
		// Always eight hex digits including alpha; for example, opaque white becomes "#FFFFFFFF".
		return String.format("#%08X", color);
	}

	public static String toColorString(int color) {
		return toHexString(color);
	}

	/** True when fg is readable on the opaque bg (contrast ratio of at least 3:1). */
	public static boolean hasContrast(int fg, int bg) {
		return androidx.core.graphics.ColorUtils.calculateContrast(fg, bg) >= 3;
	}
}
