/*
 * A single shared instance holds the show and post lists for the full player. It also builds a
 * GenericListAdapter in video mode from the posts. setupList clears the listener and posts and
 * returns null for the live player; for any other type it stores the listener and type and returns
 * a new adapter filled with a copy of the current posts. setPosts has to run before setupList for
 * items to appear, because the adapter is not updated by later setPosts calls.
 */
package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.MiniPlayerView;

import java.util.ArrayList;

public class FullPlayerUtils {
    private static FullPlayerUtils instance;

    private ArrayList<ShowModel> shows;
    private ArrayList<PostModel> posts;
    private GenericListAdapter.GenericListListener listener;
    private GenericListAdapter adapter;
    private MiniPlayerView.PlayerType playerType;

    private FullPlayerUtils() {
    }

    /**
     * Throws unless a listener is set. Each call builds a new adapter, replaces the field and
     * fills it with the posts stored at that moment.
     */
    private GenericListAdapter getAdapter(Context context) {
        if (listener == null) {
            throw new NullPointerException("Listener cannot be null. Set OnPostsClickListener first");
        }
        adapter = new GenericListAdapter(context, -1, null, PageModel.Type.VIDEOS, listener);
        onUpdated(posts);
        return adapter;
    }

    public static FullPlayerUtils getInstance() {
        if (instance == null) {
            instance = new FullPlayerUtils();
        }
        return instance;
    }

    private void onUpdated(ArrayList<PostModel> posts) {
        if (posts != null) {
            // ArrayList.clone makes a shallow copy, so later changes to the stored list do not
            // change the adapter's list. The post objects themselves are still shared. A null list
            // leaves the adapter with no items set.
            adapter.setItems((ArrayList<PostModel>) posts.clone());
        }
    }

    private void setPlayerType(MiniPlayerView.PlayerType playerType) {
        this.playerType = playerType;
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }

    public ArrayList<ShowModel> getShows() {
        return shows;
    }

    public void setListener(GenericListAdapter.GenericListListener listener) {
        this.listener = listener;
    }

    public void setPosts(final ArrayList<PostModel> posts) {
        this.posts = posts;
    }

    public void setShows(ArrayList<ShowModel> shows) {
        this.shows = shows;
    }

    /**
     * The live-player branch clears the listener and posts but leaves the shows list untouched.
     */
    public GenericListAdapter setupList(Context context, GenericListAdapter.GenericListListener listener, MiniPlayerView.PlayerType playerType) {
        if (playerType == MiniPlayerView.PlayerType.LIVEPLAYER) {
            this.listener = null;
            posts = null;
            return null;
        }
        setListener(listener);
        setPlayerType(playerType);
        return getAdapter(context);
    }
}
