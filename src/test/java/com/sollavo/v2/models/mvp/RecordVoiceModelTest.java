/*
 * Checks how RecordVoiceModel crops a recorded PCM file and how it chooses between the recording
 * (".pcm") and its edited copy ("_temp.pcm"), both named from getOutputFilePath. The listener
 * hands back fixed marker positions from the markers array, indexed by START and STOP, and counts
 * cut() calls.
 */
package com.sollavo.v2.models.mvp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordVoiceModelTest {

    private final int[] markers = new int[2];
    private int cuts;
    private final RecordVoiceModel model = new RecordVoiceModel(RuntimeEnvironment.getApplication(), new RecordVoiceModel.VoiceModelListener() {
        // Returns the preset marker for the index, whatever the sound length.
        public int askToCalculatePosition(int soundDataLength, int markerIndex) {
            return markers[markerIndex];
        }
        public void cut() {
            cuts++;
        }
    });

    private byte[] read(String suffix) throws Exception {
        return Files.readAllBytes(new File(model.getOutputFilePath() + suffix).toPath());
    }

    @Test
    public void applyKeepsTheBytesBetweenTheMarkersInBothPcmFiles() throws Exception {
        // Byte i holds i % 251, so no value repeats within 251 bytes and a wrong offset shows up
        // in the comparison.
        byte[] pcm = new byte[12000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i % 251);
        }
        Files.write(new File(model.getOutputFilePath() + ".pcm").toPath(), pcm);

        // Markers in samples, across the 5 KB chunks the model reads.
        markers[RecordVoiceModel.START] = 1000;
        // Markers of 1000 and 4000 samples map to bytes 2000 to 8000, at two bytes per sample;
        // those 6000 bytes land in both files, the ".temp" file is gone and cut() ran once.
        markers[RecordVoiceModel.STOP] = 4000;
        model.applyFileChanges();
        byte[] cropped = Arrays.copyOfRange(pcm, 2000, 8000);
        assertArrayEquals(cropped, read("_temp.pcm"));
        assertArrayEquals(cropped, read(".pcm"));
        assertFalse(new File(model.getOutputFilePath() + ".temp").exists());
        assertEquals(1, cuts);

        // Both markers in the first chunk; the edited copy is what is cropped again.
        markers[RecordVoiceModel.START] = 100;
        // Markers 100 and 200 crop bytes 200 to 400 of the previous result.
        markers[RecordVoiceModel.STOP] = 200;
        model.applyFileChanges();
        assertArrayEquals(Arrays.copyOfRange(cropped, 200, 400), read("_temp.pcm"));

        // From the very start.
        markers[RecordVoiceModel.START] = 0;
        // Markers 0 and 50 keep bytes 0 to 100 of that result, which is cropped[200..300], and
        // this is also written back to ".pcm".
        markers[RecordVoiceModel.STOP] = 50;
        model.applyFileChanges();
        assertArrayEquals(Arrays.copyOfRange(cropped, 200, 300), read(".pcm"));
    }

    @Test
    public void theEditedCopyIsPreferredAndItsRemovalFallsBackToTheRecording() throws Exception {
        // With no recording, applyFileChanges does nothing: no cut and no file.
        assertFalse(model.checkForAnyRecordExists());
        model.applyFileChanges();
        assertEquals(0, cuts);
        assertFalse(model.checkForAnyRecordExists());

        File pcm = new File(model.getOutputFilePath() + ".pcm");
        Files.write(pcm.toPath(), new byte[10]);
        assertEquals(pcm, model.getFile());
        assertEquals(".pcm", model.getCorrectPCMExtension());
        File temp = new File(model.getOutputFilePath() + "_temp.pcm");
        Files.write(temp.toPath(), new byte[4]);
        // Once "_temp.pcm" exists, it is preferred over ".pcm".
        assertEquals(temp, model.getFile());
        assertEquals("_temp.pcm", model.getCorrectPCMExtension());

        // Removing the edited copy falls back to the recording; removeAllRecordedFiles then
        // deletes both.
        model.removeTempPCM();
        assertEquals(pcm, model.getFile());
        assertTrue(model.checkForAnyRecordExists());
        model.removeAllRecordedFiles();
        assertFalse(model.checkForAnyRecordExists());
    }
}
