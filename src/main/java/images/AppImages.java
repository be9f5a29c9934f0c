/*
 * Returns Glide's request manager for the activity, so requests made through it pause and are
 * cleared with that activity's lifecycle.
 */
package images;

import android.app.Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/** Image requests tied to an activity's lifecycle. */
public final class AppImages {

	private AppImages() {}

	public static RequestManager with(Activity activity) {
		return Glide.with(activity);
	}
}
