/*
 * Premium podcast list that supplies its own key, content type and drawer type. Every post click
 * opens PremiumPodcastsActivity with the post's title, subtitle, image, source, an optional date
 * and a SKU, using a push-up transition. Search runs only while the fragment is actually visible.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.nobexinc.v2.rc.R;

public class PodcastsPremiumFragment extends VideosFragment {

    @Override
    protected String getNotificationType() {
        return "PODCAST_PREMIUM_POSTS_NOTIFICATION";
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PODCASTS_PREMIUM;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST_PREMIUM;
    }

    @Override
    public void refreshPage(ShowModel newShow, SongModel selectedSong, boolean forceProgramGuideReload) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostClicked(PostModel post, View view, int position) {
        // Unlike the plain podcast list, this list has no player branch, and no recent-list or
        // source preferences are written.
        AnalyticsHelper.ondemandItemSelected(position);
        Log.d(TAG, "User pressed on premium post. Selected Post name is " + post.getTitle());
        Intent intent;
        intent = new Intent(getActivity(), PremiumPodcastsActivity.class);
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, post.getTitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, post.getSubtitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, post.getImageUrl());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, post.getSource());

        // The date extra is included only when the post has a calendar.
        if (post.getCalendar() != null) {
            intent.putExtra("com.sollavo.activities.expanded.ADD DATE",
                    DateHelper.getPlayerTime(post.getCalendar()));
        }

        // The SKU comes from the "skuName" argument and defaults to "sub1" when there are no
        // arguments.
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, getArguments() != null ? getArguments().getString("skuName") : "sub1");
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
