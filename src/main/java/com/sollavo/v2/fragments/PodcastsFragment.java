/*
 * Podcast list that supplies its key, content type and drawer type and handles clicks by starting
 * screens through parent with a push-up transition. A filter click opens PremiumPodcastsActivity
 * only when client features enable on-demand categories. A post click opens either the premium
 * screen, when isOndemandCategory() is true, or the expanded player with autoplay. Search runs
 * only while the fragment is actually visible.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.nobexinc.v2.rc.R;

public class PodcastsFragment extends VideosFragment {
    @Override
    protected String getNotificationType() {
        return "PODCAST_POSTS_NOTIFICATION";
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PODCASTS;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST;
    }

    @Override
    public void refreshPage(ShowModel newShow, SongModel selectedSong, boolean forceProgramGuideReload) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onFilterClicked(FilterListModel filterListModel, View view, int position) {

        PageFeatureModel entry = SollavoDataStore.getInstance().getClientFeatures();
        // Filter clicks are ignored when features are null or on-demand categories are off.
        if (entry != null && entry.isOnDemandCategories()) {
            Intent intent = new Intent(getActivity(), PremiumPodcastsActivity.class);
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, filterListModel.getFilterShowName());
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, filterListModel.getDescription());
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, filterListModel.getImageUrl());
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, filterListModel.getFilterType());
            // The SKU comes from the "skuName" argument. With no arguments the default is "sub1",
            // and if arguments exist without that key the value is null.
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, getArguments() != null ? getArguments().getString("skuName") : "sub1");

            parent.startActivity(intent, null, true, false, false);
            parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
    }

    @Override
    protected void onPostClicked(PostModel post, View view, int position) {
        AnalyticsHelper.ondemandItemSelected(position);
        Log.d(TAG, "User pressed on post show. Selected Post name is " + post.getTitle());
        Intent intent;
        // Premium branch: the subtitle becomes the description and the post source becomes the
        // list source.
        if (isOndemandCategory()) {
            intent = new Intent(getActivity(), PremiumPodcastsActivity.class);
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, post.getTitle());
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, post.getSubtitle());
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, post.getImageUrl());
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, post.getSource());
            intent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, getArguments() != null ? getArguments().getString("skuName") : "sub1");
        } else {
            intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
            intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", true);
            // Marked as coming from a deep link only while searchDeep is non-empty at click time.
            intent.putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", !TextUtils.isEmpty(searchDeep));
            intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", post.getShow());
            intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
            // The date extra is added only when the post has a calendar.
            if (post.getCalendar() != null) {
                intent.putExtra("com.sollavo.activities.expanded.ADD DATE",
                        DateHelper.getPlayerTime(post.getCalendar()));
            }
            intent.putExtra("continuousPlay",
                    post.isContinuousPlay());
            intent.putExtra("source", getPageSourceValue());

            // The last source and the recent-list entry are saved only on the player branch.
            PreferenceSettings.getInstance().setLastSelectedSources(getPageSourceValue());
            PreferenceSettings.getInstance().writePostToRecentList(post);
        }

        // The podcast switch type is set for both branches before the screen starts.
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.PODCASTS);
        parent.startActivity(intent, null, true, false, false);
        parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    @Override
    public void searchProcessing(String query) {
        // Search requests are ignored while the fragment is not visible.
        if(isActuallyVisible) {
            AnalyticsHelper.searchSearch("ondemand");
            doSearch(query);
        }
    }
}
