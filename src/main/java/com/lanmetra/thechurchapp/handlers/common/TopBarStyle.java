/*
 * Top-bar styles a handler can ask for, read by Gson from the SerializedName values, e.g.
 * "transparentOnDark" gives TRANSPARENT_ON_DARK.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.SerializedName;

/** How a handler wants the top bar: transparent ones let the content start under the bar. */
public enum TopBarStyle {
	@SerializedName("transparent") TRANSPARENT,
	@SerializedName("transparentOnDark") TRANSPARENT_ON_DARK,
	@SerializedName("transparentOnLight") TRANSPARENT_ON_LIGHT,
	@SerializedName("hidden") HIDDEN
}
