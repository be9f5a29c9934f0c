/*
 * Creates ActivityManager.TaskDescription values from a label, an optional icon resource id and a
 * colour, using the deprecated constructors.
 */
package com.lanmetra.util;

import android.app.ActivityManager;

/** Builds the recents-screen task description; the colour is made opaque (0 stays 0, the default). */
public final class TaskDescriptionFactory {

	private TaskDescriptionFactory() {}

	@SuppressWarnings("deprecation")
	public static ActivityManager.TaskDescription create(String label, int iconRes, int primaryColor) {
		// The OR sets only the alpha byte: 0x336699 becomes 0xFF336699, and a colour that is
		// already opaque is unchanged.
		int color = primaryColor == 0 ? 0 : primaryColor | 0xFF000000;
		// Resource id 0 means no icon, so the bitmap constructor is used with a null icon instead.
		return iconRes == 0 ? new ActivityManager.TaskDescription(label, null, color) : new ActivityManager.TaskDescription(label, iconRes, color);
	}
}
