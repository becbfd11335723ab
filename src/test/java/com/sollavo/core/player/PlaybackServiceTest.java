/*
 * Runs playback end to end. A test puts a show on PlaybackDataStore and calls
 * PlaybackServiceHelper, and deliver() hands the started-service intents to one PlaybackService
 * that Robolectric builds. That service plays through a PlayerWrapper over the MediaPlayer shadow.
 * Each stream gets media info with a chosen preparation delay, so idling past the delay moves it
 * from buffering to playing. setUp clears the played show and the helper's last action, and
 * tearDown destroys any live service; tests needing the network start a StubServer and stop it in
 * finally.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.sollavo.AppSupport;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmTestSupport;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The playback jobs through PlaybackServiceHelper, PlaybackService and NativePlayerWrapper, with
 * Robolectric's MediaPlayer shadow given the streams' media info as the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<PlaybackService> service;
    private int startId;

    @Before
    public void setUp() {
        // The data store and the helper keep static state, so both are reset before each test.
        PlaybackDataStore.getInstance().setPlayedShow(null);
        PlaybackServiceHelper.setLastAction(PlaybackServiceHelper.ACTION_STOP);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        if (PlaybackService.getInstance() != null) {
            PlaybackService.getInstance().onDestroy();
        }
    }

    static ShowModel show(String json) throws Exception {
        return new ShowModel(new JSONObject(json));
    }

    static ShowModel liveShow() throws Exception {
        // Reads the stub server's answer for station-a's current show, so the live show matches
        // what the server serves.
        return show(new String(Files.readAllBytes(Paths.get("stubs/data/api/currentshow/station=station-a.json")), "UTF-8"));
    }

    /** Hands the commands that the helper sent to the service, as the host does. */
    private PlaybackService deliver() {
        Intent intent;
        // Drains the started-service intents in order. The service is created once, from the first
        // intent, and each intent becomes a startCommand with a rising start id.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlaybackService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        return service.get();
    }

    private PlaybackService play(ShowModel show, int preparationDelay) {
        // The show's url gets a 600000 ms duration and is ready after preparationDelay ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(show.getStreamUrl()),
                new ShadowMediaPlayer.MediaInfo(600000, preparationDelay));
        PlaybackDataStore.getInstance().setPlayedShow(show);
        PlaybackServiceHelper.play(app);
        return deliver();
    }

    /** The service's player (private to it). */
    private PlayerWrapper wrapper() {
        // Reads the service's private "player" field by reflection, so renaming that field breaks
        // these tests at run time.
        return ReflectionHelpers.getField(service.get(), "player");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTheLiveStreamThenPausesAndStops() throws Exception {
        // With a 500 ms delay the helper reports buffering right after play; idling 600 ms passes
        // the delay.
        PlaybackService playback = play(liveShow(), 500);
        assertTrue(PlaybackServiceHelper.isBuffering());
        idle(600);
        assertTrue(PlaybackServiceHelper.isPlaying());
        assertEquals(PlaybackService.PlaybackState.PLAYING, playback.getPlaybackState());
        assertEquals(PlaybackServiceHelper.ACTION_PLAY, PlaybackServiceHelper.getLastAction());

        PlaybackServiceHelper.pause(app);
        deliver();
        assertEquals(PlaybackService.PlaybackState.PAUSED, playback.getPlaybackState());
        PlaybackServiceHelper.stop(app);
        deliver();
        assertFalse(PlaybackServiceHelper.isPlaying());
        assertEquals(PlaybackService.PlaybackState.STOPPED, playback.getPlaybackState());
    }

    @Test
    public void anOnDemandShowGoesOnFromItsSavedPosition() throws Exception {
        ShowModel show = show("{\"id\": \"a-s1-mon\", \"name\": \"The Morning Show\", "
                + "\"streamUrl\": \"https://stream.station.example/a-s1-mon.mp3\"}");
        // A saved position of 120000 ms for the url; the shadow's position afterwards shows the
        // service sought there before playing.
        PreferenceSettings.getInstance().setShowPosition(show.getStreamUrl(), 120000);
        play(show, 100);
        idle(200);
        assertTrue(PlaybackServiceHelper.isPlaying());
        assertTrue(players.get(players.size() - 1).getCurrentPositionRaw() >= 120000);
    }

    @Test
    public void withoutACastSessionTheNativePlayerPlays() throws Exception {
        play(liveShow(), 100);
        idle(200);
        // With no cast session the service's player is the NativePlayerWrapper.
        assertTrue(wrapper() instanceof NativePlayerWrapper);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(liveShow().getStreamUrl()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void unpluggedHeadphonesStopPlaybackUnlessTheUserKeepsPlaying() throws Exception {
        play(liveShow(), 100);
        idle(200);
        // With play_on_headset_unplugged true, a noisy broadcast leaves playback running; with
        // false, it stops and the last action becomes ACTION_STOP. idle(10) lets the receiver run,
        // and deliver passes on any command it sent.
        app.getSharedPreferences("sollavo_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("play_on_headset_unplugged", true).commit();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(10);
        deliver();
        assertTrue(PlaybackServiceHelper.isPlaying());

        app.getSharedPreferences("sollavo_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("play_on_headset_unplugged", false).commit();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(10);
        deliver();
        assertFalse(PlaybackServiceHelper.isPlaying());
        assertEquals(PlaybackServiceHelper.ACTION_STOP, PlaybackServiceHelper.getLastAction());
    }

    @Test
    public void anAlarmInAFreshProcessPlaysTheLiveShowOnceItArrives() throws Exception {
        StubServer server = AppSupport.startServer();
        try {
            AlarmTestSupport.reset();
            // A provider answers every url with ready media info, since the played url is known
            // only once the show arrives from the server.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 100));
            PreferenceSettings.getInstance().writeAlarmTime(AlarmTestSupport.minute(0, 1));
            PreferenceSettings.getInstance().setRepeatAlarmDays(Collections.singletonList(AlarmTestSupport.weekday(0)));
            // Schedules the alarm from the saved time and repeat day as after a boot, then fires
            // the next scheduled one.
            AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
            AlarmTestSupport.alarms().fireAlarm(AlarmTestSupport.alarms().peekNextScheduledAlarm());
            idle(100);
            deliver();
            // Waits until playback runs; the played url must be the live show's stream url from
            // the stub.
            AppSupport.idleUntil(PlaybackServiceHelper::isPlaying);
            assertEquals(liveShow().getStreamUrl(), wrapper().getDataSource());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTritonStationPlaysTheStreamOfItsProvisioning() throws Exception {
        StubServer server = AppSupport.startServer();
        try {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 100));
            PlaybackDataStore.getInstance().setPlayedShow(show("{\"id\": \"t1\", \"name\": \"Sollavo FM\", "
                    + "\"streamUrl\": \"triton:SOLLAVOFM\", \"live\": true, \"endless\": true}"));
            PlaybackServiceHelper.play(app);
            deliver();
            AppSupport.idleUntil(PlaybackServiceHelper::isPlaying);
            String stream = wrapper().getDataSource();
            assertTrue(stream, stream.matches("http://127\\.0\\.0\\.1:8091/SOLLAVOFM_SC\\?lsid=app:[-0-9a-f]{36}"));
            // A failing stream makes way for the next one of the provisioning.
            players.get(players.size() - 1).invokeErrorListener(1, -1004);
            // After the error, the next stream played is the one on port 8092.
            AppSupport.idleUntil(PlaybackServiceHelper::isPlaying);
            assertTrue(wrapper().getDataSource().startsWith("http://127.0.0.1:8092/SOLLAVOFM_SC?"));
        } finally {
            server.stop();
        }
    }
}
