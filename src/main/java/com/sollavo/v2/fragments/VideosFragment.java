/*
 * Shows a refreshable list of video posts that SollavoDataStore delivers through listener keys,
 * with optional category filters, text search and voice search over the same data. Each key is the
 * notification type plus the page source plus either the selected filter type or getFilterValue().
 * onResume registers the key for the current filter and loads cached posts, and onPause
 * unregisters it. notifiedModelFetched and the clear-filter and pull-to-refresh handlers feed
 * results into setVideos, which stores them in _videos and pushes copies to the adapter. When
 * there is no connection, setVideos rebuilds the list from recently opened posts whose shows are
 * downloaded.
 */
package com.sollavo.v2.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also acts as the adapter's click listener, the swipe-refresh listener and the click listener for
 * the clear-filters button, so every list tap, pull and button press comes back here.
 */
public class VideosFragment extends BaseFragment implements GenericListAdapter.GenericListListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Strips the leading run of characters that are neither ASCII letters nor Hebrew letters (alef
     * to tav), so that for example "01. News" is compared as "News" in both text and voice search.
     */
    private final static String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05D0-\u05EA]+";
    /**
     * Set in onAttach only when the host is a PlayerBaseActivity and cleared in onDetach, so the
     * methods that use it either check it for null or run while the fragment is attached.
     */
    protected PlayerBaseActivity parent;
    private RecyclerView videosList;
    /**
     * The last posts model received. Search, filters and the bottom playlist all read it, and the
     * offline branch of setVideos clears and refills it.
     */
    private PostsModel _videos;
    /**
     * Selected filter type. An empty value means the default listener key is active. Any other
     * value is the suffix of the filtered listener key, and update() also treats the literal
     * "null" as no filter.
     */
    private String filterType;
    private int selectedFilterPosition;
    private Button clearFilters;
    private GenericListAdapter videosAdapter;
    private SwipeRefreshLayout swipe;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private boolean isAtatchedToParent;
    /**
     * Becomes false only when a filtered fetch returns no posts. retryMainModelRequest then drops
     * the filter and goes back to the default key instead of resending the empty filtered request.
     */
    private boolean isFilterdFound;
    private SearchView searchView;
    private View mProgressBar;
    /**
     * Lets a subclass or caller turn off the category view, so that isOndemandCategory() returns
     * false even when client features enable on-demand categories.
     */
    private boolean isOnDemandCategorySupported = true;

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View rootView, Bundle savedInstanceState) {
        // Wires the list, adapter, clear-filters button and pull-to-refresh. These views must
        // exist before onStart and onResume, which use clearFilters, the adapter and the swipe
        // layout.
        videosList = (RecyclerView) rootView.findViewById(R.id.videosList);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        videosList.setLayoutManager(layoutManager);

        videosAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
        videosList.setAdapter(videosAdapter);
        // Starts with no filter, so the first onResume registers the default listener key.
        filterType = "";
        clearFilters = (Button) rootView.findViewById(R.id.clearFilters);
        clearFilters.setOnClickListener(this);
        View emptyView = rootView.findViewById(R.id.emptyView);

        swipe = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeToRefresh);
        swipe.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.accent));
        swipe.setOnRefreshListener(this);

        mProgressBar = rootView.findViewById(R.id.loadingProgressBar);
    }

    /**
     * Prefix of every listener key this fragment registers. A subclass that overrides it gets its
     * own set of notifications.
     */
    protected String getNotificationType() {
        return "VIDEO_POSTS_NOTIFICATION";
    }

    @Override
    protected void acceptFilter(int position) {
        if (_videos != null) {
            selectedFilterPosition = position;
            ArrayList<FilterListModel> filters = _videos.getFilters();

            if (filters != null && position < filters.size()) {
                if (!TextUtils.isEmpty(filterType)) {
                    SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + filterType);
                }
                filterType = filters.get(position).getFilterType();
                if (!TextUtils.isEmpty(filterType)) {
                    hideErrorContainer();
                    clearFilters();
                    SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
                    SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + filterType);

                    setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), filterType, false));
                }
            }
        } else {
            selectedFilterPosition = 0;
        }
    }

    @Override
    protected int getSelectedPosition() {
        return selectedFilterPosition;
    }

    @Override
    public void generateFilterList() {
        super.generateFilterList();

        Dialog filterDialog = getFilterDialog(_videos.getFilters());
        if (filterDialog != null
                && GcmRegisterUtils.checkForLiveActivity((AppCompatActivity) getActivity())) {
            filterDialog.show();
        }
    }

    /**
     * Empties the adapter and shows the spinner while the next result is awaited. setVideos hides
     * the spinner again.
     */
    public void clearFilters() {
        clearData();
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void clearData() {
        videosAdapter.clearItems();

    }

    @Override
    public void refreshPage(ShowModel currentShow, SongModel currentSong, boolean showWasChanged) {
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.VIDEOS;
    }

    @Override
    public void onItemClick(Model item, int position) {

    }

    @Override
    public void onItemClick(Model item, View anchor, int position) {
        if (item instanceof PostModel){
            onPostClicked((PostModel) item, anchor, position);
        } else {
            onFilterClicked((FilterListModel)item, anchor, position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PlayerBaseActivity) {
            parent = (PlayerBaseActivity) context;

        }

        isAtatchedToParent = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        isAtatchedToParent = false;
        parent = null;
    }

    /**
     * Inflates the search menu before the base class adds its own items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.searching_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        Logger.logD("VideosFragment onPause()");

        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());

        if (!TextUtils.isEmpty(filterType)) {
            SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + filterType);
        }
    }

    protected void onPostClicked(PostModel post, int position) {
        onPostClicked(post, null, position);
    }

    /**
     * Central update path for new data. It does nothing once the fragment is detached. A model
     * that differs from _videos replaces it and runs the deep link, list update, pending search
     * query and scroll. An equal model only refreshes the UI. A null model leaves the list as it
     * is, unless the device is offline.
     */
    protected void setVideos(PostsModel posts) {
        Logger.logD("V SetVideos");

        if (!isAdded() || getActivity() == null) return;

        if (posts != null) {
            // equals decides whether this is new data or a repeat of the cached model. A repeat
            // still reruns update() so the adapter and the clear-filter button stay in step.
            if (!posts.equals(_videos)) {
                _videos = posts;
                if (_videos.getPosts() != null) {
                    openNeededItem(); //deeplink
                    update();
                    // Reapplies any text already in the activity's search box, so new data does
                    // not undo a filter the user has typed.
                    searchView = parent.getSearchViewFoFragments();
                    if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString()))
                        showSearch(searchView.getQuery().toString());
                    scrollToCorrectShow();
                    hideErrorContainer();
                    mProgressBar.setVisibility(View.GONE);
                }
            }else if(posts.equals(_videos)){
                scrollToCorrectShow();
                hideErrorContainer();
                mProgressBar.setVisibility(View.GONE);
                update();
            }

            setupBottomPlaylist();
        }

        // Offline fallback. It keeps only recently opened posts whose show stream URL matches a
        // show managed by ShowsDownloadManager. For example, with two downloaded shows and five
        // recent posts of which one belongs to each, the list shows those two posts. A post whose
        // show has a null stream URL would throw, because equals is called on it.
        if (!ConnectionListener.getInstatnce().checkConnection()) {
            if (_videos == null) {
                _videos = new PostsModel();
            }
            _videos.clearPosts();
            Set<ShowModel> offlineManaged = ShowsDownloadManager.getInstance(getActivity()).getManaged();
            List<PostModel> recentPosts = PreferenceSettings.getInstance().getRecentPosts();
            for (ShowModel showModel :
                    offlineManaged) {
                for (PostModel postModel :
                        recentPosts) {
                    if (postModel.getShow() != null && postModel.getShow().getStreamUrl().equals(showModel.getStreamUrl())) {
                        _videos.addPost(postModel);
                    }
                }
            }
            hideErrorContainer();
            mProgressBar.setVisibility(View.GONE);
            update();
        }

        setRefreshing(false);
        // Runs any pending voice recognition results against the data that was just loaded.
        // searchForRequestedShow acts only while the fragment is visible.
        searchForRequestedShow(SpeechToTextUtil.getInstance().getRecognitionResults());
    }

    /**
     * Works only while the fragment is visible and has data. It shows the filter icon when at
     * least one filter exists and hands the posts to the full player when client features allow
     * player items.
     */
    private void setupBottomPlaylist() {
        if (!isActuallyVisible || _videos == null) return;

        setFilterIconVisibility(_videos.getFilters() != null && _videos.getFilters().size() > 0);

        final ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        boolean isFullPlayerAvailable= features != null && features.isPlayerItemsAvailable();

        if (isFullPlayerAvailable) {
                FullPlayerUtils.getInstance().setPosts(_videos.getPosts());
        } else {
            Logger.logD("Bottom sheet not available");
        }
    }

    /**
     * Opens the post whose click URL equals searchDeep, the deep-link target checked after
     * getUniquePayload() runs. searchDeep is then set to null, so the link opens only once. The
     * scroll to the post is posted from a new thread back to the UI thread, so it runs after the
     * current UI work has finished.
     */
    private void openNeededItem() {
        getUniquePayload();
        if (_videos != null && _videos.getPosts().size() > 0 && !TextUtils.isEmpty(searchDeep)) {
            for (int i = 0; i < _videos.getPosts().size(); i++) {
                PostModel post = _videos.getPosts().get(i);
                if (TextUtils.equals(post.getClickURL(), searchDeep)) {
                    final int listPosition = i;
                    onPostClicked(post, listPosition);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // getActivity() is read on the background thread. If the fragment is
                            // detached by then, it returns null.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callOnClick(listPosition);
                                }
                            });
                        }
                    }).start();
                    searchDeep = null;
                    break;
                }
            }
        }
    }

    private void callOnClick(int listPosition) {
        videosList.scrollToPosition(listPosition);
    }

    /**
     * Only a subclass whose content type is PODCASTS, in on-demand-only mode, does anything here.
     * It scrolls to the first post whose show stream URL matches the last played show saved in
     * preferences.
     */
    private void scrollToCorrectShow() {
        if (parent != null) {
            if (isOnDemandOnly && getContentType() == PostsModel.Type.PODCASTS) {
                PodcastOnlyModel podcastOnlyModel = PreferenceSettings.getInstance().getLastPlayedShow();
                final ShowModel show = podcastOnlyModel != null ? podcastOnlyModel.getPlayedShow() : null;
                if (show != null) {
                    for (int i = 0; i < _videos.getPosts().size(); i++) {
                        PostModel post = _videos.getPosts().get(i);
                        if (post.getShow() != null && post.getShow().getStreamUrl().equals(show.getStreamUrl())) {
                            callOnClick(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes _videos to the adapter through onUpdated and shows the clear-filters button only
     * while a real filter type is set.
     */
    public void update() {
        onUpdated(_videos);

        if (TextUtils.isEmpty(filterType) || filterType.equals("null")) {
            hideClearFilterButton();
        } else {
            clearFilters.setVisibility(View.VISIBLE);
        }
    }

    private void hideClearFilterButton() {
        clearFilters.setVisibility(View.GONE);
    }

    /**
     * Stops current playback and saves the post in the recent list, which the offline fallback in
     * setVideos later reads. It then opens the click URL in the in-app video player when YouTube
     * is installed, and in a web page otherwise. It does nothing once the fragment is detached.
     */
    protected void onPostClicked(PostModel mPost, View anchor, int position) {
        if (parent == null) return;
        AnalyticsHelper.videosItemSelected(position);
        PlaybackServiceHelper.stop(parent);
        PreferenceSettings.getInstance().writePostToRecentList(mPost);
        Log.d(TAG, "User pressed on post show(Video). Selected Post name is " + mPost.getTitle());
        if (YouTubeIntents.isYouTubeInstalled(getActivity())) {
            Intent i = ExpandedPlayerActivity.getVideoIntent(getActivity(), mPost.getClickURL(), mPost.getTitle(), mPost.getSummary(), false, false, false);
            parent.startActivity(i, null, true, false, false);
        } else {
            Intent i = WebActivity.getWebActivityIntent(getActivity(), mPost.getClickURL(), null, false, false, false);
            parent.startActivity(i, null, true, false, false);
        }
    }

    /**
     * Hook for subclasses. Filter entries tapped in category mode are ignored here.
     */
    protected void onFilterClicked(FilterListModel filterListModel, View anchor, int position) {
    }

    @Override
    public RecyclerView getScrollView() {
        return videosList;
    }

    protected PostsModel.Type getContentType() {
        return PostsModel.Type.VIDEOS;
    }

    @Override
    public void onRefresh() {
        AnalyticsHelper.refreshContentEvent(getClass());

        if (SollavoDataStore.getInstance().getFeaturesModel() != null) {
            if(!TextUtils.isEmpty(filterType)){
                setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), filterType, false));
            } else {
                setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false));
            }
        } else {
            setRefreshing(false);
        }
    }

    private void setRefreshing(boolean refreshing) {
        swipe.setRefreshing(refreshing);
    }

    @Override
    public void searchForRequestedShow(ArrayList<String> result) {
        if (isActuallyVisible) searchShows(result);
    }

    protected void searchShows(ArrayList<String> result) {
        searchForShow(result);
    }

    private void searchForShow(ArrayList<String> result) {
        onShowSearch(result);
    }

    @Override
    public void searchProcessing(String query) {
        if (isActuallyVisible) {
            AnalyticsHelper.searchSearch("videos");
            doSearch(query);
        }
    }

    protected void doSearch(String query) {
        showSearch(query);
    }

    private void showSearch(String query) {
        onSearchShow(query);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logD("VideosFragment onResume");

        if (!TextUtils.isEmpty(filterType)) {
            SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + filterType);
            setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), filterType, false));
        } else {
            SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
            setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false));
        }
        AnalyticsHelper.reportClosePost();
    }

    @Override
    protected void retryMainModelRequest() {
        if (!isFilterdFound){
            reRegisterDefaultListener();
            filterType = "";
            selectedFilterPosition = 0;
        }
        if (TextUtils.isEmpty(filterType)){
            SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue() + getFilterValue());
        } else {
            SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue() + filterType);
        }
    }

    public void onUpdated(PostsModel posts) {
        setPosts(posts);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        setupBottomPlaylist();

        if (this instanceof PodcastsFragment && visible && isAdded()) {
            if (_videos != null) {
                setFilterIconVisibility(_videos.getFilters() != null && _videos.getFilters().size() > 0);
            } else {
                setFilterIconVisibility(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        clearFilters.setText(LocaleUtils.getInstance().getString(R.string.empty_filter));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clearFilters) {
            mProgressBar.setVisibility(View.VISIBLE);
            clearData();
            selectedFilterPosition = 0;
            hideErrorContainer();
            reRegisterDefaultListener();
            filterType = "";
            v.setVisibility(View.GONE);
            if (SollavoDataStore.getInstance().getClientFeatures() != null) {
                PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType(), getPageSourceValue());
                if (pageModel != null) {
                    setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), pageModel.getSource(), true));
                }
            }
        }
    }

    @Override
    public void setPodcastsResult(String message) {
        if (parent != null) {
            parent.startPodcastsResult(message);
        }
    }

    @Override
    public void onStop() {
        Logger.logD("V onStop");

        AnalyticsHelper.reportClosePost();

        super.onStop();
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
    }

    @Override
    protected void showErrorMessage(String errorMessage) {
        super.showErrorMessage(errorMessage);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show();
    }

    @Override
    public void notifiedModelFetched(String notificationName, Object data) {
        Logger.logD("V modelFetched");
        if ((getNotificationType() + getPageSourceValue() + getFilterValue()).equals(notificationName)
                || (getNotificationType() + getPageSourceValue() + filterType).equals(notificationName)) {
            PostsModel posts = (PostsModel) data;
            setVideos(posts);
            isFilterdFound = true;
            setRefreshing(false);

            if (_videos == null || _videos.getPosts() == null || _videos.getPosts().size() == 0) {
                String errorText = "";
                String actionString = "";
                if (isAdded()) {
                    errorText = getResources().getString(R.string.generic_content_error_message);
                    if (!TextUtils.isEmpty(filterType)) {
                        errorText = LocaleUtils.getInstance().getString(R.string.shows_not_found_by_filter);
                        actionString = LocaleUtils.getInstance().getString(R.string.clear_filters_title);
                        isFilterdFound = false;
                        hideClearFilterButton();
                    }
                }
                showErrorMessage(errorText, actionString);
            }
        }
    }

    @Override
    public void notifiedModelFetchFailed(String notificationName, Throwable errorObject) {
        Logger.logD("V modelFetchFailed");
        setRefreshing(false);
        isFilterdFound = true;
        if (_videos == null || _videos.getPosts() == null || _videos.getPosts().size() == 0) {
            String errorText = "";
            if (isAdded() && parent != null) {
                errorText = parent.getResources().getString(R.string.connection_error_message);
            }
            showErrorMessage(errorText);
        }
    }

    /**
     * Case-insensitive substring match against titles with their non-letter prefix removed. In
     * category mode it searches filter names instead. A title shorter than the query is skipped,
     * and an empty query restores the whole list. Lists are copied before filtering, so the
     * model's own list is never passed to the adapter.
     */
    public void onSearchShow(String filter) {
        Logger.logD("V adapter onSearchShow");
        if (_videos == null) return;

        ArrayList<Model> filteredPosts = new ArrayList<>();
        ArrayList<Model> videos;
        if (isOndemandCategory() && _videos.getFilters() != null) {
            videos = (ArrayList<Model>) _videos.getFiltersWithoutReset().clone();
        } else {
            videos = (ArrayList<Model>) _videos.getPosts().clone();
        }
        if (videos == null) return;
        if (!TextUtils.isEmpty(filter)) {
            for (Model model : videos) {
                String title = "";
                if (model instanceof PostModel) {
                    title = ((PostModel) model).getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                } else {
                    title = ((FilterListModel) model).getFilterShowName().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                }
                try {
                    if (title.length() >= filter.length() && title.toLowerCase().contains(filter.toLowerCase())) {
                        filteredPosts.add(model);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else {
            filteredPosts.addAll(videos);
        }
        videosAdapter.setItems(new ArrayList<>(filteredPosts));
    }

    /**
     * Voice search. Each recognized phrase that is a playable command, but not a play-live
     * command, is matched against the titles and gives one candidate list. The shortest non-empty
     * list that is smaller than the whole list is chosen. A single match opens at once. Several
     * matches go to the podcasts-result screen. If no list qualifies, the near matches are used.
     * With none of these, a toast is shown.
     */
    public void onShowSearch(ArrayList<String> voiceRequests) {
        Logger.logD("V adapter onSearchShow");
        if (voiceRequests == null || voiceRequests.isEmpty()) return;

        if (_videos == null) return;

        ArrayList<Model> shows;
        if (isOndemandCategory() && _videos.getFilters() != null) {
            shows = (ArrayList<Model>) _videos.getFiltersWithoutReset().clone();
        } else {
            shows = (ArrayList<Model>) _videos.getPosts().clone();
        }
        if(shows == null) return;

        Map<String, ArrayList<Model>> filteredShowsMap = new HashMap<>();

        ArrayList<Model> mostSuitableForVariousRequests = new ArrayList<>();

        boolean isRecognized = false;

        for (String recognizedText : voiceRequests) {
            if (!SpeechToTextUtil.getInstance().isPlayableCommand(recognizedText)) {
                continue;
            }

            String trimmedCommand = SpeechToTextUtil.getInstance().getTrimmedCommand(recognizedText);
            if (SpeechToTextUtil.getInstance().isPlayLiveCommand(trimmedCommand)) {
                continue;
            }

            isRecognized = true;

            ArrayList<Model> filteredPosts = new ArrayList<>();
            String[] recognizedTextWords = trimmedCommand.split("\\s+");
            // Falls back to the whole command as one word when splitting on whitespace gives no
            // words.
            String[] voiceRequestWords = recognizedTextWords.length == 0 ? new String[]{trimmedCommand} : recognizedTextWords;
            if (!TextUtils.isEmpty(trimmedCommand)) {
                for (Model model : shows) {
                    String title = "";
                    if (model instanceof PostModel) {
                        title = ((PostModel) model).getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                    } else {
                        title = ((FilterListModel) model).getFilterShowName().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                    }
                    try {
                        // A title strictly longer than the whole command that contains it counts
                        // as a match. Otherwise the words are counted one by one.
                        if (title.length() > trimmedCommand.length() && title.toLowerCase().contains(trimmedCommand.toLowerCase())) {
                            filteredPosts.add(model);
                        } else {
                            int coincidences = 0;
                            for (String word : voiceRequestWords) {
                                boolean isTitleContainsRequestedWord = title.toLowerCase().contains(word.toLowerCase());
                                if (isTitleContainsRequestedWord) {
                                    coincidences++;
                                }
                            }

                            boolean isAllRequestWordsContains = voiceRequestWords.length - coincidences == 0;
                            if (isAllRequestWordsContains) {
                                filteredPosts.add(model);
                            } else {
                                // Integer arithmetic happens before the conversion to double. For
                                // example, with 3 words and 1 matched, (3-1)*100/3 gives 66, which
                                // is a mismatch of 66.0 percent.
                                double percentOfMismatch = (voiceRequestWords.length - coincidences) * 100 / voiceRequestWords.length;
                                // Near match rule: at most 30 percent of the words missing, or
                                // exactly one word missing when the request has fewer than 4
                                // words. For example, 3 words with 2 matched gives 33 percent,
                                // which passes through the one-mismatch rule, and 4 words with 3
                                // matched gives 25 percent, which passes through the percent rule.
                                // Near matches from all phrases are collected once each in one
                                // shared list.
                                boolean isSuitableForOneMismatch = voiceRequestWords.length - coincidences <= 1 && voiceRequestWords.length < 4;
                                if (percentOfMismatch <= 30.0 || isSuitableForOneMismatch) {
                                    if (!mostSuitableForVariousRequests.contains(model)) {
                                        mostSuitableForVariousRequests.add(model);
                                    }
                                }
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else {
                // An empty trimmed command maps to the full list. The full list is never chosen
                // below, because only lists strictly smaller than the whole list qualify.
                filteredPosts = shows;
            }
            filteredShowsMap.put(trimmedCommand, filteredPosts);
        }

        if (isRecognized) {
            ArrayList<Model> shortestList = new ArrayList<>();
            // Starts at the full size, so only a list with fewer entries than all shows can win.
            // When two lists have the same size, HashMap iteration order decides which one is
            // kept.
            int maxFilteredSize = shows.size();
            String requestForShortestList = LocaleUtils.getInstance().getString(R.string.voice_command_recognition_result);

            if (filteredShowsMap.size() > 0) {
                for (Map.Entry<String, ArrayList<Model>> entry : filteredShowsMap.entrySet()) {
                    if (entry != null) {
                        if (entry.getValue().size() != 0 && maxFilteredSize > entry.getValue().size()) {
                            maxFilteredSize = entry.getValue().size();
                            shortestList = entry.getValue();
                            requestForShortestList = entry.getKey();
                        }
                    }
                }
            }

            // Clears the results before acting on them, so setVideos does not run the same voice
            // request again.
            SpeechToTextUtil.getInstance().clearRecognitionResults();
            if (shortestList.size() > 1) {
                SpeechToTextUtil.getInstance().setRecognizedPosts(shortestList);
                setPodcastsResult(requestForShortestList);
            } else if (shortestList.size() > 0) {
                Model post = shortestList.get(0);
                // Position 0 is passed because the match is found by search rather than by its
                // place in the list.
                onItemClick(post, null, 0);
            } else if (mostSuitableForVariousRequests.size() > 0){
                SpeechToTextUtil.getInstance().setRecognizedPosts(mostSuitableForVariousRequests);
                setPodcastsResult(LocaleUtils.getInstance().getString(R.string.voice_command_most_suitable_result));
            } else {
                showToast(LocaleUtils.getInstance().getString(R.string.voice_command_bad_request));
            }
        }
    }


    /**
     * Replaces _videos and gives the adapter a shallow copy of either the filter entries (category
     * mode) or the posts. A null model is ignored, so the adapter keeps its current items.
     */
    public void setPosts(PostsModel posts) {
        if (posts != null) {
            _videos = posts;
            if (isOndemandCategory() && posts.getFilters() != null) {
                        videosAdapter.setItems((ArrayList<Model>) posts.getFiltersWithoutReset().clone());
            } else {
                videosAdapter.setItems((ArrayList<Model>) posts.getPosts().clone());
            }
        }
    }

    /**
     * Stops listening on the filtered key, if any, and listens on the default key instead. Callers
     * reset filterType afterwards, so the filtered key is still known when it is unregistered.
     */
    public void reRegisterDefaultListener() {
        if (!TextUtils.isEmpty(filterType)) {
            SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + filterType);
        }
        SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    /**
     * Category mode needs client features that enable on-demand categories and this fragment's own
     * isOnDemandCategorySupported flag to be set.
     */
    boolean isOndemandCategory() {
        PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getClientFeatures();
        return pageFeatureModel != null && pageFeatureModel.isOnDemandCategories() && isOnDemandCategorySupported();
    }

    public boolean isOnDemandCategorySupported() {
        return isOnDemandCategorySupported;
    }

    public void setOnDemandCategorySupported(boolean onDemandCategories) {
        isOnDemandCategorySupported = onDemandCategories;
    }

    /**
     * Groups the search and update callbacks. VideosFragment has public methods with these
     * signatures but does not declare that it implements this interface.
     */
    public interface Updatable {
        void onSearchShow(String filter);

        void onShowSearch(ArrayList<String> voiceRequests);

        void onUpdated(PostsModel posts);
    }
}
