package com.sollavo.v2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class BaseFragment extends Fragment implements DataStore.ModelsListener {
    protected static final String IS_VISIBLE_KEY = "is_fragment_visible_now";
    static final String INTENT_TITLE_KEY = "title";
    static final String INTENT_SOURCE_KEY = "source";
    protected static final String AUTOPLAY = "com.sollavo.KissBaseActivity.AUTOPLAY";
    public static final String IS_ONDEMAND_SUPPORTED = "is_ondemand_supported";
    protected static final String TAG = BaseFragment.class.getSimpleName();

    public static final String ENABLE_BANNERS_KEY = "KissBaseActivity.Enable_Banners_Key";
    //This will need to be re calculated on every view change
    protected boolean isActuallyVisible = false;
    protected boolean isStarted = false;
    protected PlayingSongsModel mPlayingSongs;
    protected TabsBaseActivity parentActivity;
    protected AlertDialog.Builder filterDialog;
    protected boolean useDefault;
    protected String searchDeep;
    //True if the client features mark the app as on-demand only
    protected boolean isOnDemandOnly;

    protected boolean shouldRefresh = true;
    protected View currentPage;
    /**
     * The model retrieve from client features for the type and source of this fragment..
     */
    protected PageModel baseModel;
    protected String pageSourceValue;
    private String toolbarTitle;
    protected int position;
    protected ShowModel mLiveShow;

    public abstract PageModel.Type getDrawerItemType();

    public abstract RecyclerView getScrollView();

    /**
     * Return the fragment's UI, loaded from its layout resource.
     *
     * @param inflater           An {@link LayoutInflater} that the fragment can use to load its UI resources.
     * @param container          A {@link ViewGroup} that serves as the parent of the loaded resources.
     * @param savedInstanceState In the second call, this object will have a non-null value, giving a chance for the UI to take certain actions based on this data.
     * @return The fragment's UI, loaded from its layout resource.
     */
    public abstract View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Configures and setups the created UI on the overriding classes.
     *
     * @param savedInstanceState if our fragment is being re-created from a previous saved state, this is the state.
     */
    public abstract void setupCreatedView(View view, Bundle savedInstanceState);

    /**
     * Refreshes the page with the current show and song.
     *
     * @param show    {@link ShowModel} value
     * @param song    {@link SongModel} value
     * @param isPlaying whether the live show is the one being played
     */
    public abstract void refreshPage(ShowModel show, SongModel song, boolean isPlaying);

    /**
     * Sends a request to the server to recover a certain model, requested by the concrete type of the fragment.
     */
    protected abstract void retryMainModelRequest();

    /**
     * Called when a filter is selected in the filter dialog.
     *
     * @param index index value for filter
     */
    protected void acceptFilter(int index) {
        //For overriding on the concrete type
    }

    /**
     * Builds a single-choice filter dialog from the given list.
     *
     * @return null if no list.
     */
    protected AlertDialog getFilterDialog(ArrayList<FilterListModel> list) {
        // filterDialog must have been created by generateFilterList while the fragment was added.
        // The same builder is reused for every dialog.
        if (list != null) {
            String[] listItems = new String[list.size()];
            for (int i = 0; i < list.size(); i++){
                listItems[i] = list.get(i).getFilterShowName();
            }
            // A selected position of -1 leaves no item checked.
            filterDialog.setSingleChoiceItems(listItems, getSelectedPosition(), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    acceptFilter(which);
                    dialog.dismiss();
                }
            });
            // A null list yields no dialog, so callers must handle a null return.
            return filterDialog.create();
        }
        return null;
    }

    protected int getSelectedPosition() {
        return -1;
    }

    /**
     * This function returns the default Filter that will be set if we won't change it.
     */
    protected String getFilterValue() {
        return "null";
    }

    public void generateFilterList() {
        if (isAdded())
            filterDialog = new AlertDialog.Builder(getActivity());
    }

    protected String getPageSourceValue() {
        // The lookup order is the explicit value, then the source of the page model, then the
        // literal string "null".
        if (TextUtils.isEmpty(pageSourceValue)) {
            if (baseModel != null && baseModel.getSource() != null)
                return baseModel.getSource();
            else
                return "null";
        } else
            return pageSourceValue;
    }

    public void setPageSourceValue(final String pageSourceValue) {
        this.pageSourceValue = pageSourceValue;
    }

    public void searchForRequestedShow(final ArrayList<String> searchKeys) {
        ////Override this method in your Tab if it`s needed
    }

    public void refreshAdapter() {
        //override in subclass
    }

    public String getToolbarTitle() {
        return toolbarTitle;
    }

    public void setToolbarTitle(String toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // *********************************************************************************************
    // *********************************************************************************************
    // ************************************* LIFE CYCLE ********************************************
    // *********************************************************************************************
    // *********************************************************************************************

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // parentActivity stays null when the host is not a TabsBaseActivity.
        if (context instanceof TabsBaseActivity) {
            this.parentActivity = (TabsBaseActivity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is built once and cached in currentPage, so later onCreateView calls return the
        // same view and onViewCreate runs only while currentPage is still null.
        if (currentPage == null) {
            currentPage = onViewCreate(inflater, container, savedInstanceState);
        }

        return currentPage;
    }

    @Override
    public void onModelFetchFailed(final String key, final Throwable error) {
        notifiedModelFetchFailed(key, error);
    }

    @Override
    public void onModelFetched(final String key, final Object value) {
        // Both notifications update base state before subclasses hear about them. The value is
        // cast to the model type that matches the key.
        if (key.equals("PLAYING_SONGS_NOTIFICATION")){
            mPlayingSongs = (PlayingSongsModel) value;
            refreshMiniPlayer();
        }else if (key.equals("CURRENT_SHOW_NOTIFICATION")){
            onNewCurrentShow((ShowModel) value);
        }

        // Subclasses are notified for every key, including the two handled above.
        notifiedModelFetched(key, value);
    }

    protected void onNewCurrentShow(ShowModel show) {
        Log.e("TEST_ACTIONS", "BaseFragment.onNewCurrentShow(): The show is " + show);
        mLiveShow = show;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;

        // The ad is shown only when the fragment is both started and visible. This branch covers
        // visibility set before start, and setMenuVisibility covers the reverse order.
        if (isActuallyVisible) {
            Logger.logD(TAG + ": On Start. Setup Ogury Ad for " + this.getClass().getSimpleName());
            AdsManager.getInstance(getContext()).showOguryAd(isFloatingPage(), getActivity(), getScrollView());
        }

        AnalyticsHelper.onStartSession(getActivity());

        // The mode is read again on every start, so a change in client features takes effect the
        // next time the fragment starts.
        isOnDemandOnly = (SollavoDataStore.getInstance().getClientFeatures() != null &&
                SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly());
        mPlayingSongs = SollavoDataStore.getInstance().getPlayingSongs();

        //noinspection ConstantConditions
        if (isOnDemandOnly) {
            ShowModel show = null;
            try {
                // In on-demand-only mode the current show is taken from the first podcast post for
                // this page's source. Missing posts, an empty list or a post of another type all
                // end here with show left null.
                show = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, getPageSourceValue(), false).getPosts().get(0).getShow();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // This is called even when show is null, so mLiveShow is cleared rather than kept from
            // an earlier start.
            onNewCurrentShow(show);
        } else {
            onNewCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        setupCreatedView(view, savedInstanceState);
    }

    // *********************************************************************************************
    // *********************************************************************************************
    // ********************************** END OF LIFE CYCLE ****************************************
    // *********************************************************************************************
    // *********************************************************************************************

    /**
     * Call SearchView setup here
     */
    public abstract void setParentSearchView(SearchView searchView);

    /**
     * Parent search text notification implementation is here.
     * For check if was notification call - activeSearchDeep check for not null.
     *
     * @param activeSearchDeep <code>String</code> typed in text
     */
    public abstract void searchProcessing(String activeSearchDeep);

    protected void getUniquePayload() {
        if (getActivity() != null && getActivity() instanceof TabsBaseActivity) {
            TabsBaseActivity tab = (TabsBaseActivity) getActivity();
            // The payload key to look up depends on whether this is the full radio app.
            final String key = AppConfigDataStore.getInstance().isFullSollavoRadioApp() ?
                    "com.nobexinc.TabsBaseActivity.PAGE_TO_OPEN" : "com.sollavo.kiss.TabsBaseActivity.SELECTED_TAB";

            // The deep link applies only when the requested page matches this fragment's type key
            // in lower case. A click URL is preferred, with the show id as the fallback.
            if (TextUtils.isEmpty(searchDeep) && TextUtils.equals(getDrawerItemType().getKey().toLowerCase(), tab.getUniquePayload(key, false))) {
                searchDeep = tab.getUniquePayload("clickurl");
                if (TextUtils.isEmpty(searchDeep))
                     searchDeep = tab.getUniquePayload("showid");
            }
        }
    }

    public abstract void notifiedModelFetchFailed(final String key, final Throwable error);

    public abstract void notifiedModelFetched(final String key, final Object value);

    public boolean isActuallyVisible() {
        return isActuallyVisible;
    }

    /**
     * Marks whether this fragment is currently shown to the user.
     */
    public void setIsActuallyVisible(boolean isVisible) {
        this.isActuallyVisible = isVisible;
    }

    /**
     * Called when the fragment's menu items are shown or hidden;
     * the fragment's visibility flag follows this value.
     *
     * @param visible
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        // Visibility here simply follows menu visibility, and it may be called before the fragment
        // is started or attached.
        isActuallyVisible = visible;

        AnalyticsHelper.handleTabStateTab(this, isActuallyVisible);
        // The filter icon is hidden on every visibility change. A subclass that needs it has to
        // show it again afterwards.
        setFilterIconVisibility(false);

        Log.e(TAG, this + " actually visible " + isActuallyVisible);

        // This pairs with onStart: whichever of visibility and start comes last triggers the ad.
        if (isActuallyVisible && isStarted) {
            Logger.logD(TAG + ": Changed menu visibility. Setup Ogury Ad for " + this.getClass().getSimpleName());
            AdsManager.getInstance(getContext()).showOguryAd(isFloatingPage(), getActivity(), getScrollView());
        }
    }

    protected void setFilterIconVisibility(boolean showIcon) {
        // This cast assumes that any host activity, once the fragment is added, is a
        // PlayerBaseActivity.
        if (isAdded())
            ((PlayerBaseActivity) getActivity()).setFilterItemVisibility(showIcon);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("MyFragment", "This never shows up.");
    }

    /**
     * Returns whether the page model of this fragment has floating ads enabled,
     * loading the model from client features if it is not set yet.
     */
    public boolean isFloatingPage() {
        // baseModel is resolved lazily from client features. If the features are not loaded yet it
        // stays null, the lookup is retried on the next call, and this method returns false.
        if (baseModel == null && SollavoDataStore.getInstance().getClientFeatures() != null) {
            baseModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType(), getPageSourceValue());
        }

        return baseModel != null && baseModel.isFloatingAd();
    }

    //This marks the position of this fragment in the Player Activity
    public int getTabPosition() {
        return position;
    }

    public void setTabPosition(int position) {
        this.position = position;
    }

    protected void refreshMiniPlayer(){
        // A show picked for playback takes precedence over the live show.
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();

        if(show == null){
            show = mLiveShow;
        }

        // The mini player counts as playing only when the shown show is the current live show and
        // is live. For example, with nothing played, show falls back to mLiveShow; if that show is
        // live, isPlaying starts as true.
        boolean isPlaying = (show != null && show.equals(mLiveShow) && show.isLive());
        SongModel song = null;

        if (mPlayingSongs != null){
            song = mPlayingSongs.getCurrentSong();

            if (song != null){
                // The live flag of the playing songs narrows isPlaying only when there is a
                // current song. With no current song, the show-based value is kept.
                isPlaying = isPlaying && mPlayingSongs.getIsLive();
            }
        }

        refreshPage(show, song, isPlaying);
    }

    public void setShouldRefresh(boolean shouldRefresh) {
        this.shouldRefresh = shouldRefresh;
    }

    public void setBaseModel(PageModel baseModel) {
        this.baseModel = baseModel;
    }

    protected void showErrorMessage(String errorMessage) {
        showErrorMessage(errorMessage, "");
    }

    protected void showErrorMessage(String errorMessage, String buttonMsg) {
        // Without a created view there is nothing to show the error in.
        if (currentPage == null) {
            Logger.logE(TAG + ": " + this.getClass().getSimpleName() + " UI is null for some reason. Cannot continue");
            return;
        }

        // When no localized text is found, the message view keeps its previous text.
        final String localized = LocaleUtils.getInstance().getString(errorMessage);
        View progressBar = currentPage.findViewById(R.id.loadingProgressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        View container = currentPage.findViewById(R.id.errorContainer);
        // Layouts without an error container get no error UI, and only the loading bar is hidden.
        if (container == null) {
            return;
        }
        Button retryButton = (Button) currentPage.findViewById(R.id.errorContainerRetryButton);
        if (retryButton != null) {
            if (TextUtils.isEmpty(buttonMsg))
                retryButton.setText(LocaleUtils.getInstance().getString(retryButton.getText()));
            else
                retryButton.setText(buttonMsg);

            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The button is disabled until the next showErrorMessage call enables it
                    // again, which prevents repeated retries while a request is in flight.
                    view.setEnabled(false);
                    retryMainModelRequest();
                    currentPage.findViewById(R.id.errorContainerProgress).setVisibility(View.VISIBLE);
                }
            });
            retryButton.setEnabled(true);
        }
        if (localized != null)
            ((TextView) currentPage.findViewById(R.id.errorContainerMessage)).setText(localized);
        // The retry spinner is reset every time the error is shown again.
        currentPage.findViewById(R.id.errorContainerProgress).setVisibility(View.INVISIBLE);
        container.setVisibility(View.VISIBLE);
    }

    protected void hideErrorContainer() {
        View container = currentPage.findViewById(R.id.errorContainer);
        if (container != null)
            container.setVisibility(View.GONE);
    }

    public View getCreatedView() {
        return currentPage;
    }
}
