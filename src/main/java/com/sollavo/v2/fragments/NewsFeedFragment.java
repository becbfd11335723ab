/*
 * Shows feed posts in a pull-to-refresh RecyclerView, with data taken from SollavoDataStore under
 * a key built from getNotificationType() + getPageSourceValue() + getFilterValue(). onResume
 * registers the fragment as a listener for that key and shows any posts the store already has.
 * onPause unregisters it. Fetch results arrive in notifiedModelFetched, which passes posts to
 * setPosts and client features to setupAdapter. setupAdapter decides whether the list shows the
 * plain GenericListAdapter or a FeedNativeAdsAdapter that wraps it and mixes in native ads. After
 * each setPosts, openNeededItem looks for a post whose click URL equals searchDeep, opens it and
 * scrolls to it.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.decoration.ActivityItemDecoration;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * Feed Fragment that presents declared feed page feed info.
 *
 */
public class NewsFeedFragment extends BaseFragment implements GenericListAdapter.GenericListListener {

    /** News feed list view instance */
    protected RecyclerView mRecyclerView;

    /** Generic view adapter instance */
    protected GenericListAdapter mAdapter;

    /**
     * Latest posts model shown in the list. It is null until the first delivery. setPosts compares
     * against it to skip repeated adapter updates, and the fetch callbacks check whether it is
     * empty before showing an error.
     */
    private PostsModel mPosts;

    /** List layout manager instance */
    private LinearLayoutManager mLayoutManager;

    /** Native ads adapter instance. Wrapping content adapter */
    protected FeedNativeAdsAdapter adapterWrapper;

    /** Layout holding button that whether appears when in the news feed list top new stories appeared */
    private View mNewStoriesButton;

    /** Refresh view instance */
    private SwipeRefreshLayout mPullToRefreshView;

    /** Progress bar view instance */
    private View mLoadingView;

    /** If true using large image view layout. Small is used in the activity feed */
    boolean useLargeImage = true;

    /** Current AdsModel if present */
    AdsModel adsModel;

    /** Current page features model. Lists fore many params */
    ClientFeaturesModel featuresModel;

    /** Flag - if the is any ad in list */
    boolean adExistsInList;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.newsfeed_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View createdView, Bundle savedInstanceState) {
        // The return value of getPosts is ignored here. The refreshing spinner is stopped only in
        // notifiedModelFetched or notifiedModelFetchFailed.
        mPullToRefreshView = (SwipeRefreshLayout)createdView.findViewById(R.id.newsFeedListViewRefresh);
        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.accent));
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), true);
                AnalyticsHelper.refreshContentEvent(NewsFeedFragment.class);
            }
        });

        mRecyclerView = (RecyclerView) createdView.findViewById(R.id.newsFeedListView);
        // The same anonymous subclass is built again in onResume and replaces this one there, so
        // any change to it must be made in both places.
        mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false; // no automatic scrolling to a child's rectangle
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Activity pages get a divider and small images. useLargeImage has to be set before
        // setupAdapter runs, because FeedNativeAdsAdapter is built with it and it selects which
        // native unit ID is checked.
        if (getDrawerItemType() == PageModel.Type.ACTIVITY) {
            Drawable divier = ContextCompat.getDrawable(getContext(), R.drawable.drawer_divider);
            mRecyclerView.addItemDecoration(new ActivityItemDecoration(getContext(), 0, divier));
            useLargeImage = false;
        }
        // Features can still be null at this point. setupAdapter then attaches no adapter, and the
        // list stays without one until CLIENT_FEATURES_NOTIFICATION arrives.
        featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        setupAdapter();

        mLoadingView = createdView.findViewById(R.id.loadingProgressBar);
        mNewStoriesButton = createdView.findViewById(R.id.newsfeedNewStoriesButton);
        // Tapping the button smooth-scrolls to the first row and hides the button.
        mNewStoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecyclerView.smoothScrollToPosition(0);
                v.setVisibility(View.GONE);
            }
        });

        // The button is hidden whenever the list can no longer scroll upward, which is when it is
        // at the top.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!recyclerView.canScrollVertically(-1)) {
                    mNewStoriesButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     *  Sets up graphical content adapter - GeneralListAdapter
     *  Handles list type and ad type.
     */
    private void setupAdapter() {
        // Does nothing while features are null. notifiedModelFetched calls it again once features
        // arrive.
        if (featuresModel != null) {
            // The content adapter is created only once and reused on later calls. A new ad
            // wrapper, however, is created on every call that finds an ads model.
            if (mAdapter == null) {
                mAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
            }
            adsModel = featuresModel.getFeatureAds();
            // Stays true when there is no ads model, so in that case the plain adapter is
            // attached.
            boolean hasNoAd = true;
            if (adsModel != null) {
                hasNoAd = false;
                // A non-empty advanced native ad string selects this mode. In it the wrapper is
                // used without checking unit IDs, and ad requests are allowed only while the
                // fragment is actually visible.
                final boolean IS_DFP = !TextUtils.isEmpty(adsModel.getAdvancedNativeAd());
                adapterWrapper = new FeedNativeAdsAdapter(useLargeImage, featuresModel);
                int startPosition;
                int frequency;
                // Playlist pages read the playlist start position and frequency, and every other
                // page reads the activity values.
                if (this instanceof PlaylistFragment) {
                    startPosition = adsModel.getPlaylistNativeStartPosition();
                    frequency = adsModel.getPlaylistNativeFrequency();
                } else {
                    startPosition = adsModel.getActivityNativeStartPosition();
                    frequency = adsModel.getActivityNativeFrequency();
                }
                adapterWrapper.setNoOfDataBetweenAds(frequency);
                adapterWrapper.setAdStartPosition(startPosition);
                adapterWrapper.setAdapter(mAdapter);
                // Outside that mode, ads appear only if the unit ID for the chosen image size is
                // non-null. For example, an activity page with small images and a null
                // getNativeUnitId() falls back to the plain adapter.
                if (!IS_DFP) {
                    if (!useLargeImage) {
                        hasNoAd = adsModel.getNativeUnitId() == null;
                    } else {
                        hasNoAd = adsModel.getNativeIdLarge() == null;
                    }
                } else {
                    adapterWrapper.setCanRequestAd(isActuallyVisible);
                }
            }
            // adExistsInList records which adapter is attached. openNeededItem relies on it to
            // turn a post index into a list position.
            if (hasNoAd) {
                adExistsInList = false;
                mRecyclerView.setAdapter(mAdapter);
            } else {
                adExistsInList = true;
                mRecyclerView.setAdapter(adapterWrapper);
            }
        }
    }

    /**
     * Calls onclick after given time interval
     * for simulation user click on news feed item
     * @param position position of the news feed item to be clicked of
     */
    public void callOnClick(final int position) {
        // Only scrolls, after a 300 ms delay posted on the list. The position is a list position,
        // so it counts ad rows when the ad wrapper is attached.
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
               mRecyclerView.scrollToPosition(position);
            }
        }, 300);
    }

    /**
     * Search needed item in list.
     *
     * If item exists by deep link model, simulation click on this item
     */
    private void openNeededItem()
    {
        // Playlist pages never open deep-linked items.
        if(this instanceof PlaylistFragment) return;
        // Called before searchDeep is read below.
        getUniquePayload();

        try{
            // Runs only when there is at least one post and searchDeep is non-empty.
            if(mPosts != null && mPosts.getPosts().size() > 0 && !TextUtils.isEmpty(searchDeep))
            {
                // Linear scan that handles only the first post whose click URL matches, because of
                // the return further down.
                for (int i = 0; i < mPosts.getPosts().size(); i++) {
                    PostModel post = mPosts.getPosts().get(i);
                    String data = post.getClickURL();
                     if(TextUtils.equals(data,searchDeep)){
                        // The item is opened at once. Only the scroll is deferred.
                        onItemClick(post, i);
                        final int position = i;
                        // The background thread's only job is to post the scroll back to the UI
                        // thread through the activity.
                        Thread t  = new Thread(new Runnable(){
                            public void run(){
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                         if (!adExistsInList) {
                                            callOnClick(position);
                                        } else {
                                            // With ads in the list, the post index is shifted by
                                            // getAdCount. For example, index 5 with getAdCount
                                            // returning 2 scrolls to position 7.
                                            callOnClick(position + adapterWrapper.getAdCount(position));
                                        }
                                    }
                                });
                            }
                        });
                        t.start();
                        // Clearing searchDeep stops later setPosts calls from reopening the same
                        // item.
                        searchDeep = null;
                        return;
                    }
                }
            }
        }catch (Exception ex)
        {
            // Any exception in the search is printed and swallowed, and the list stays as it is.
            ex.printStackTrace();
        }
    }

    /**
     * Sets actual feed posts model
     * Sync model with list of posts (copies the fresh model data
     * to the list wrapping model)
     * @param posts list model object
     */
    private void setPosts(PostsModel posts) {
        // A model equal to the current one is skipped, so the adapter is not reset. The adapter
        // receives a shallow clone of the list.
        if(posts != null && !posts.equals(mPosts)) {
            Logger.logD("Setting posts");
            mPosts = posts;
            hideErrorContainer();
            // the adapter gets its own copy of the posts list
            mAdapter.setItems((ArrayList) mPosts.getPosts().clone());
        }
        // A null model shows the loading view. onResume passes null when the store has no posts
        // yet.
        if(posts != null) {
            mLoadingView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        // Runs on every call, even when the posts did not change.
        openNeededItem();
    }

    @Override
    protected void hideErrorContainer() {
        // The list container and the error container are shown in turn. Showing an error hides the
        // pull-to-refresh list, and hiding the error brings it back.
        mPullToRefreshView.setVisibility(View.VISIBLE);
        super.hideErrorContainer();
    }

    @Override
    protected void showErrorMessage(String errorMessage) {
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(errorMessage);
    }

    @Override
    public void notifiedModelFetchFailed(String notificationType, Throwable error) {
        mPullToRefreshView.setRefreshing(false);
        // On failure, posts that are already shown stay visible. The connection error appears only
        // when the list is null or empty.
        if(mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
            String errorString = "";
            // Resources are read only while the fragment is attached. Otherwise an empty message
            // is shown.
            if(isAdded()) {
                errorString = getResources().getString(R.string.connection_error_message);
            }
            showErrorMessage(errorString);
        }
    }

    @Override
    public void notifiedModelFetched(String notificationType, Object model) {
        Logger.logD(TAG + "Posts? fetched - " + notificationType);
        // The key must equal the one registered in onResume, so deliveries for other sources or
        // filters are ignored.
        if(notificationType.equals(getNotificationType() + getPageSourceValue() + getFilterValue())) {
            Logger.logD("Got posts - " + notificationType);
            setPosts((PostsModel)model);
            mPullToRefreshView.setRefreshing(false);
            // A successful fetch that returns no posts shows the content error instead of the
            // connection error.
            if(mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
                String errorString = "";
                if(getActivity() != null && isAdded()) {
                    errorString = getResources().getString(R.string.generic_content_error_message);
                }
                showErrorMessage(errorString);
            } else {
                hideErrorContainer();
            }
        } else if(notificationType.equals("CLIENT_FEATURES_NOTIFICATION")) {
            // Only the first features model is used. Later deliveries are ignored once
            // featuresModel is set.
            if(featuresModel == null) {
                Logger.logD(TAG + " ClientFeatures fetched");
                featuresModel = (ClientFeaturesModel) model;
                // setupAdapter needs a context and the list view, so it runs only while the
                // fragment is added.
                if (isAdded()) {
                    setupAdapter();
                }
            }
        }
    }

    @Override
    protected void retryMainModelRequest() {
        // Resends the request under the same key that this fragment listens on.
        SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue() + getFilterValue());
    }

    /**
     * Returns posts notification type for current feed
     * @return posts notification type
     */
    protected String getNotificationType() {
        // Key prefix for this feed. Subclasses override it, and it is always joined with the page
        // source and filter values.
        return "NEWSFEED_POSTS_NOTIFICATION";
    }

    /**
     * Returns posts noun type for current feed
     * @return posts noun type
     */
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.NEWSFEED;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        // ACTIVITY makes setupCreatedView use the divider and small images.
        return PageModel.Type.ACTIVITY;
    }

    @Override
    public void refreshPage(ShowModel newShow, SongModel selectedSong, boolean forceProgramGuideReload) {}

    @Override
    public RecyclerView getScrollView() {
        return mRecyclerView;
    }

    @Override
    public void onItemClick(Model model, int position) {
        // SONG posts open nothing and only log analytics. Every other type opens WebActivity with
        // the click URL, and the title falls back to that URL when it is null.
        PostModel post = (PostModel)model;
        if(post ==  null) {
            return;
        }
        String title = post.getTitle();
        if(title == null) {
            title = post.getClickURL();
        }
        boolean openWeb = !(post.getType() == PostModel.Type.SONG);
        boolean isVideo = post.getType() == PostModel.Type.VIDEO;
        // Playback is paused before a video post opens.
        if(isVideo) {
            PlaybackServiceHelper.pause(getActivity().getApplicationContext());
        }
        if(openWeb) {
            Intent webIntent = WebActivity.getWebActivityIntent(getActivity(), post.getClickURL(), title, false, false, isVideo);
            ((PlayerBaseActivity)getActivity()).startActivity(webIntent, null, true, false, false);
        }
        // Analytics are logged for every non-null post, opened or not.
        AnalyticsHelper.activityItemSelected(position);
    }

    @Override
    public void onItemClick(Model model, View view, int position) {

    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters the same key that onResume registered.
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh layout manager is set on each resume, with the same no-auto-scroll rule as in
        // setupCreatedView; it takes over the list's scroll position.
        Parcelable listState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false; // no automatic scrolling to a child's rectangle
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Restores the scroll position that was saved from the previous layout manager.
        mLayoutManager.onRestoreInstanceState(listState);

        // The listener is registered first. The cached posts read next may be null, and in that
        // case setPosts shows the loading view until a delivery arrives.
        SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
        PostsModel posts = SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false);
        setPosts(posts);
        AnalyticsHelper.reportClosePost();
        Log.e("Testing", "NewsFeedFragment. Opened tab is" + this.getClass().getName());
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Ad requests follow menu visibility. Before an ad wrapper exists, this has no effect.
        if(adapterWrapper != null){
            adapterWrapper.setCanRequestAd(menuVisible);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The close-post report is also sent in onResume.
        AnalyticsHelper.reportClosePost();
    }

    @Override
    public void showToast(String text) {}

    @Override
    public void searchProcessing(String query) {}

    @Override
    public void setPodcastsResult(String query) {
    }

    @Override
    public void setParentSearchView(SearchView searchView) {}

}
