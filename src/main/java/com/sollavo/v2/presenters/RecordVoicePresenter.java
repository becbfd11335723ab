/*
 * Drives the voice message screen as a small state machine over three controls: the record button,
 * play/revert and edit/apply. Each state is set through a setter that also updates the view.
 * Recording and playback each run on their own thread over raw 16-bit mono PCM at 44,100 Hz,
 * writing to or reading from the model's file. Both threads post bar peaks or elapsed seconds to
 * the main thread through mainHandler. A worker thread stops when its volatile flag is cleared,
 * and the stop methods join it before releasing the audio object. Sending wraps the PCM in a WAV
 * header and uploads it.
 */
package com.sollavo.v2.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavo.core.requests.FilesUploader;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.models.mvp.RecordVoiceModel;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.nobexinc.v2.rc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import okhttp3.Response;

/**
 * Presenter for the voice message screen. It records the microphone as 16-bit mono PCM into the
 * model's file (up to 30 seconds, a pause and a resume append to it), plays the recording back,
 * crops it between the two markers through the model, and posts it, named by the user, as a WAV
 * file to the station server.
 */
public class RecordVoicePresenter implements RecordVoiceModel.VoiceModelListener {

    private static final String TAG = "RecordVoicePresenter: ";
    private static final int MAX_RECORD_SECONDS = 30;
    private static final int MAX_NAME_LENGTH = 30;
    private static final int SAMPLE_RATE = 44100;
    /**
     * Two bytes per 16-bit mono sample: 44,100 × 2 = 88,200 bytes per second.
     */
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    /**
     * Thirty seconds of audio is 88,200 × 30 = 2,646,000 bytes; the cast keeps the product in long
     * arithmetic.
     */
    private static final long MAX_RECORD_BYTES = (long) BYTES_PER_SECOND * MAX_RECORD_SECONDS;

    /**
     * EDIT: a click enters edit mode. APPLY: in edit mode, a click crops the file through the
     * model.
     */
    public enum ApplyEditState {
        EDIT, APPLY
    }

    /**
     * PAUSE: nothing plays, and a click plays the whole recording. PLAY: playing, and a click
     * stops. REVERT: in edit mode, and a click asks whether to drop the edit.
     */
    public enum PlayRevertState {
        PLAY, PAUSE, REVERT
    }

    public interface RecordVoiceListener {
        /**
         * Receives one bar's peak sample value, from 0 to 32,768.
         */
        void addAmplitude(int amplitude);

        void clearAmplitudes();

        /**
         * How many bars the visualizer shows across its width.
         */
        int getAmplitudeListSize();

        /**
         * The marker's place in pixels from the visualizer's left edge.
         */
        int getMarkerPosition(int markerIndex);

        int getVisualizerWidth();

        void setEditMode(boolean editing);

        void setToolsEnabled(boolean enabled);

        void showMessage(String message);

        void updateApplyEdit(String caption, int imageSource);

        void updatePlayRevert(String caption, int imageSource);

        void updateRecordState(RecordButton.RecordState state, RecordVoiceModel.Captions captions);

        void updateTime(String time);
    }

    private final RecordVoiceModel model;
    private final RecordVoiceListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RecordButton.RecordState recordState;
    private PlayRevertState playRevertState;
    private ApplyEditState applyEditState;

    /**
     * Non-null while recording. stopRecording and the recording thread's final post both compare
     * against it.
     */
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Written on the main thread and read by the worker threads on each loop, hence volatile.
     * Clearing one ends its thread's loop.
     */
    private volatile boolean recording;
    private AudioTrack audioTrack;
    private Thread playThread;
    private volatile boolean playing;

    public RecordVoicePresenter(Context context, RecordVoiceListener listener) {
        this.listener = listener;
        this.model = new RecordVoiceModel(context, this);
    }

    /**
     * The tools are enabled only when not recording and the model has some recording on disk.
     */
    private void setRecordState(RecordButton.RecordState state) {
        recordState = state;
        listener.updateRecordState(state, model.getStateCaptions(state));
        listener.setToolsEnabled(state != RecordButton.RecordState.RECORDING && model.checkForAnyRecordExists());
    }

    private void setPlayRevertState(PlayRevertState state) {
        playRevertState = state;
        listener.updatePlayRevert(model.getPlayRevertCaption(state), model.getPlayRevertSource(state));
    }

    private void setApplyEditState(ApplyEditState state) {
        applyEditState = state;
        listener.updateApplyEdit(model.getApplyEditCaption(state), model.getApplyEditSource(state));
    }

    private void showTime(long seconds, long totalSeconds) {
        listener.updateTime(String.format(model.getTimeFormat(), seconds, totalSeconds));
    }

    private void postTime(final long seconds, final long totalSeconds) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showTime(seconds, totalSeconds);
            }
        });
    }

    /**
     * Seconds come from the file size: 176,400 bytes shows 2 of 30.
     */
    private void showRecordedTime() {
        showTime(model.getFile().length() / BYTES_PER_SECOND, MAX_RECORD_SECONDS);
    }

    /**
     * The samples that one bar of the visualizer stands for, so that the longest recording fills
     * its width.
     */
    private int getSamplesPerBar() {
        // Example: 100 bars gives 1,323,000 / 100 = 13,230 samples per bar. The floor of 1 covers
        // a visualizer with more bars than samples.
        return Math.max(1, SAMPLE_RATE * MAX_RECORD_SECONDS / listener.getAmplitudeListSize());
    }

    /**
     * Reads a little-endian 16-bit sample: the low byte is masked and the high byte keeps its
     * sign. Bytes 0x34, 0x12 give 4,660. Bytes 0xFF, 0xFF give -1 and so 1. Bytes 0x00, 0x80 give
     * 32,768, because abs works on the widened int.
     */
    private static int sampleAt(byte[] data, int index) {
        return Math.abs((short) ((data[index] & 0xff) | (data[index + 1] << 8)));
    }

    public void showInitialState() {
        setApplyEditState(ApplyEditState.EDIT);
        setPlayRevertState(PlayRevertState.PAUSE);
        setRecordState(RecordButton.RecordState.INITIAL);
        showTime(0, MAX_RECORD_SECONDS);
    }

    public String getPostCaption() {
        return model.getPostCaption();
    }

    public void onRecordButtonClicked() {
        // Record-button clicks by state: INITIAL and RECORD_PAUSED stop any playback and record
        // on; RECORDING pauses. In edit mode, PAUSED_EDIT plays the marked part and PLAYING_EDIT
        // stops it.
        switch (recordState) {
            case INITIAL:
            case RECORD_PAUSED:
                stopPlayback();
                startRecording();
                break;
            case RECORDING:
                stopRecording();
                break;
            case PAUSED_EDIT:
                startPlayback(true);
                break;
            case PLAYING_EDIT:
                stopPlayback();
                break;
        }
    }

    public void onPlayRevertClicked(Context context) {
        switch (playRevertState) {
            case PAUSE:
                startPlayback(false);
                break;
            case PLAY:
                stopPlayback();
                break;
            case REVERT:
                // REVERT asks first. Confirming stops playback and leaves edit mode without
                // changing the file.
                new AlertDialog.Builder(context)
                        .setMessage(model.cancelChangesMessage())
                        .setPositiveButton(model.getDeletePositive(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopPlayback();
                                leaveEditMode();
                            }
                        })
                        .setNegativeButton(model.getDeleteNegative(), null)
                        .show();
                break;
        }
    }

    /**
     * Edit shows the markers; apply keeps only the part between them (see cut).
     */
    public void onEditApplyClicked() {
        stopPlayback();
        if (applyEditState == ApplyEditState.EDIT) {
            setApplyEditState(ApplyEditState.APPLY);
            setPlayRevertState(PlayRevertState.REVERT);
            setRecordState(RecordButton.RecordState.PAUSED_EDIT);
            listener.setEditMode(true);
        } else {
            // The model crops the file, and edit mode is left in cut, not here.
            model.applyFileChanges();
        }
    }

    /**
     * Back to normal mode, with the record button at RECORD_PAUSED, so a click records on after
     * the current file.
     */
    private void leaveEditMode() {
        setApplyEditState(ApplyEditState.EDIT);
        setPlayRevertState(PlayRevertState.PAUSE);
        setRecordState(RecordButton.RecordState.RECORD_PAUSED);
        listener.setEditMode(false);
    }

    /**
     * The sample at the marker: the marker's share of the visualizer's width of all the samples.
     */
    @Override
    public int askToCalculatePosition(int soundDataLength, int markerIndex) {
        // Example: 176,400 bytes are 88,200 samples, so a marker at 150 of 600 px gives sample
        // 22,050. The long product keeps wide visualizers from overflowing an int.
        return (int) ((long) (soundDataLength / 2) * listener.getMarkerPosition(markerIndex) / listener.getVisualizerWidth());
    }

    /**
     * The file now holds the part between the markers: editing ends and the visualizer shows the
     * new file.
     */
    @Override
    public void cut() {
        leaveEditMode();
        listener.clearAmplitudes();
        // The visualizer is rebuilt from the file in chunks of one bar each. With 13,230 samples
        // per bar, each 26,460-byte read gives one peak.
        int samplesPerBar = getSamplesPerBar();
        byte[] data = new byte[samplesPerBar * 2];
        try (FileInputStream input = new FileInputStream(model.getFile())) {
            int bytesRead;
            while ((bytesRead = input.read(data)) > 0) {
                int peak = 0;
                // The i + 1 bound skips a trailing odd byte left by a short read.
                for (int i = 0; i + 1 < bytesRead; i += 2) {
                    peak = Math.max(peak, sampleAt(data, i));
                }
                listener.addAmplitude(peak);
            }
        } catch (IOException e) {
            Logger.logE(TAG + "cannot read the recording", e);
        }
        showRecordedTime();
    }

    private void startRecording() {
        final File file = new File(model.getOutputFilePath() + model.getCorrectPCMExtension());
        // Once the file holds 2,646,000 bytes the limit is reached, and the click does nothing.
        if (file.length() >= MAX_RECORD_BYTES) {
            return;
        }
        // The buffer is a tenth of a second, 8,820 bytes, or the device's minimum if that is
        // larger.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), BYTES_PER_SECOND / 10);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // When the recorder fails to initialise, it is released and the record state stays as it
        // was.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger.logE(TAG + "the microphone cannot be opened");
            audioRecord.release();
            audioRecord = null;
            return;
        }
        audioRecord.startRecording();
        recording = true;
        setRecordState(RecordButton.RecordState.RECORDING);
        // The thread gets this AudioRecord itself, because stopRecording clears the field.
        final AudioRecord recorder = audioRecord;
        // Computed on the main thread, because it asks the view for its bar count.
        final int samplesPerBar = getSamplesPerBar();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(recorder, file, bufferSize, samplesPerBar);
            }
        }, "VoiceRecorder");
        recordThread.start();
    }

    /**
     * Runs on the recording thread: appends what the microphone hears to the file and reports the
     * peak of each bar's samples and each new second, until stopped or the time is full.
     */
    private void record(final AudioRecord recorder, File file, int bufferSize, int samplesPerBar) {
        byte[] data = new byte[bufferSize];
        // Starting from the file's size makes the 30-second limit count all earlier parts too.
        long length = file.length();
        long shownSeconds = -1;
        int peak = 0;
        int samples = 0;
        // Appending lets a resumed recording continue the same file.
        try (FileOutputStream output = new FileOutputStream(file, true)) {
            while (recording && length < MAX_RECORD_BYTES) {
                // Each read is capped at the bytes left. Example: with 10,000 bytes left and an
                // 8,820-byte buffer, 8,820 and then 1,180 are read.
                int bytesRead = recorder.read(data, 0, (int) Math.min(data.length, MAX_RECORD_BYTES - length));
                if (bytesRead < 0) {
                    Logger.logE(TAG + "recording failed: " + bytesRead);
                    break;
                }
                output.write(data, 0, bytesRead);
                length += bytesRead;
                for (int i = 0; i + 1 < bytesRead; i += 2) {
                    peak = Math.max(peak, sampleAt(data, i));
                    // The peak and the count carry across reads, so a bar can span two buffers.
                    // Each full bar's peak goes to the view on the main thread.
                    if (++samples == samplesPerBar) {
                        final int amplitude = peak;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.addAmplitude(amplitude);
                            }
                        });
                        peak = 0;
                        samples = 0;
                    }
                }
                // Time is posted only when the whole seconds change. shownSeconds starts at -1, so
                // the first read posts.
                if (length / BYTES_PER_SECOND != shownSeconds) {
                    shownSeconds = length / BYTES_PER_SECOND;
                    postTime(shownSeconds, MAX_RECORD_SECONDS);
                }
            }
        } catch (IOException e) {
            Logger.logE(TAG + "cannot write the recording", e);
        }
        // At the time limit the recording stops by itself.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // stopRecording may already have run, or a new recording may have started, so only
                // the recorder this thread served is stopped.
                if (audioRecord == recorder) {
                    stopRecording();
                }
            }
        });
    }

    private void stopRecording() {
        if (audioRecord == null) {
            return;
        }
        // Clearing the flag and stopping the recorder end the loop. join waits so the file is
        // complete before the recorder is released and the time is shown.
        recording = false;
        audioRecord.stop();
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.release();
        audioRecord = null;
        setRecordState(RecordButton.RecordState.RECORD_PAUSED);
        showRecordedTime();
    }

    /**
     * Plays the whole recording, or while editing the part between the markers.
     */
    private void startPlayback(boolean selection) {
        final File file = model.getFile();
        long from = 0;
        long to = file.length();
        if (selection) {
            // Marker sample indexes times two give byte offsets that stay on even bytes. Example:
            // sample 22,050 becomes byte 44,100, half a second in.
            from = askToCalculatePosition((int) to, RecordVoiceModel.START) * 2L;
            to = askToCalculatePosition((int) to, RecordVoiceModel.STOP) * 2L;
        }
        // STREAM mode, fed by the thread in chunks of the device's minimum buffer size.
        final int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        playing = true;
        // Playing the marked part switches the record button; playing the whole file switches
        // play/revert.
        if (selection) {
            setRecordState(RecordButton.RecordState.PLAYING_EDIT);
        } else {
            setPlayRevertState(PlayRevertState.PLAY);
        }
        final AudioTrack track = audioTrack;
        final long start = from;
        final long end = to;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(track, file, start, end, bufferSize);
            }
        }, "VoicePlayer");
        playThread.start();
    }

    /**
     * Runs on the playing thread: writes the bytes from start to end to the track and reports each
     * new second, until stopped or done.
     */
    private void play(final AudioTrack track, File file, long start, long end, int bufferSize) {
        byte[] data = new byte[bufferSize];
        long shownSeconds = -1;
        try (FileInputStream input = new FileInputStream(file)) {
            long position = start;
            // Skips to the start offset. Positions are counted in bytes from the file's start.
            input.skip(start);
            while (playing && position < end) {
                // Reads stop at end, so the last chunk is cut to the bytes left.
                int bytesRead = input.read(data, 0, (int) Math.min(data.length, end - position));
                if (bytesRead <= 0) {
                    break;
                }
                track.write(data, 0, bytesRead);
                position += bytesRead;
                // Shown time counts from start against the part's length. Example: bytes 44,100 to
                // 220,500 show up to 2 seconds of 2.
                if ((position - start) / BYTES_PER_SECOND != shownSeconds) {
                    shownSeconds = (position - start) / BYTES_PER_SECOND;
                    postTime(shownSeconds, (end - start) / BYTES_PER_SECOND);
                }
            }
        } catch (IOException e) {
            Logger.logE(TAG + "cannot read the recording", e);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // As with recording, only the track this thread fed is stopped.
                if (audioTrack == track) {
                    stopPlayback();
                }
            }
        });
    }

    private void stopPlayback() {
        if (audioTrack == null) {
            return;
        }
        playing = false;
        audioTrack.pause();
        audioTrack.flush();
        try {
            // The thread gets up to a second to finish before the track is released.
            playThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioTrack.release();
        audioTrack = null;
        // Only the control that showed playing is reset, and the time goes back to the recording's
        // length.
        if (recordState == RecordButton.RecordState.PLAYING_EDIT) {
            setRecordState(RecordButton.RecordState.PAUSED_EDIT);
        }
        if (playRevertState == PlayRevertState.PLAY) {
            setPlayRevertState(PlayRevertState.PAUSE);
        }
        showRecordedTime();
    }

    public void showDeleteDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(model.getDeleteMessage())
                .setPositiveButton(model.getDeletePositive(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops playback, drops the files and clears edit mode before the initial
                        // state is shown.
                        stopPlayback();
                        model.removeAllRecordedFiles();
                        listener.clearAmplitudes();
                        listener.setEditMode(false);
                        showInitialState();
                    }
                })
                .setNegativeButton(model.getDeleteNegative(), null)
                .show();
    }

    public void showRationaleDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(model.getRationaleTitle())
                .setMessage(model.getRationaleMessage())
                .setPositiveButton(model.getPositiveTitle(), null)
                .show();
    }

    /**
     * Asks for the recording's name, with a count of its letters, and posts it.
     */
    public void showSendDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.send_voice_dialog_layout, null);
        final EditText name = view.findViewById(R.id.voice_name);
        final TextView counter = view.findViewById(R.id.voice_name_counter);
        name.setHint(model.getTypeYourMessageCation());
        // Names are capped at 30 characters, and after each change the counter shows the length
        // against 30.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NAME_LENGTH)});
        counter.setText(String.format(model.getSendFormat(), 0, MAX_NAME_LENGTH));
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                counter.setText(String.format(model.getSendFormat(), s.length(), MAX_NAME_LENGTH));
            }
        });
        new AlertDialog.Builder(context)
                .setTitle(model.getSendDialogTitle())
                .setView(view)
                .setPositiveButton(model.getSendPositive(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postRecord(name.getText().toString());
                    }
                })
                .setNegativeButton(model.getSendNegative(), null)
                .show();
    }

    /**
     * Writes the recording as a WAV file of the given name (the recording's own name when none is
     * given) and uploads it; the file is dropped once the server has answered.
     */
    private void postRecord(String name) {
        stopPlayback();
        // Characters other than letters, digits, space, underscore and hyphen become underscores:
        // "Hi/there!" becomes "Hi_there_".
        String fileName = name.trim().replaceAll("[^\\p{L}\\p{N} _-]", "_");
        // A blank name falls back to the last part of the output path.
        if (fileName.isEmpty()) {
            fileName = new File(model.getOutputFilePath()).getName();
        }
        // The WAV file goes in the folder of the output path.
        final File wavFile = new File(new File(model.getOutputFilePath()).getParentFile(), fileName + ".wav");
        try {
            // If writing fails, nothing is uploaded and the failure message shows.
            writeWav(model.getFile(), wavFile);
        } catch (IOException e) {
            Logger.logE(TAG + "cannot write " + wavFile, e);
            listener.showMessage(model.getUploadFailedMessage());
            return;
        }
        new FilesUploader(FilesUploader.Type.VOICE, new FilesUploader.OnResponseListener() {
            @Override
            public void onSuccess(Response response) {
                uploadAnswered(wavFile, true);
            }

            @Override
            public void onFailure() {
                uploadAnswered(wavFile, false);
            }
        }).uploadFile(wavFile.getPath());
    }

    /**
     * The WAV file is deleted on success and failure alike. The message is posted to the main
     * thread before it reaches the view.
     */
    private void uploadAnswered(File wavFile, final boolean success) {
        wavFile.delete();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.showMessage(success ? model.getUploadSuccessMessage() : model.getUploadFailedMessage());
            }
        });
    }

    /**
     * The PCM data behind the 44-byte header of a 16-bit mono WAV file.
     */
    private static void writeWav(File pcmFile, File wavFile) throws IOException {
        // An int length holds far more than the 2,646,000-byte limit.
        int dataLength = (int) pcmFile.length();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 + data, WAVE, a 16-byte fmt chunk with format 1
        // (PCM), 1 channel, 44,100 Hz, 88,200 bytes per second, block align 2 and 16 bits, then
        // the data chunk's length. Example: 88,200 data bytes give a RIFF size of 88,236 and a
        // file of 88,244 bytes.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(BYTES_PER_SECOND)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        try (FileInputStream input = new FileInputStream(pcmFile); FileOutputStream output = new FileOutputStream(wavFile)) {
            output.write(header.array());
            byte[] data = new byte[8192];
            int bytesRead;
            // The PCM bytes are copied unchanged after the header, 8 KB at a time.
            while ((bytesRead = input.read(data)) != -1) {
                output.write(data, 0, bytesRead);
            }
        }
    }

    /**
     * Stops recording and playing, as the screen goes out of sight.
     */
    public void stop() {
        // Each stop method returns at once when nothing is running.
        stopRecording();
        stopPlayback();
    }

    /**
     * Stops and drops the recording's files, as the screen closes.
     */
    public void release() {
        stop();
        model.removeAllRecordedFiles();
    }
}
