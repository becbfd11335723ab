/*
 * Drives NativePlayerWrapper over Robolectric's MediaPlayer shadow, which is given media info for
 * two stream urls and told to fail on any call in a state MediaPlayer forbids. Time moves only by
 * idling the main looper, so the 100 ms preparation delay passes within each 200 ms idle. The
 * wrapper's state changes reach a listener that records "state:message" strings, so a test can see
 * what was reported.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.sollavo.core.player.PlayerWrapper.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * NativePlayerWrapper's rules: what each call does in each state, seekTo's throw, reset's seekable
 * flag and the "silent" error message.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerWrapperTest {
    private static final String STREAM = "https://stream.station.example/a-s1.mp3";
    private static final String OTHER = "https://stream.station.example/a-s2.mp3";
    private final List<String> messages = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private NativePlayerWrapper wrapper;

    @Before
    public void setUp() {
        // MediaInfo(600000, 100) gives each url a 600000 ms duration and a 100 ms preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(OTHER), new ShadowMediaPlayer.MediaInfo(600000, 100));
        // A MediaPlayer call in a state that doesn't allow it fails the test, as it throws on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // ASSERT turns a wrapper call that MediaPlayer would reject in its current state into
            // an assertion error here.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            // Keeps every created shadow, so a test can reach the latest player as the last entry.
            players.add(shadow);
        });
        wrapper = new NativePlayerWrapper(RuntimeEnvironment.getApplication());
        wrapper.setStateListener((player, state, message) -> messages.add(state + ":" + message));
    }

    private void prepareAndPlay() {
        wrapper.setDataSource(STREAM);
        wrapper.prepareAsync();
        // Idling 200 ms covers the 100 ms preparation, and prepareAsync then starts playback by
        // itself, hence STARTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(State.STARTED, wrapper.getState());
    }

    @Test
    public void eachCallActsOnlyInTheStatesThatAllowIt() {
        // In IDLE, with no source set, these calls do nothing and report no state.
        wrapper.start();
        wrapper.pause();
        wrapper.stop();
        wrapper.prepareAsync();
        assertTrue(messages.isEmpty());

        wrapper.setDataSource(STREAM);
        // A second setDataSource in INITIALIZED is ignored, so the first url stays; start and
        // pause are ignored there too.
        wrapper.setDataSource("https://stream.station.example/other.mp3");
        assertEquals(STREAM, wrapper.getDataSource());
        wrapper.start();
        wrapper.pause();
        assertEquals(State.INITIALIZED, wrapper.getState());

        // While PREPARING, a second prepareAsync, pause and start are ignored; the state moves
        // only when preparation ends.
        wrapper.prepareAsync();
        wrapper.prepareAsync();
        wrapper.pause();
        wrapper.start();
        assertEquals(State.PREPARING, wrapper.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(State.STARTED, wrapper.getState());
        assertTrue(wrapper.isPlaying());

        wrapper.pause();
        assertEquals(State.PAUSED, wrapper.getState());
        // start from PAUSED is allowed. stop then leaves STOPPED, where start and pause do
        // nothing.
        wrapper.start();
        wrapper.stop();
        wrapper.start();
        wrapper.pause();
        assertEquals(State.STOPPED, wrapper.getState());
        assertFalse(wrapper.isPlaying());
        // From STOPPED, prepareAsync is allowed again.
        wrapper.prepareAsync();
        assertEquals(State.PREPARING, wrapper.getState());
    }

    @Test
    public void prepareAsyncFalsePreparesWithoutStarting() {
        wrapper.setDataSource(STREAM);
        // prepareAsync(false) ends at PREPARED without starting.
        wrapper.prepareAsync(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(State.PREPARED, wrapper.getState());
        assertFalse(wrapper.isPlaying());
    }

    @Test
    public void aChangedUrlIsPreparedAndPlayedAlsoAfterAReset() {
        prepareAndPlay();
        // changePlayedUrl from STARTED goes straight to PREPARING with the new url and starts once
        // it is prepared.
        wrapper.changePlayedUrl(OTHER);
        assertEquals(State.PREPARING, wrapper.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(State.STARTED, wrapper.getState());
        assertEquals(OTHER, wrapper.getDataSource());

        wrapper.reset();
        // After reset, forcedStop and setVolume leave the wrapper in IDLE, yet changePlayedUrl
        // from IDLE still prepares and plays.
        wrapper.forcedStop();
        wrapper.setVolume(0.5f, false);
        assertEquals(State.IDLE, wrapper.getState());
        wrapper.changePlayedUrl(STREAM);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(State.STARTED, wrapper.getState());
    }

    @Test
    public void seekToThrowsOutsideAPlayableStateWhereSetPositionIgnoresIt() {
        try {
            // seekTo throws a RuntimeException in IDLE and while PREPARING, whereas setPosition in
            // IDLE returns quietly.
            wrapper.seekTo(1000);
            fail("seekTo in IDLE");
        } catch (RuntimeException expected) {
        }
        wrapper.setPosition(1000);
        wrapper.setDataSource(STREAM);
        wrapper.prepareAsync();
        try {
            wrapper.seekTo(1000);
            fail("seekTo while preparing");
        } catch (RuntimeException expected) {
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Once STARTED, the seek reaches the player; 10 ms of idling lets it complete, leaving the
        // position at 5000 or beyond.
        wrapper.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(players.get(players.size() - 1).getCurrentPositionRaw() >= 5000);
    }

    @Test
    public void resetMakesTheNextSourceSeekableEvenWhenIdle() {
        // A new wrapper is not seekable; reset alone turns seeking on and reports no state.
        assertFalse(wrapper.isSeekEnabled());
        wrapper.reset();
        assertTrue(wrapper.isSeekEnabled());
        assertTrue(messages.isEmpty());

        prepareAndPlay();
        // MEDIA_INFO_NOT_SEEKABLE from the player turns the flag off; reset turns it back on and
        // returns to IDLE.
        players.get(players.size() - 1).invokeInfoListener(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, 0);
        assertFalse(wrapper.isSeekEnabled());
        wrapper.reset();
        assertTrue(wrapper.isSeekEnabled());
        assertEquals(State.IDLE, wrapper.getState());
    }

    @Test
    public void errorMinus38IsReportedAsSilent() {
        // Each pair is (what, extra) for the error listener: -38 in either place yields the
        // message "silent", and (1, -1004) yields null.
        int[][] errors = {{1, -38}, {-38, 0}, {1, -1004}};
        String[] expected = {"silent", "silent", null};
        for (int i = 0; i < errors.length; i++) {
            // reset comes first, so after the previous case's ERROR the wrapper can prepare and
            // play again.
            wrapper.reset();
            prepareAndPlay();
            // Clears earlier reports, so the last entry comes from the error.
            messages.clear();
            players.get(players.size() - 1).invokeErrorListener(errors[i][0], errors[i][1]);
            assertEquals(State.ERROR, wrapper.getState());
            assertEquals(State.ERROR + ":" + expected[i], messages.get(messages.size() - 1));
            assertFalse(wrapper.isPlaying());
        }
    }
}
