package com.sollavo.core.player;

import android.content.Context;
import android.content.Intent;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.utils.Logger;

/**
 * Sends the play, pause and stop commands to PlaybackService and answers what it is doing.
 */
public class PlaybackServiceHelper {
    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";

    private static String lastAction = ACTION_STOP;

    /**
     * Starts the service, which plays the played show, else the station's live stream.
     */
    public static void play(Context context) {
        setLastAction(ACTION_PLAY);
        send(context, new Intent(context, PlaybackService.class).setAction(ACTION_PLAY));
    }

    public static void pause(Context context) {
        setLastAction(ACTION_PAUSE);
        if (PlaybackService.getInstance() != null) {
            send(context, new Intent(context, PlaybackService.class).setAction(ACTION_PAUSE));
        }
    }

    public static void stop(Context context) {
        stop(context, false);
    }

    /**
     * @param both true to forget the played show as well as stopping it, so the next play is the
     *             live stream
     */
    public static void stop(Context context, boolean both) {
        setLastAction(ACTION_STOP);
        if (both) {
            PlaybackDataStore.getInstance().setPlayedShow(null);
        }
        if (PlaybackService.getInstance() != null) {
            send(context, new Intent(context, PlaybackService.class).setAction(ACTION_STOP));
        }
    }

    private static void send(Context context, Intent intent) {
        Logger.logD("PlaybackServiceHelper: " + intent.getAction());
        context.startService(intent);
    }

    public static String getLastAction() {
        return lastAction;
    }

    public static void setLastAction(String action) {
        lastAction = action;
    }

    public static boolean isPlaying() {
        PlaybackService service = PlaybackService.getInstance();
        return service != null && service.isPlaying();
    }

    public static boolean isBuffering() {
        PlaybackService service = PlaybackService.getInstance();
        return service != null && service.isBuffering();
    }
}
