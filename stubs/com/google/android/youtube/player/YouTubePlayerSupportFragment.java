/*
 * Stand-in for YouTubePlayerSupportFragment of the YouTube Android Player API, which is not
 * served: a plain fragment whose initialize reports at once to its listener a player holding the
 * video this fragment was given (its "url" argument).
 */
package com.google.android.youtube.player;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment {
    private static final String VIDEO_ARGUMENT = "url";

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        Bundle args = getArguments();
        listener.onInitializationSuccess(new YouTubePlayer(args != null ? args.getString(VIDEO_ARGUMENT) : null));
    }
}
