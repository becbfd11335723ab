/*
 * Stand-in for YouTubePlayer of the YouTube Android Player API, which is not served: a player that
 * holds the video it was given, handed to the listener of the player fragment once initialised.
 */
package com.google.android.youtube.player;

public final class YouTubePlayer {
    private final String video;

    YouTubePlayer(String video) {
        this.video = video;
    }

    /**
     * The video this player was given.
     */
    public String getVideo() {
        return video;
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubePlayer player);
    }
}
