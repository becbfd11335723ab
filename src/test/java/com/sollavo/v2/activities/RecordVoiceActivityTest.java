/*
 * Records a full voice message and checks the upload. With record permission granted and a fake
 * audio source feeding constant bytes, the recorder is opened from the menu and records until it
 * stops itself. The recording is then cropped to the span between two markers and posted through a
 * name dialog, and the test checks what the stub server received. pcm() finds the raw recording on
 * disk, preferring the edited _temp copy, so both the full and cropped lengths can be measured.
 * tearDown clears the audio source so the fake input does not reach other tests.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.view.visualizer.RecordButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecordVoiceActivityTest {

    /**
     * 44,100 samples a second at 2 bytes each for 30 seconds: 44100 × 2 × 30 = 2,646,000 bytes.
     */
    private static final long FULL = 44100 * 2 * 30;
    private StubServer server;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    @Test
    public void recordsCropsBetweenTheMarkersAndPostsTheRecording() throws Exception {
        server = AppSupport.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read fills the requested range with the same byte and reports the full size as
        // read, so reads never come up short.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 0x40);
                return size;
            }
        });
        RecordVoiceActivity voice = (RecordVoiceActivity) AppSupport.start(AppSupport.menuIntent(AppSupport.launch(), "Voice message"));
        RecordButton record = voice.findViewById(R.id.record_button);
        record.performClick();
        // The source never ends, so the recording stops itself at 30 seconds.
        AppSupport.idleUntil(() -> record.getState() == RecordButton.RecordState.RECORD_PAUSED);
        // At the 30-second limit, elapsed and total time read the same.
        assertEquals("00:30 / 00:30", text(voice, R.id.record_time));
        assertEquals(LocaleUtils.getInstance().getString(R.string.caption_tap_to_resume), text(voice, R.id.record_button_caption));
        // The file holds exactly 30 seconds of samples.
        assertEquals(FULL, pcm(voice).length());

        // The same tool button enters edit mode and, when clicked again, applies the crop.
        voice.findViewById(R.id.edit_apply_tool).performClick();
        assertEquals(RecordButton.RecordState.PAUSED_EDIT, record.getState());
        View start = voice.findViewById(R.id.record_marker_start);
        View stop = voice.findViewById(R.id.record_marker_stop);
        // The visualizer must already be laid out, because the marker positions are set as
        // fractions of its width.
        int width = voice.findViewById(R.id.record_visualizer).getWidth();
        assertTrue(width > 0 && start.getVisibility() == View.VISIBLE);
        // The start marker goes to a quarter of the width and the stop marker's right edge to
        // half, so the span kept is a quarter of the recording.
        start.setTranslationX(width / 4f);
        stop.setTranslationX(width / 2f - stop.getWidth());
        voice.findViewById(R.id.edit_apply_tool).performClick();
        assertEquals(RecordButton.RecordState.RECORD_PAUSED, record.getState());
        // The expected length is FULL / 4 = 661,500 bytes; the delta allows one pixel's worth of
        // bytes (FULL / width) plus 4 bytes of slack.
        assertEquals(FULL / 4, pcm(voice).length(), FULL / width + 4);

        voice.findViewById(R.id.post_button).performClick();
        AlertDialog send = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) send.findViewById(R.id.voice_name)).setText("my note");
        send.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The folder where the stub server keeps bodies posted to the voice upload path; it is
        // read once the result dialog is up.
        Path received = server.receivedDir("/api/upload/voice");
        // The upload result appears as a dialog fragment tagged with the activity's name, and its
        // text carries the outcome.
        AppSupport.idleUntil(() -> voice.getSupportFragmentManager().findFragmentByTag("RecordVoiceActivity") != null);
        Dialog message = ((DialogFragment) voice.getSupportFragmentManager().findFragmentByTag("RecordVoiceActivity")).getDialog();
        assertEquals(LocaleUtils.getInstance().getString(R.string.uploader_success_response),
                ((TextView) message.findViewById(R.id.message_dialog_message)).getText().toString());
        try (Stream<Path> files = Files.list(received)) {
            // ISO-8859-1 maps each byte to one char, so the binary WAV bytes survive the
            // conversion and the markers can be searched as text.
            String body = new String(Files.readAllBytes(files.findFirst().get()), StandardCharsets.ISO_8859_1);
            // The body must carry the name typed in the dialog with .wav appended, plus the RIFF
            // and WAVE markers of a WAV header.
            assertTrue(body.contains("my note.wav") && body.contains("RIFF") && body.contains("WAVE"));
        }
    }

    private static String text(RecordVoiceActivity voice, int id) {
        return ((TextView) voice.findViewById(id)).getText().toString();
    }

    /**
     * Returns the last file found that ends in _temp.pcm; when there is none, it returns the first
     * .pcm file listed.
     */
    private static File pcm(RecordVoiceActivity voice) {
        // Recordings are kept in a folder named after the package, inside the app's files
        // directory.
        File dir = new File(voice.getFilesDir(), voice.getPackageName());
        File edited = null;
        for (File file : dir.listFiles()) {
            if (file.getName().endsWith("_temp.pcm") || (edited == null && file.getName().endsWith(".pcm"))) {
                edited = file;
            }
        }
        return edited;
    }
}
