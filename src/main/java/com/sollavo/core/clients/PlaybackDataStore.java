package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;

/**
 * The show that the player plays: the live show or an on-demand show picked by the user; null
 * when nothing was picked, which means the station's live stream.
 */
public class PlaybackDataStore {
    private static PlaybackDataStore instance;

    private ShowModel playedShow;

    private PlaybackDataStore() {
    }

    public static PlaybackDataStore getInstance() {
        if (instance == null)
            instance = new PlaybackDataStore();
        return instance;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public void setPlayedShow(ShowModel show) {
        playedShow = show;
    }

    /**
     * True when the live stream is played: nothing was picked, or the played show is live and
     * endless.
     */
    public boolean isPlayedShowLive() {
        return playedShow == null || (playedShow.isEndless() && playedShow.isLive());
    }
}
