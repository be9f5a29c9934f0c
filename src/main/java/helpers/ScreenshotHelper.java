/*
 * Enables the drawing cache on the foreground activity's decor view, so the rendering of the whole
 * window can be read back later.
 */
package helpers;

import android.app.Activity;

import com.lanmetra.thechurchapp.TheChurchApp;

/** Keeps the shown screen ready to be captured (its drawing cache). */
public final class ScreenshotHelper {

	private ScreenshotHelper() {}

	@SuppressWarnings("deprecation")
	public static void prepare() {
		Activity activity = TheChurchApp.getCurrentActivity();
		// Does nothing when there is no activity. Once set, the flag stays on until something
		// clears it.
		if (activity != null) activity.getWindow().getDecorView().setDrawingCacheEnabled(true);
	}
}
