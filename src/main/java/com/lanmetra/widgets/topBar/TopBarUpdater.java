/*
 * Asks the foreground activity, when it is a BaseActivity, to rebuild its options menu and reapply
 * its bar themes on the UI thread.
 */
package com.lanmetra.widgets.topBar;

import android.app.Activity;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;

/** Refreshes the current screen's top bar (its menu items, e.g. now playing, and colours). */
public final class TopBarUpdater {

	private TopBarUpdater() {}

	public static void update() {
		Activity activity = TheChurchApp.getCurrentActivity();
		// A null activity, or one of any other type, is ignored.
		if (!(activity instanceof BaseActivity)) return;
		// runOnUiThread runs the code at once on the UI thread and posts it from any other thread,
		// so update can be called from anywhere.
		activity.runOnUiThread(() -> {
			activity.invalidateOptionsMenu();
			((BaseActivity) activity).applyBarThemes();
		});
	}
}
