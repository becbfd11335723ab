/*
 * Robolectric tests for the GarnoVik session SDK, run against a stub analytics server. setUp
 * clears the singletons, starts the server, installs a handler that records crashes, and then
 * calls init, so each test starts from the same state. Some tests play real media through
 * GarnoVikExample and read the report files the server received. Others call the SDK's receivers
 * and methods directly, then read the live session back through liveEvents.
 */
package com.garnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.garnovik.bean.SessionEventBean;
import com.garnovik.bean.SessionRequest;
import com.garnovik.example.GarnoVikExample;
import com.garnovik.helper.PreferenceHelper;
import com.garnovik.helper.SessionManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GarnoVikTest {
    private Application app;
    private StubServer server;
    private Thread.UncaughtExceptionHandler original;
    private final List<Throwable> crashes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each of these classes must have a static field named INSTANCE, or getDeclaredField
        // throws; clearing it makes the next getInstance build a fresh object.
        for (Class<?> type : new Class<?>[]{GarnoVik.class, Listeners.class, PreferenceHelper.class, SessionManager.class}) {
            Field instance = type.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        server = GarnoVikExample.startServer(app, Files.createTempDirectory("stub-data"));
        original = Thread.getDefaultUncaughtExceptionHandler();
        // This recording handler is installed before init, so it is the handler in place when
        // GarnoVik starts; the crash test expects crashes to arrive here.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        GarnoVik.init(app, "test-key");
    }

    @After
    public void tearDown() {
        server.stop();
        // Restores the JVM-wide handler so later test classes get the usual crash behaviour.
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void sessionReportReachesServerWithTrackFieldsAndPlayPause() throws Exception {
        GarnoVikExample.playSession(app, "Morning show");

        File[] reports = GarnoVikExample.waitForReports(server, app, 1);
        JsonObject report = JsonParser.parseString(new String(Files.readAllBytes(reports[0].toPath()))).getAsJsonObject();
        assertEquals("Morning show", report.get("file_title").getAsString());
        assertEquals("A short tone", report.get("file_description").getAsString());
        List<String> types = new ArrayList<>();
        for (com.google.gson.JsonElement event : report.getAsJsonArray("session_events")) {
            types.add(event.getAsJsonObject().get("type").getAsString());
        }
        // Only the last two events are checked, because device events may come before the player
        // events.
        assertEquals(Arrays.asList("player_play", "player_pause"),
                types.subList(types.size() - 2, types.size()));
    }

    @Test
    public void addEventDropsOnlyARepeatedWifiOn() {
        SessionRequest request = new SessionRequest();
        request.addEvent(event(EventType.device_wifi_on));
        request.addEvent(event(EventType.device_wifi_on));
        request.addEvent(event(EventType.device_battery));
        request.addEvent(event(EventType.device_battery));
        request.addEvent(event(EventType.device_wifi_on));

        // Only a wifi-on that directly follows another wifi-on is dropped: repeated battery events
        // stay, and a wifi-on after a battery event is kept.
        assertEquals(Arrays.asList("device_wifi_on", "device_battery", "device_battery", "device_wifi_on"),
                types(request.getSessionEvents()));
    }

    @Test
    public void volumeChangeLogsUpAndDownButNotUnchanged() {
        SessionManager.getInstance().sessionStart();
        // Going to 40 logs up, the second 40 is unchanged and logs nothing, and 10 logs down with
        // info "10%".
        GarnoVik.getInstance().onVolumeChanged(40);
        GarnoVik.getInstance().onVolumeChanged(40);
        GarnoVik.getInstance().onVolumeChanged(10);

        List<SessionEventBean> events = liveEvents();
        assertEquals(Arrays.asList("device_volume_up", "device_volume_down"), types(events));
        assertEquals("10%", events.get(1).getInfo());
    }

    @Test
    public void volumeIsScaledByTheStreamsOwnMaximum() {
        SessionManager.getInstance().sessionStart();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream is set to its own maximum, so the level divided by that maximum gives
        // "100%" whatever the maximum is.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        Listeners.getInstance().onReceive(app, new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_ALARM));

        assertEquals("100%", liveEvents().get(0).getInfo());
    }

    @Test
    public void batteryReportsUsbWhilePluggedIntoUsbAndOnceWhenUnplugged() {
        SessionManager.getInstance().sessionStart();
        // Expected trace: 50 on USB while charging adds battery and usb_on; 60 on AC adds battery
        // and usb_off; 70 on AC adds only battery; 100 on USB with status full adds battery and
        // another usb_off, so USB counts as on only while the status is charging.
        Listeners.getInstance().onReceive(app, battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        Listeners.getInstance().onReceive(app, battery(60, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        Listeners.getInstance().onReceive(app, battery(70, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        Listeners.getInstance().onReceive(app, battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB));

        List<SessionEventBean> events = liveEvents();
        assertEquals(Arrays.asList("device_battery", "device_usb_on", "device_battery", "device_usb_off", "device_battery",
                "device_battery", "device_usb_off"), types(events));
        assertEquals("60%", events.get(2).getInfo());
    }

    @Test
    public void aCrashSavesTheSessionAndGoesOnToTheHostsHandler() {
        SessionManager.getInstance().sessionStart();
        RuntimeException crash = new RuntimeException("host crash");
        // This calls the handler GarnoVik installed, which must save the session and pass this
        // same throwable on to the recording handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(Arrays.asList(crash), crashes);
        assertNotNull(PreferenceHelper.getInstance().getNoInternetCurrentSession());
    }

    @Test
    public void headsetReportsOnlyPluggedAndUnplugged() {
        SessionManager.getInstance().sessionStart();
        // Only states 1 and 0 give events; state 2 gives none.
        for (int state : new int[]{1, 0, 2}) {
            Listeners.getInstance().onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        }

        assertEquals(Arrays.asList("device_headphones_on", "device_headphones_off"), types(liveEvents()));
    }

    @Test
    public void offlineReportIsSentWhenNetworkReturns() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, closing the session stores the report locally instead of sending
        // it.
        shadowOf(cm).setActiveNetworkInfo(null);
        SessionManager.getInstance().sessionStart();
        SessionManager.getInstance().sessionClose("manual");
        SessionRequest stored = PreferenceHelper.getInstance().getNoInternetCurrentSession();
        assertNotNull(stored);

        shadowOf(cm).setActiveNetworkInfo(network);
        // Calling the receiver's handler directly with the network restored should send the stored
        // report; the test checks it by id, then waits until the stored copy is cleared.
        Listeners.getInstance().handleWifi(app);

        File[] reports = GarnoVikExample.waitForReports(server, app, 1);
        assertEquals(stored.getId(), JsonParser.parseString(new String(Files.readAllBytes(reports[0].toPath())))
                .getAsJsonObject().get("id").getAsString());
        GarnoVikExample.idleUntil(() -> PreferenceHelper.getInstance().getNoInternetCurrentSession() == null);
        assertNull(PreferenceHelper.getInstance().getNoInternetCurrentSession());
    }

    /**
     * An event that carries only its type, which is all addEvent's repeat check needs here.
     */
    private static SessionEventBean event(EventType type) {
        SessionEventBean bean = new SessionEventBean();
        bean.setType(type.name());
        return bean;
    }

    private static Intent battery(int level, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    private static List<SessionEventBean> liveEvents() {
        // Saving first copies the running session into the stored slot, so the in-progress events
        // can be read back without closing the session.
        SessionManager.getInstance().saveCurrentSession();
        return PreferenceHelper.getInstance().getNoInternetCurrentSession().getSessionEvents();
    }

    private static List<String> types(List<SessionEventBean> events) {
        List<String> types = new ArrayList<>();
        for (SessionEventBean event : events) {
            types.add(event.getType());
        }
        return types;
    }
}
