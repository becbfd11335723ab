package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.nobexinc.v2.rc.R;

/**
 * A tab that lists what the app keeps on the device (favourites, reminders, recent shows): a list
 * with an empty text, read again each time the tab shows, since it changes on other screens.
 */
public abstract class StoredRowsFragment extends BaseFragment {

    protected RecyclerView rowsList;
    private TextView emptyView;

    protected abstract RecyclerView.Adapter<?> createAdapter();

    protected abstract int getEmptyTextId();

    /**
     * Fills the adapter from the stored items; returns whether there are none.
     */
    protected abstract boolean showRows();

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
        rowsList.setAdapter(createAdapter());
        emptyView = view.findViewById(R.id.rowsEmpty);
        emptyView.setText(getEmptyTextId());
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshRows();
    }

    protected void refreshRows() {
        emptyView.setVisibility(showRows() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void retryMainModelRequest() {
        refreshRows();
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
