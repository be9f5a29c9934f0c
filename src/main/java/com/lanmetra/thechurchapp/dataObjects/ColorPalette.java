/*
 * Holds one palette's five colour strings, filled by Gson from the exposed fields. Three of them
 * convert to packed colour ints on request, and palettes compare equal only when all five strings
 * match.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.util.ColorUtils;

import java.util.Objects;

/** One named set of colours ("#RRGGBB" or "#AARRGGBB") from the setup's displayOptions. */
public class ColorPalette {

	@Expose
	public String primary;
	@Expose
	public String block;
	@Expose
	public String blockAccent;
	@Expose
	public String secondaryAccent;
	@Expose
	public String primaryAccent;

	/**
	 * Each call converts again through ColorUtils.toColorInt; nothing is cached, so a changed
	 * field shows at once.
	 */
	public int getPrimaryColor() {
		return ColorUtils.toColorInt(primary);
	}

	public int getPrimaryAccentColor() {
		return ColorUtils.toColorInt(primaryAccent);
	}

	public int getSecondaryAccentColor() {
		return ColorUtils.toColorInt(secondaryAccent);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ColorPalette)) {
			return false;
		}
		ColorPalette other = (ColorPalette) obj;
		// block and blockAccent have no int getters but still count, so two palettes differing
		// only there are unequal.
		return Objects.equals(primary, other.primary) && Objects.equals(block, other.block) && Objects.equals(blockAccent, other.blockAccent)
				&& Objects.equals(secondaryAccent, other.secondaryAccent) && Objects.equals(primaryAccent, other.primaryAccent);
	}

	@Override
	public int hashCode() {
		return Objects.hash(primary, block, blockAccent, secondaryAccent, primaryAccent);
	}
}
