/*
 * Starts a Glide request for a URL through a manager the caller supplies, so the caller's
 * lifecycle scope applies. Nothing loads until the builder is given a target.
 */
package images;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public final class ImageLoader {

	private ImageLoader() {}

	/** A request for the image at the URL. */
	public static RequestBuilder<Drawable> load(String url, RequestManager requests) {
		return requests.load(url);
	}
}
