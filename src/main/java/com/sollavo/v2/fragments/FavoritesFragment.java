package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.adapter.home.RowsAdapter;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * The favourites tab: the shows, songs and stations the user liked.
 */
public class FavoritesFragment extends BaseFragment {

    private RecyclerView rowsList;
    private TextView emptyView;
    private RowsAdapter adapter;

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.FAVORITES;
    }

    @Override
    public RecyclerView getScrollView() {
        return rowsList;
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rows_home, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        rowsList = view.findViewById(R.id.rowsList);
        rowsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RowsAdapter(false, null);
        rowsList.setAdapter(adapter);
        emptyView = view.findViewById(R.id.rowsEmpty);
        emptyView.setText(R.string.favorites_empty);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Likes are given in the players, so the list is read again each time.
        showFavorites();
    }

    private void showFavorites() {
        ArrayList<FavoritesManager.IFavoriteModel> favorites = FavoritesManager.getInstance().getFavorites();
        ArrayList<RowsAdapter.Row> rows = new ArrayList<>();
        for (FavoritesManager.IFavoriteModel favorite : favorites) {
            rows.add(new RowsAdapter.Row(favorite.getTitle(), favorite.getSubtitle(), favorite.getImageUrl()));
        }
        adapter.setRows(rows);
        emptyView.setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void retryMainModelRequest() {
        showFavorites();
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isPlaying) {
    }

    @Override
    public void notifiedModelFetched(String key, Object value) {
    }

    @Override
    public void notifiedModelFetchFailed(String key, Throwable error) {
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
    }

    @Override
    public void searchProcessing(String activeSearchDeep) {
    }
}
