/*
 * Stores an image's variants by width and picks the one that fits a requested width. It fills that
 * variant's URL template with the size, the name and a fixed extension.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.util.ConnectivityInfo;

import java.net.URL;
import java.util.ArrayList;

/**
 * An image in several widths: [{"url", "width", "type"}]; a url may be a template with {width},
 * {height}, {name} and {ext}.
 */
public class ImageSet extends ArrayList<ImageSet.Item> {
    public static class Item {
        @Expose
        public String url;
        @Expose
        public int width;
        @Expose
        public String type;
    }

    public void addItem(URL url, int width, String type) {
        Item item = new Item();
        item.url = url.toString();
        item.width = width;
        item.type = type;
        add(item);
    }

    /** The smallest item at least width wide, else the widest, with its template filled in. */
    public URL getOptimalUrl(int width, int height, String name) {
        Item best = null;
        for (Item item : this) {
            // Until some item reaches width, any wider item wins; once one does, only a narrower
            // one that is still at least width replaces it. E.g. widths 320, 640 and 1280 with
            // width 500 give 640; width 2000 gives 1280.
            if (best == null || (best.width < width ? item.width > best.width : item.width >= width && item.width < best.width)) best = item;
        }
        // An empty set gives null; a null name becomes "image", and {ext} is always png.
        return best == null ? null : ConnectivityInfo.toUrl(best.url.replace("{width}", String.valueOf(width))
                .replace("{height}", String.valueOf(height)).replace("{name}", name != null ? name : "image").replace("{ext}", "png"));
    }
}
