package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * The recent-shows tab: the posts with a show that were opened last, the newest first. A post
 * opens in the expanded player.
 */
public class RecentShowsFragment extends BaseFragment implements GenericListAdapter.GenericListListener {

    private RecyclerView rowsList;
    private TextView emptyView;
    private GenericListAdapter adapter;

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECENTSHOWS;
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
        adapter = new GenericListAdapter(getActivity(), getDrawerItemType(), this);
        rowsList.setAdapter(adapter);
        emptyView = view.findViewById(R.id.rowsEmpty);
        emptyView.setText(R.string.recent_shows_empty);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows are opened on the other tabs, so the list is read again each time.
        showRecentShows();
    }

    private void showRecentShows() {
        ArrayList<PostModel> recentShows = new ArrayList<>();
        for (PostModel post : PreferenceSettings.getInstance().getRecentPosts()) {
            if (post.getShow() != null) {
                recentShows.add(post);
            }
        }
        adapter.setItems(recentShows);
        emptyView.setVisibility(recentShows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(Model model, int position) {
        PostModel post = (PostModel) model;
        PreferenceSettings.getInstance().writePostToRecentList(post);
        PlayerBaseActivity parent = (PlayerBaseActivity) getActivity();
        parent.startActivity(HomeFragment.getPlayerIntent(parent, post), null, true, false, false);
        parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    @Override
    public void onItemClick(Model model, View view, int position) {
    }

    @Override
    public void showToast(String text) {
    }

    @Override
    public void setPodcastsResult(String result) {
    }

    @Override
    protected void retryMainModelRequest() {
        showRecentShows();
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
