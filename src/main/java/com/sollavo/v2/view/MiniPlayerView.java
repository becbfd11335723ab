/*
 * Compact player bar. init inflates mini_player_view, wires the two click handlers and seeds the
 * playback state from PlaybackServiceHelper. setShow and setSong fill the same title, subtitle and
 * image, so whichever is called last shows. setPlaybackState keeps playbackState, the spinner and
 * the button icon in step. The play/pause click acts on that stored state, so owners must keep
 * calling setPlaybackState as playback changes.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;

/**
 * The small player: the image and name of the show (or the playing song), the playback state and
 * the play/pause button. A click elsewhere on it opens the expanded player.
 */
public class MiniPlayerView extends LinearLayout {

    public enum PlayerType {
        LIVEPLAYER, ONDEMANDPLAYER
    }

    public interface OnPlayClickListener {
        void onPlayClicked();
    }

    private SimpleDraweeView image;
    private TextView title;
    private TextView subtitle;
    private ImageButton playPauseButton;
    private ProgressBar progress;
    private OnPlayClickListener playClickListener;
    /**
     * Replaced at the end of init by the state read from PlaybackServiceHelper.
     */
    private PlaybackService.PlaybackState playbackState = PlaybackService.PlaybackState.STOPPED;

    public MiniPlayerView(Context context) {
        super(context);
        init(context);
    }

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        setOrientation(HORIZONTAL);
        // Attaching to this view makes the layout's views its children, which is why findViewById
        // is called on this below.
        LayoutInflater.from(context).inflate(R.layout.mini_player_view, this, true);
        image = findViewById(R.id.miniPlayerImage);
        title = findViewById(R.id.miniPlayerTitle);
        subtitle = findViewById(R.id.miniPlayerSubtitle);
        playPauseButton = findViewById(R.id.miniPlayerPlayPause);
        progress = findViewById(R.id.miniPlayerProgress);

        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action follows the stored state: PLAYING pauses and LOADING stops. Any other
                // state goes to the custom listener when one is set, and otherwise starts
                // playback.
                if (playbackState == PlaybackService.PlaybackState.PLAYING) {
                    PlaybackServiceHelper.pause(getContext());
                } else if (playbackState == PlaybackService.PlaybackState.LOADING) {
                    PlaybackServiceHelper.stop(getContext());
                } else if (playClickListener != null) {
                    playClickListener.onPlayClicked();
                } else {
                    PlaybackServiceHelper.play(getContext());
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the view already sits in the expanded player, a click opens nothing, so a
                // second copy is not stacked.
                if (!(getContext() instanceof ExpandedPlayerActivity)) {
                    getContext().startActivity(new Intent(getContext(), ExpandedPlayerActivity.class));
                }
            }
        });
        // Buffering wins over playing, so when both are true the view starts as LOADING.
        setPlaybackState(PlaybackServiceHelper.isBuffering() ? PlaybackService.PlaybackState.LOADING
                : PlaybackServiceHelper.isPlaying() ? PlaybackService.PlaybackState.PLAYING
                : PlaybackService.PlaybackState.STOPPED);
    }

    /**
     * Replaces the play click's default (playing through PlaybackServiceHelper).
     */
    public void setOnPlayClickListener(OnPlayClickListener listener) {
        // Passing null restores the default of playing through PlaybackServiceHelper.
        playClickListener = listener;
    }

    public void setShow(ShowModel show) {
        if (show == null)
            return;
        title.setText(show.getName());
        // TextUtils.isEmpty covers null too, so a null or empty summary falls back to the
        // description.
        subtitle.setText(TextUtils.isEmpty(show.getSummary()) ? show.getDescription() : show.getSummary());
        // Without an image URL the previous image stays.
        if (!TextUtils.isEmpty(show.getImageUrl()))
            image.setImageURI(show.getImageUrl());
    }

    /**
     * The song shows over the show: its title and artist, and its image when it has one.
     */
    public void setSong(SongModel song) {
        if (song == null)
            return;
        title.setText(song.getTitle());
        subtitle.setText(song.getArtist());
        // A song without an image keeps whatever image was shown before, such as the show's.
        if (!TextUtils.isEmpty(song.getImageUrl()))
            image.setImageURI(song.getImageUrl());
    }

    public PlaybackService.PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PlaybackService.PlaybackState state) {
        playbackState = state;
        // The spinner shows only while LOADING, and the pause icon shows for both PLAYING and
        // LOADING, matching the click that pauses or stops in those states.
        boolean loading = state == PlaybackService.PlaybackState.LOADING;
        progress.setVisibility(loading ? VISIBLE : GONE);
        playPauseButton.setImageResource(state == PlaybackService.PlaybackState.PLAYING || loading
                ? R.drawable.ic_pause_playback : R.drawable.ic_play_playback);
    }
}
