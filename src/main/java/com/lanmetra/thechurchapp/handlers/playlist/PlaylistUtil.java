/*
 * Converts playlists between JSON and PlaylistItem lists with a plain Gson, reads the older XML
 * form into items, and compares two playlists by identifier in order. PlaylistItem and
 * PlaylistLibrary build their Gson from the same builder, so JSON saved by one reads back the same
 * in the others.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.util.Log;
import android.util.Xml;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class PlaylistUtil {
    /**
     * A fresh builder with default settings on each call, so callers cannot change each other's
     * configuration.
     */
    public static GsonBuilder getGsonBuilderForPlaylist() {
        return new GsonBuilder();
    }

    /** "null" for a null list. */
    public static String playlistToJson(List playlist) {
        return getGsonBuilderForPlaylist().create().toJson(playlist);
    }

    public static ArrayList<PlaylistItem> playlistFromJson(String json) {
        // The TypeToken keeps the element type, so Gson builds PlaylistItem objects rather than
        // maps. A JSON "null" gives null.
        return getGsonBuilderForPlaylist().create().fromJson(json, new TypeToken<ArrayList<PlaylistItem>>() {}.getType());
    }

    /**
     * The older saved form: &lt;playlist&gt;&lt;item id title subtitle image&gt;&lt;media url format video
     * duration/&gt;...&lt;/item&gt;...&lt;/playlist&gt;.
     */
    public static ArrayList<PlaylistItem> deserializePlaylistFromLegacyXML(String xml) {
        ArrayList<PlaylistItem> playlist = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // Looks only at start tags: each item tag opens a new item, and each media tag adds a
            // variant to the most recent item.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("item")) {
                    PlaylistItem item = new PlaylistItem();
                    item.id = parser.getAttributeValue(null, "id");
                    item.title = parser.getAttributeValue(null, "title");
                    item.subtitle = parser.getAttributeValue(null, "subtitle");
                    item.image = parser.getAttributeValue(null, "image");
                    item.media = new MediaSet();
                    playlist.add(item);
                } else if (parser.getName().equals("media") && !playlist.isEmpty()) {
                    MediaSet.MediaItem media = new MediaSet.MediaItem();
                    media.url = parser.getAttributeValue(null, "url");
                    String format = parser.getAttributeValue(null, "format");
                    // The format must match a MediaFormat constant name exactly; otherwise valueOf
                    // throws and reading stops.
                    media.format = format != null ? MediaSet.MediaFormat.valueOf(format) : null;
                    // A missing video attribute parses as false, so the variant counts as audio. A
                    // missing duration gives 0.
                    media.video = Boolean.parseBoolean(parser.getAttributeValue(null, "video"));
                    String duration = parser.getAttributeValue(null, "duration");
                    media.duration = duration != null ? Float.parseFloat(duration) : 0;
                    playlist.get(playlist.size() - 1).media.items.add(media);
                }
            }
        } catch (Exception e) {
            // Any error ends the read, but the items built so far are still returned, including
            // one whose media stopped the parse.
            Log.e("PlaylistUtil", "Unreadable legacy playlist: " + e);
        }
        return playlist;
    }

    /** The same items (by identifier) in the same order. */
    public static boolean comparePlaylist(List first, List second) {
        // Different sizes fail at once. Otherwise items are compared pairwise by identifier, so
        // the same items in another order do not match.
        if (first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++) {
            if (!((PlaylistItem) first.get(i)).matches((PlaylistItem) second.get(i))) return false;
        }
        return true;
    }
}
