/*
 * Wraps the YouTube support player fragment. newInstance puts the given url in the arguments under
 * "url", and init starts the player with the API key taken from the shared client features.
 */
package com.sollavo.v2.fragments

import android.os.Bundle

import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ClientFeaturesModel

class PlayerYouTubeFrag : YouTubePlayerSupportFragment() {
    fun init(mInitializedListener: YouTubePlayer.OnInitializedListener) {
        val mFeatures: ClientFeaturesModel? = SollavoDataStore.getInstance().clientFeatures

        // When no client features are stored, initialize is never called and the listener gets no
        // callback.
        if (mFeatures != null) {
            initialize(mFeatures.youtubeApiKey, mInitializedListener)
        }
    }

    companion object {
        fun newInstance(url: String): PlayerYouTubeFrag {
            val frag = PlayerYouTubeFrag()
            val args = Bundle()
            args.putString("url", url)
            frag.arguments = args
            return frag
        }
    }
}
