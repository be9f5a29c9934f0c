package com.lanmetra.thechurchapp.dataObjects;

import android.graphics.Color;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.JsonAdapterFactories;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppKeyUtil;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.StringUtil;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * This class represents display settings: the selected {@link Style} ( grid, rows, or stacked ),
 * whether or not to show the bottom bar or top bar, and the color palettes to use.
 */
public class DisplayOptions {
	/**
	 * Keys into the palette map; ensureColorPalettes fills the theme, top bar, bottom bar and
	 * subtab bar entries when they are missing.
	 */
	public static final String KEY_THEME = "theme";
	public static final String KEY_TOP_BAR = "topBar";
	public static final String KEY_BOTTOM_BAR = "bottomBar";
	public static final String KEY_SUBTAB_BAR = "subtabBar";
	public static final String KEY_BRANDABLE_ELEMENTS = "brandableElements";
	public static final String KEY_BRAND = "brand";

	/**
	 * Represents the layout style to use for the item type
	 */
	public enum Style {
		/** Render as grid */
		@SerializedName("grid")
		Grid,

		/** Render as rows */
		@SerializedName("rows")
		Rows,

		/** Render as stacked grid */
		@SerializedName("stacked")
		Stacked
	}

	/** The {@link Style} used in rendering */
	@Expose
	public Style style = Style.Rows;

	/** Whether to display a bottom tab bar */
	@Expose
	public boolean showBottomBar = true;

	/** Whether to display a top tab bar */
	@Expose
	public boolean showTopBar = true;

	/** The color palettes available */
	@Expose
	@SerializedName("colors")
	private ColorPaletteMap paletteMap = new ColorPaletteMap();

	/**
	 * Creates and returns a dark-themed color palette
	 * 
	 * @return A {@link ColorPalette}
	 */
	public static ColorPalette getDarkThemePalette() {
		// Each call builds a new instance, so a caller that changes it, or validate, does not
		// affect palettes returned by other calls.
		ColorPalette palette = new ColorPalette();
		palette.primary = "#000000";
		palette.block = "#222222";
		palette.blockAccent = "#757575";
		palette.secondaryAccent = "#999B9E";
		palette.primaryAccent = "#FFFFFF";

		return palette;
	}

	/**
	 * Creates and returns a light-themed color palette
	 * 
	 * @return A {@link ColorPalette}
	 */
	public static ColorPalette getLightThemePalette() {
		ColorPalette palette = new ColorPalette();
		palette.primary = "#FFFFFF";
		palette.block = "#EDEEF0";
		palette.blockAccent = "#C8CACF";
		palette.secondaryAccent = "#747578";
		palette.primaryAccent = "#323233";

		return palette;
	}

	/**
	 * Applies the system's dark theme settings
	 */
	public void applyDarkTheme() {
		setPalette(KEY_THEME, getDarkThemePalette());
	}

	/**
	 * Applies the system's light theme settings
	 */
	public void applyLightTheme() {
		setPalette(KEY_THEME, getLightThemePalette());
	}

	protected GsonBuilder createGsonBuilder() {
		return new GsonBuilder() //
				.registerTypeAdapterFactory(JsonAdapterFactories.DEFAULT_FACTORY) //
				.excludeFieldsWithoutExposeAnnotation();
	}

	/**
	 * Ensures the theme, top bar, bottom bar and subtab bar color palettes are initialized
	 */
	public void ensureColorPalettes() {
		// Always check the active theme, since we will refer to it for our default settings...
		if (paletteMap.get(KEY_THEME) == null) {
			if (AppKeyUtil.isSame("dark".toLowerCase(), "dark")) {
				// Default to dark theme
				applyDarkTheme();
			}
			else {
				// Default to light theme
				applyLightTheme();
			}
		}

		// Set the topbar default here if its null
		if (paletteMap.get(KEY_TOP_BAR) == null && paletteMap.get(KEY_THEME) != null) {
			// The top bar gets the same instance as the theme, not a copy, so a later setPalette
			// for the theme also re-points the top bar.
			setPalette(KEY_TOP_BAR, paletteMap.get(KEY_THEME));
		}

		if (paletteMap.get(KEY_BOTTOM_BAR) == null) {
			// The theme entry is always set by this point, because the first step stores a palette
			// under it when it is missing.
			ColorPalette themePalette = paletteMap.get(KEY_THEME);

			// The primary color used for the bottom bar should be the same as the one used in the
			// theme
			ColorPalette bottomPalette = new ColorPalette();
			bottomPalette.primary = themePalette.primary;

			// Unless the theme's primary color is white, a bottom bar sharing the theme's primary
			// color takes that primary color as its accent; otherwise the theme's primary accent is used
			ColorPalette standardPalette = getPalette(KEY_THEME);
			// The theme supplies standardPalette, so the bottom primary always matches it. With
			// the light palette (primary #FFFFFF) the accent is #323233; with the dark palette the
			// accent is the primary itself, #000000.
			bottomPalette.primaryAccent = ColorUtils.isSameColor(themePalette.getPrimaryColor(), Color.WHITE) //
					|| !ColorUtils.isSameColor(bottomPalette.getPrimaryColor(), standardPalette.getPrimaryColor()) //
							? themePalette.primaryAccent //
							: standardPalette.primary;

			// Use the same secondary accent
			bottomPalette.secondaryAccent = themePalette.secondaryAccent;

			// Set the derived palette
			setPalette(KEY_BOTTOM_BAR, bottomPalette);
		}

		if (paletteMap.get(KEY_SUBTAB_BAR) == null) {
			ColorPalette subtabPalette = new ColorPalette();

			// Keep the theme's primary and primary accent colors
			ColorPalette themePalette = getPalette(KEY_THEME);
			subtabPalette.primary = themePalette.primary;
			subtabPalette.primaryAccent = themePalette.primaryAccent;

			// The secondary accent is the primary accent at 70% alpha
			subtabPalette.secondaryAccent = ColorUtils.toHexString( //
					ColorUtils.withAlpha(subtabPalette.getPrimaryAccentColor(), 0.7f));

			// Set the derived palette
			setPalette(KEY_SUBTAB_BAR, subtabPalette);
		}
	}

	/**
	 * Palette maps, style and both bar flags must all match for two options to be equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof DisplayOptions)) {
			return false;
		}

		DisplayOptions other = (DisplayOptions) obj;

		return (paletteMap == other.paletteMap || paletteMap.equals(other.paletteMap)) //
				&& style == other.style //
				&& showBottomBar == other.showBottomBar //
				&& showTopBar == other.showTopBar;
	}

	/**
	 * Gets the color palette for the provided key, or the default theme color palette if not found
	 * 
	 * @param key The key of the requested {@link ColorPalette}
	 * @return A {@link ColorPalette} with the provided key, or the default theme
	 *         {@link ColorPalette} if not found. If a default could not be resolved, will return
	 *         null.
	 */
	public ColorPalette getPalette(String key) {
		// Lookup order is the key, then this object's theme, then the same key on the app-wide
		// options.
		ColorPalette palette = paletteMap.get(key);

		if (palette == null) {
			if (paletteMap.get(KEY_THEME) != null) {
				palette = paletteMap.get(KEY_THEME);
			}
			else {
				// Pull from the base settings if we can't resolve it from a themed context
				ApplicationInstance app = ApplicationInstance.getInstanceForTheming();
				DisplayOptions displayOptions = app.displayOptions;
				// Skipping the app-wide options when they are this object stops getPalette from
				// calling itself forever.
				if (this != displayOptions && displayOptions != null) {
					palette = displayOptions.getPalette(key);
				}
			}
		}

		return palette;
	}

	/**
	 * Gets whether the provided {@link ColorPalette} instance is the same instance used by the
	 * default keyed brand palette
	 * 
	 * @param palette The {@link ColorPalette} to check
	 * @return True if the instance provided is the same one used by the default keyed brand palette;
	 *         false, if not or the provided instance is null
	 */
	public boolean isBrandPalette(ColorPalette palette) {
		// This compares identity, not colors. Because getPalette falls back to the theme, the
		// theme palette counts as the brand palette when no brand entry exists.
		return palette != null //
				&& getPalette(KEY_BRAND) != null //
				&& getPalette(KEY_BRAND) == palette;
	}

	public void parseJson(String json) {
		final DisplayOptions displayOptions = this;
		// The InstanceCreator hands Gson this object, so parsing fills these fields in place.
		// Fields absent from the JSON keep their current values, and the returned object is
		// discarded.
		createGsonBuilder() //
				.registerTypeAdapter(getClass(), new InstanceCreator<DisplayOptions>() {
					@Override
					public DisplayOptions createInstance(Type type) {
						return displayOptions;
					}
				}) //
				.create() //
				.fromJson(json, getClass());
	}

	/**
	 * Sets the palette for the provided key
	 * 
	 * @param key The key of the {@link ColorPalette} to set. Keys are unique; if a previous
	 *            {@link ColorPalette} is found with the same key, it will be overwritten.
	 * @param palette The {@link ColorPalette} instance to set
	 */
	public void setPalette(String key, ColorPalette palette) {
		// Nothing is stored for a key that StringUtil.isNotEmpty rejects.
		if (!StringUtil.isNotEmpty(key)) {
			return;
		}

		// If a palette with this key is already being used, all children palettes using that
		// instance must be manually updated to use the new instance.
		for (Map.Entry<String, ColorPalette> entry : paletteMap.entrySet()) {
			String paletteKey = entry.getKey();

			// Don't update the instance if this is the same "key"
			if (!AppKeyUtil.isSame(paletteKey, key) && (paletteMap.get(paletteKey) != null && paletteMap.get(paletteKey) == paletteMap.get(key))) {
				paletteMap.put(paletteKey, palette);
			}
		}

		paletteMap.put(key, palette);
	}

	public String toJson() {
		return createGsonBuilder().create().toJson(this);
	}

	/**
	 * Verifies and fixes any existing invalid palettes
	 */
	public void validate() {
		for (Map.Entry<String, ColorPalette> entry : paletteMap.entrySet()) {
			ColorPalette palette = entry.getValue();

			// A primary accent that is the same as the primary color can't be seen on it: it is
			// reset to white when white contrasts with the primary color, and to black otherwise
			int primaryColor = ColorUtils.toColorInt(palette.primary);
			if (ColorUtils.isSameColor(primaryColor, ColorUtils.toColorInt(palette.primaryAccent))) {
				palette.primaryAccent = ColorUtils.hasContrast(Color.WHITE, primaryColor) ? "#FFFFFF" : "#000000";
			}
		}
	}
}
