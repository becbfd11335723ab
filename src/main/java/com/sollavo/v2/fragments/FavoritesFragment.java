/*
 * Shows the user's favourites as rows, one row per item from FavoritesManager, using its title,
 * subtitle and image URL in the manager's order. createAdapter builds the adapter, and showRows
 * fills it and reports whether there was nothing to show. The message for the empty case comes
 * from getEmptyTextId.
 */
package com.sollavo.v2.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.models.PageModel;
import com.sollavo.v2.adapter.home.RowsAdapter;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * The favourites tab: the shows, songs and stations the user liked.
 */
public class FavoritesFragment extends StoredRowsFragment {

    private RowsAdapter adapter;

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.FAVORITES;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        adapter = new RowsAdapter(false, null);
        return adapter;
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.favorites_empty;
    }

    @Override
    protected boolean showRows() {
        // The rows are rebuilt from the manager's current list each time this runs, so they match
        // its contents at that moment.
        ArrayList<FavoritesManager.IFavoriteModel> favorites = FavoritesManager.getInstance().getFavorites();
        ArrayList<RowsAdapter.Row> rows = new ArrayList<>();
        for (FavoritesManager.IFavoriteModel favorite : favorites) {
            rows.add(new RowsAdapter.Row(favorite.getTitle(), favorite.getSubtitle(), favorite.getImageUrl()));
        }
        adapter.setRows(rows);
        // Returns true when there are no favourites.
        return favorites.isEmpty();
    }
}
