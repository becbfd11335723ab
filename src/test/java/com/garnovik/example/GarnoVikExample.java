package com.garnovik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.garnovik.GarnoVik;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.nobexinc.v2.rc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import stubserver.StubServer;

/**
 * The SDK's example: a host app that inits GarnoVik, hands it a SimpleExoPlayer playing a short
 * local audio file and the track fields, and lets a session start and close. The report arrives
 * at the stub analytics server; a second session closes with no network and is sent once a network
 * is back. Run: mvn -q test -Dtest=GarnoVikExample
 */
@RunWith(RobolectricTestRunner.class)
public class GarnoVikExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = startServer(app, Files.createTempDirectory("stub-data"));
        try {
            GarnoVik.init(app, "example-api-key");
            playSession(app, "Morning show");
            print(waitForReports(server, app, 1));

            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            playSession(app, "Evening show");
            System.out.println("No network: the report is stored.");
            shadowOf(cm).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            print(waitForReports(server, app, 2));
        } finally {
            server.stop();
        }
    }

    public static StubServer startServer(Context context, Path dataDir) throws IOException {
        StubServer server = new StubServer(dataDir);
        server.start(URI.create(context.getString(R.string.analytics_server_url)).getPort());
        return server;
    }

    /**
     * The host's part: one session of a short local file, played, paused and stopped.
     */
    public static void playSession(Context context, String trackName) throws Exception {
        File audio = writeWav(new File(context.getCacheDir(), "tone.wav"));
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();
        GarnoVik.getInstance().initPlayer(player);
        GarnoVik.getInstance().addData(GarnoVik.TrackName, trackName);
        GarnoVik.getInstance().addData(GarnoVik.TrackURL, Uri.fromFile(audio).toString());
        GarnoVik.getInstance().addData(GarnoVik.TrackDesc, "A short tone");
        GarnoVik.getInstance().addData(GarnoVik.AppVersion, "1.0");
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(audio)));
        // Pauses as soon as it plays: the short tone may end within one turn of the main looper.
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    player.pause();
                }
            }
        });
        player.prepare();
        player.play();
        idleUntil(() -> !player.getPlayWhenReady());
        player.stop();
        player.release();
        idleUntil(() -> true);
    }

    public static File[] waitForReports(StubServer server, Context context, int count) throws Exception {
        String path = URI.create(context.getString(R.string.analytics_server_url)).getPath();
        Path dir = server.receivedDir(path);
        idleUntil(() -> Files.isDirectory(dir) && listReports(dir).length >= count);
        return listReports(dir);
    }

    private static File[] listReports(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().map(Path::toFile).toArray(File[]::new);
        }
    }

    /**
     * Runs the main looper until the condition holds, for thirty seconds at most.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /**
     * A half-second 440 Hz tone, 16-bit mono PCM at 8 kHz.
     */
    private static File writeWav(File file) throws IOException {
        int rate = 8000;
        int samples = rate / 2;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        buffer.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        buffer.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer.array());
        }
        return file;
    }

    private static void print(File[] reports) throws IOException {
        for (File report : reports) {
            System.out.println(report + ":\n" + new String(Files.readAllBytes(report.toPath())));
        }
    }
}
