/*
 * Playlist feed that supplies its own notification key, content type and drawer type to the news
 * feed logic. Because of these, the base class uses large images and no divider, skips deep-link
 * opening, and reads the playlist ad positions.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.View;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;

/**
 * Feed Fragment that presents playlist feed info.
 * May contains ads.
 */
public class PlaylistFragment extends NewsFeedFragment {

    @Override
    protected String getNotificationType() {
        return "PLAYLIST_POSTS_NOTIFICATION";
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PLAYLIST;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PLAYLIST;
    }

    @Override
    public void setupCreatedView(View createdView, Bundle savedInstanceState) {
        // The playlist ad spacing is applied again after setup, using the client features
        // currently in the store.
        super.setupCreatedView(createdView, savedInstanceState);
        // features or ads may be missing, then there is no ads adapter to configure
        if (adapterWrapper != null && SollavoDataStore.getInstance().getClientFeatures() != null) {
            AdsModel adsModel = SollavoDataStore.getInstance().getClientFeatures().getFeatureAds();
            if (adsModel != null) {
                // These values replace the frequency and start position that setupAdapter set on
                // the wrapper.
                adapterWrapper.setNoOfDataBetweenAds(adsModel.getPlaylistNativeFrequency());
                adapterWrapper.setAdStartPosition(adsModel.getPlaylistNativeStartPosition());
            }
        }
    }
}
