/*
 * Entry points for screens started without the main screen. initialize turns on analytics through
 * AnalyticsUtil. loadImages fetches one image through AppManager's downloader, decodes it and
 * appends it to the caller's list. The downloader posts its callbacks to the main looper, so the
 * listener runs on the main thread.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.ArrayList;
import java.util.Map;

import network.DownloadCallback;
import network.FeedRequestOptions;

public class AppInitializer {
    public interface ImageLoadListener {
        void onImageLoaded(ImageView view, boolean updated);

        void onImageFailed(ImageView view);
    }

    /** Screens that start without the main screen (the app code screen) turn analytics on here. */
    public static void initialize() {
        AnalyticsUtil.initialize(TheChurchApp.getAppContext());
    }

    /** Downloads and decodes the image into out, then tells the listener on the main thread. */
    public static void loadImages(final ArrayList<Bitmap> out, String url, boolean canCache, final ImageLoadListener listener) {
        FeedRequestOptions options = new FeedRequestOptions();
        options.canCache = canCache;
        AppManager.createDownloader(new DownloadCallback() {
            @Override
            public void onComplete(byte[] data, int httpStatus, Map headers, boolean fromCache, boolean validated) {
                // A missing body, an error status or bytes that do not decode all give a null
                // bitmap and go to onImageFailed.
                Bitmap bitmap = data != null && !NetworkUtil.isErrorStatus(httpStatus) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                if (bitmap == null) {
                    // The view argument is always null here, because the image is delivered
                    // through the out list.
                    listener.onImageFailed(null);
                    return;
                }
                out.add(bitmap);
                listener.onImageLoaded(null, true);
            }

            @Override
            public void onError(Exception e) {
                // Request failures take the same path as a failed decode.
                listener.onImageFailed(null);
            }
        }).download(url, null, options);
    }
}
