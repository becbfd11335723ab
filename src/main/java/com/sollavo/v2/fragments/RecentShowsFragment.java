/*
 * Lists the posts from PreferenceSettings' recent list that have a show, newest first. Tapping a
 * post writes it to the recent list again, which moves it to the front. It then opens the expanded
 * player with the intent from HomeFragment.getPlayerIntent, through the hosting
 * PlayerBaseActivity.
 */
package com.sollavo.v2.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * The recent-shows tab: the posts with a show that were opened last, the newest first. A post
 * opens in the expanded player.
 */
public class RecentShowsFragment extends StoredRowsFragment implements GenericListAdapter.GenericListListener {

    private GenericListAdapter adapter;

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECENTSHOWS;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        adapter = new GenericListAdapter(getActivity(), getDrawerItemType(), this);
        return adapter;
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.recent_shows_empty;
    }

    @Override
    protected boolean showRows() {
        ArrayList<PostModel> recentShows = new ArrayList<>();
        // Posts without a show are skipped. The others keep the stored order, newest first.
        for (PostModel post : PreferenceSettings.getInstance().getRecentPosts()) {
            if (post.getShow() != null) {
                recentShows.add(post);
            }
        }
        adapter.setItems(recentShows);
        // Returns true when no stored post has a show.
        return recentShows.isEmpty();
    }

    @Override
    public void onItemClick(Model model, int position) {
        PostModel post = (PostModel) model;
        // Writing the post again moves it to the top, so the next time the rows are shown it is
        // listed first.
        PreferenceSettings.getInstance().writePostToRecentList(post);
        PlayerBaseActivity parent = (PlayerBaseActivity) getActivity();
        // The cast assumes the host activity is a PlayerBaseActivity. The push-up transition is
        // the same one the home and schedule tabs use.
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
}
