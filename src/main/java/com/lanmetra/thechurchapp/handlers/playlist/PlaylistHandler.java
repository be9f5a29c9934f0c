/*
 * A media playlist handler. The items come from JSON, or from the player through
 * createHandlerForLoadedPlaylist. PlaylistFragment lists their titles and hands a tapped row's
 * position to MediaPlayback.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaPlayback;

import java.util.ArrayList;
import java.util.List;

/** A list of media items (given in "items" or loaded from "feedUrl" as {"items":[...]}); tapping one plays it. */
public class PlaylistHandler extends NavigationHandler {
    @Expose
    public List<PlaylistItem> items = new ArrayList<>();
    @Expose
    public String feedUrl;

    /** The playlist the player holds now. */
    public static PlaylistHandler createHandlerForLoadedPlaylist() {
        PlaylistHandler handler = new PlaylistHandler();
        // A new list holding the player's current items, so later changes to the player's list
        // leave this handler unchanged.
        handler.items = new ArrayList<>(MediaPlayback.getInstance().getPlaylist());
        return handler;
    }

    public void navigate(Context context) {
        NavigationHandler.navigate(this, context);
    }

    @Override
    public Uri getFeedUri() {
        // Parsed on each call; null when no feedUrl was given.
        return feedUrl != null ? Uri.parse(feedUrl) : null;
    }

    @Override
    protected HandlerFragment createFragment() {
        return new PlaylistFragment(this);
    }

    public static class PlaylistFragment extends HandlerFragment {
        public PlaylistFragment() {}

        PlaylistFragment(PlaylistHandler handler) {
            super(handler);
        }

        @Override
        public int getLayoutResourceId() {
            return R.layout.playlist;
        }

        @Override
        public void initializeContent() {
            // The superclass setup runs first. The titles are then listed in item order, so a
            // row's position equals the item's index.
            super.initializeContent();
            List<PlaylistItem> items = ((PlaylistHandler) handler).items;
            List<String> titles = new ArrayList<>();
            for (PlaylistItem item : items) titles.add(item.title);
            ListView list = getView().findViewById(R.id.playlist_items);
            list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
            // autoStart is set before the playlist is handed over, so playback begins at once.
            // Tapping the third row passes index 2 with this handler's own list.
            list.setOnItemClickListener((parent, view, position, id) -> {
                MediaPlayback playback = MediaPlayback.getInstance();
                playback.autoStart = true;
                playback.setPlaylistAndIndex(items, position, false);
            });
        }
    }

    /**
     * The creator Android uses to rebuild the handler from a Parcel.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.HandlerCreator();
}
