/*
 * Exercises the expanded player and its mini player, with one fixed show set as the played show.
 * setUp starts the stub server, records stop as the last playback action, and registers a media
 * entry for the show's stream URL with Robolectric's media player shadow before building the
 * activity. tearDown destroys any playback service that is running and clears the played show, so
 * the next test starts from nothing. One test covers the description pager, the like and dislike
 * toasts and the contact screen. The other drives playback through the service and follows the
 * mini player from loading to playing.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.view.MiniPlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

/**
 * The expanded player and its mini player, on the played show, with the playback service.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandedPlayerActivityTest {
    /**
     * Show JSON with a stream URL and a contact email; the email is the only contact row the first
     * test expects.
     */
    private static final String SHOW = "{\"id\": \"a-s1-mon\", \"name\": \"The Morning Show\", "
            + "\"description\": \"Monday's show\", \"streamUrl\": \"https://stream.station.example/a-s1-mon.mp3\", "
            + "\"getInTouch\": {\"email\": \"morning@station.example\"}}";
    private StubServer server;
    private ExpandedPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppSupport.startServer();
        // Reset before each test so the player starts stopped rather than in whatever state a
        // previous test left.
        PlaybackServiceHelper.setLastAction(PlaybackServiceHelper.ACTION_STOP);
        ShowModel show = new ShowModel(new JSONObject(SHOW));
        PlaybackDataStore.getInstance().setPlayedShow(show);
        // MediaInfo(600000, 1000) gives a 600,000 ms duration and a 1,000 ms preparation delay,
        // which is why the second test idles 1,100 ms before expecting PLAYING.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(show.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(600000, 1000));
        activity = Robolectric.buildActivity(ExpandedPlayerActivity.class).setup().get();
        // Runs pending main-looper work so views filled in after setup are ready before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // A service exists only if a test started one, so the null check keeps tearDown from
        // failing after the first test.
        if (PlaybackService.getInstance() != null) {
            PlaybackService.getInstance().onDestroy();
        }
        // The played show sits in a shared singleton store that outlives the test, so it must be
        // cleared here.
        PlaybackDataStore.getInstance().setPlayedShow(null);
        server.stop();
    }

    @Test
    public void opensWithThePagerTheLikeAndDislikeToastsAndContactTheShow() throws Exception {
        ViewPager pager = activity.findViewById(R.id.expandedPlayerPager);
        // The pager has two pages; the description views are looked up through the pager itself.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("The Morning Show", ((TextView) pager.findViewById(R.id.descriptionTitle)).getText().toString());
        assertEquals("Monday's show", ((TextView) pager.findViewById(R.id.descriptionText)).getText().toString());

        // Each like click toggles the favorite, first adding and then removing, so the click order
        // decides which toast text is expected.
        activity.findViewById(R.id.likeButton).performClick();
        assertEquals("Added to your favorites", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.likeButton).performClick();
        assertEquals("Removed from your favorites", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.dislikeButton).performClick();
        assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.contactShowButton).performClick();
        // The contact screen is only recorded as an intent, so the test starts it itself to read
        // its rows.
        Activity contact = AppSupport.start(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("E-mail us"), AppSupport.visibleListTexts(contact.findViewById(R.id.contact_list)));
    }

    @Test
    public void theMiniPlayerShowsLoadingWhilePreparingAndOpensTheExpandedPlayer() {
        MiniPlayerView mini = activity.miniPlayerView;
        assertEquals("The Morning Show", ((TextView) mini.findViewById(R.id.miniPlayerTitle)).getText().toString());
        // The click only requests the service; the test builds PlaybackService from the recorded
        // intent and delivers the start command by hand.
        mini.findViewById(R.id.miniPlayerPlayPause).performClick();
        Intent command = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, command).create().startCommand(0, 1);
        // Before the preparation delay has elapsed, the mini player reports LOADING and shows its
        // progress view.
        assertEquals(PlaybackService.PlaybackState.LOADING, mini.getPlaybackState());
        assertEquals(View.VISIBLE, mini.findViewById(R.id.miniPlayerProgress).getVisibility());

        // 1,100 ms passes the 1,000 ms preparation delay set in setUp, so the player finishes
        // preparing and playback moves to PLAYING.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(PlaybackService.PlaybackState.PLAYING, service.get().getPlaybackState());
        assertEquals(PlaybackService.PlaybackState.PLAYING, mini.getPlaybackState());
        assertEquals(View.GONE, mini.findViewById(R.id.miniPlayerProgress).getVisibility());

        // A fresh plain activity shows that clicking a mini player opens the expanded player
        // whatever screen hosts it.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        new MiniPlayerView(other).performClick();
        Intent opened = shadowOf(other).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(ExpandedPlayerActivity.class.getName(), opened.getComponent().getClassName());
    }
}
