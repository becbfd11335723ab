/*
 * Shows the home feed. The feed is requested from the "feed" endpoint and kept in feedModel, so a
 * view created again reuses it without fetching again. A successful response hides the loading
 * spinner and the error view and passes the feed to the section adapter. A failure shows an error
 * only when no feed has ever arrived. While resumed, the fragment listens for current-show and
 * playing-song notifications and marks the live show and the playing song. Clicking a tile or the
 * hero starts an activity through the hosting PlayerBaseActivity, with a push-up animation.
 */
package com.sollavo.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.adapter.home.HomeTilesAdapter;
import com.sollavo.v2.adapter.home.SectionHomeAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.nobexinc.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home tab: the station server's home feed as a hero and sections of tiles. A list tile opens
 * its list, a show tile and the hero play their show; the tile of the current show is marked.
 */
public class HomeFragment extends BaseFragment implements HomeTilesAdapter.OnItemClickListener, ModelRequest.ResponseHandler {

    private RecyclerView homeList;
    private SectionHomeAdapter adapter;
    private View loadingView;
    /** The last feed fetched; null until the first one arrives. */
    private FeedModel feedModel;

    /**
     * Opens the expanded player playing the show.
     */
    static Intent getPlayerIntent(Context context, ShowModel show) {
        // The extras are read by ExpandedPlayerActivity under these literal keys. They ask it to
        // start playing at once and not to act as the home screen.
        Intent intent = new Intent(context, ExpandedPlayerActivity.class);
        intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", true);
        intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", show);
        intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
        return intent;
    }

    /**
     * Opens the expanded player playing the post's show, with the post's date and play mode.
     */
    static Intent getPlayerIntent(Context context, PostModel post) {
        // Starts from the show intent and adds the post's details. The date is added only when the
        // post has a calendar; the continuous-play flag and the source are always added.
        Intent intent = getPlayerIntent(context, post.getShow());
        if (post.getCalendar() != null) {
            intent.putExtra("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(post.getCalendar()));
        }
        intent.putExtra("continuousPlay", post.isContinuousPlay());
        intent.putExtra("source", post.getSource());
        return intent;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }

    @Override
    public RecyclerView getScrollView() {
        return homeList;
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        homeList = view.findViewById(R.id.homeList);
        homeList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SectionHomeAdapter(getActivity(), getLifecycle());
        adapter.setOnItemClickListener(this);
        // The first ad permission comes from whether the page is visible now; setMenuVisibility
        // changes it later.
        adapter.setAllowAdRequest(isActuallyVisible);
        homeList.setAdapter(adapter);
        loadingView = view.findViewById(R.id.loadingProgressBar);

        // A feed fetched before is shown at once with no spinner. Only a view that has never had a
        // feed sends the request.
        if (feedModel != null) {
            loadingView.setVisibility(View.GONE);
            adapter.setFeeds(feedModel, true);
        } else {
            requestFeed();
        }
    }

    private void requestFeed() {
        // The response is parsed into a FeedModel and delivered to this fragment's onSuccess or
        // onFailure.
        new ModelRequest("feed") {
            @Override
            protected Model parseModel(JSONObject json) throws JSONException {
                return new FeedModel(json);
            }
        }.send(this);
    }

    @Override
    public void onSuccess(ModelRequest request, Model model) {
        Logger.logD(TAG + ": Home feed fetched");
        // Each success replaces the stored feed and hides the error view, so a successful retry
        // clears an earlier error.
        feedModel = (FeedModel) model;
        loadingView.setVisibility(View.GONE);
        hideErrorContainer();
        adapter.setFeeds(feedModel, true);
    }

    @Override
    public void onFailure(ModelRequest request, Throwable err, String message) {
        // A failed refetch keeps the feed shown.
        if (feedModel == null) {
            // getString needs an attached fragment, so an empty message is used when the fragment
            // is not added.
            showErrorMessage(isAdded() ? getString(R.string.connection_error_message) : "");
        }
    }

    @Override
    protected void retryMainModelRequest() {
        // The retry sends the same feed request again.
        requestFeed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listeners are registered in onResume and removed in onPause with the same keys, so
        // notifications arrive only while the fragment is resumed.
        SollavoDataStore.getInstance().registerListener(this, "CURRENT_SHOW_NOTIFICATION");
        SollavoDataStore.getInstance().registerListener(this, "PLAYING_SONGS_NOTIFICATION");
        refreshMiniPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, "CURRENT_SHOW_NOTIFICATION");
        SollavoDataStore.getInstance().unregisterListener(this, "PLAYING_SONGS_NOTIFICATION");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Assumes setupCreatedView ran and created the adapter.
        adapter.removeObserver();
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        // The hero ad is requested only while this page is the visible one.
        if (adapter != null) {
            // setMenuVisibility can be called before the view exists, when there is no adapter
            // yet; the setting is then taken from isActuallyVisible in setupCreatedView.
            adapter.setAllowAdRequest(visible);
        }
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isPlaying) {
        // The marks follow the station's live show, whatever show is being played.
        if (adapter != null) {
            // The show argument is not used. The mark comes from the base class's mLiveShow field,
            // while the song mark follows the song argument.
            adapter.setCurrentShow(mLiveShow);
            adapter.setPlayingSong(song);
        }
    }

    @Override
    public void notifiedModelFetched(String key, Object value) {
        // The base keeps the new current show; the marks follow it.
        if (key.equals("CURRENT_SHOW_NOTIFICATION")) {
            // Only the current-show key triggers a refresh here; any other key is ignored.
            refreshMiniPlayer();
        }
    }

    @Override
    public void notifiedModelFetchFailed(String key, Throwable error) {
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
    }

    @Override
    public void searchProcessing(String activeSearchDeep) {
        // The search is applied only while this page is visible and has an adapter.
        if (isActuallyVisible && adapter != null) {
            adapter.search(activeSearchDeep);
        }
    }

    @Override
    public void onTileClick(TileModel model, int position, View tileView) {
        if (model == null) {
            return;
        }
        // A list tile opens the premium podcasts screen with the tile's title, subtitle, image and
        // source and the SKU "sub1", and saves the source as the last selected one. Any other tile
        // opens the player only if it has a show, so a tile with no show does nothing.
        if (model.getType() == TileModel.Type.LIST) {
            Intent intent = new Intent(getActivity(), PremiumPodcastsActivity.class);
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, model.getTitle());
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, model.getSubtitle());
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, model.getImageUrl());
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, model.getSource());
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, "sub1");
            PreferenceSettings.getInstance().setLastSelectedSources(model.getSource());
            startFromHome(intent);
        } else if (model.getShow() != null) {
            startFromHome(getPlayerIntent(getActivity(), model.getShow()));
        }
    }

    @Override
    public void onLongTileClick(TileModel model, int position, View tileView) {
        // Tiles have no long-click action.
    }

    @Override
    public void onHeroClick(ShowModel model, View showView) {
        if (model != null) {
            startFromHome(getPlayerIntent(getActivity(), model));
        }
    }

    private void startFromHome(Intent intent) {
        // The cast assumes the host activity is a PlayerBaseActivity; any other host throws
        // ClassCastException.
        PlayerBaseActivity parent = (PlayerBaseActivity) getActivity();
        parent.startActivity(intent, null, true, false, false);
        parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
    }
}
