/*
 * Backs a voice-recording screen. It keeps one timestamped base path in the app's private files
 * directory and derives the .pcm, _temp.pcm, .wav and .mp3 paths from it. It also supplies
 * localized captions and drawable ids for each recorder, play/revert and edit/apply state.
 * Trimming runs through applyFileChanges: the listener turns the START and STOP markers into
 * positions, and the bytes between them go into a ".temp" file. That file is then copied over both
 * ".pcm" and "_temp.pcm", and the listener's cut() is called. Once _temp.pcm exists, getFile and
 * getCorrectPCMExtension pick it ahead of .pcm.
 */
package com.sollavo.v2.models.mvp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.nobexinc.v2.rc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordVoiceModel {

    /**
     * Passed as the markerIndex argument of askToCalculatePosition so the listener knows which
     * marker to resolve.
     */
    public static final int START = 0;
    public static final int STOP = 1;

    private Context context;
    private VoiceModelListener listener;

    /**
     * The path is computed here once, so each instance keeps one timestamped base name unless
     * getOutputFilePath later finds it empty.
     */
    public RecordVoiceModel(Context context, VoiceModelListener listener) {
        this.context = context;
        this.listener = listener;
        outputFile = generatePath();
    }

    public interface VoiceModelListener {

        /**
         * applyFileChanges multiplies the returned value by 2 to get a byte offset into the PCM
         * file.
         */
        int askToCalculatePosition(int soundDataLength, int markerIndex);

        void cut();
    }

    /**
     * Mutable holder filled by getStateCaptions; any caption not set for a given state stays null.
     */
    public class Captions {

        private String recordButtonString;
        private String headerCaption;
        private String playRevertCaption;
        private String editApplyCaption;

        public String getEditApplyCaption() {
            return editApplyCaption;
        }

        public String getHeaderCaption() {
            return headerCaption;
        }

        public String getPlayRevertCaption() {
            return playRevertCaption;
        }

        public String getRecordButtonString() {
            return recordButtonString;
        }

        public void setEditApplyCaption(String editApplyCaption) {
            this.editApplyCaption = editApplyCaption;
        }

        public void setHeaderCaption(String headerCaption) {
            this.headerCaption = headerCaption;
        }

        public void setPlayRevertCaption(String playRevertCaption) {
            this.playRevertCaption = playRevertCaption;
        }

        public void setRecordButtonString(String recordButtonString) {
            this.recordButtonString = recordButtonString;
        }
    }

    private static final String TAG = "RecordVoiceModel";
    private String outputFile;

    // Keeps only the bytes between the start and stop markers, then replaces the PCM files with the result
    public void applyFileChanges() {
        try {
            FileInputStream fileInputStream = new FileInputStream(getFile());
            File tempFile = new File(getOutputFilePath() + ".temp");
            FileOutputStream result = new FileOutputStream(tempFile);
            // The channel size of the file being trimmed is passed to the listener as the total
            // length.
            int bytesLength = (int) fileInputStream.getChannel().size();
            // For example, a returned position of 3000 becomes byte offset 6000.
            int markerStartPosition = listener.askToCalculatePosition(bytesLength, START) * 2;
            if (markerStartPosition % 2 == 1) markerStartPosition += 1;
            int markerStopPosition = listener.askToCalculatePosition(bytesLength, STOP) * 2;
            if (markerStopPosition % 2 == 1) markerStopPosition -= 1;
            // After each read, position is the file offset just past the current chunk.
            int position = 0;
            byte[] data = new byte[5 * 1024];
            boolean startCrop = false;
            boolean finishCrop = false;
            int bytesRead;
            while ((bytesRead = fileInputStream.read(data)) != -1) {
                position += bytesRead;
                int start = 0;
                int finish = 0;
                // Trace with 5120-byte chunks, start 6000 and stop 9000: chunk one ends at 5120
                // and is skipped. Chunk two ends at 10240, so start = 5120 - 4240 = 880. The stop
                // check sets finish = 3000, and file bytes 6000 to 9000 are written.
                if (position >= markerStartPosition && !startCrop) {
                    // A start offset of 0 means copying begins at the first byte of the first
                    // chunk.
                    if (markerStartPosition > 0) {
                        start = bytesRead - (position - markerStartPosition);
                    } else {
                        start = 0;
                    }
                    // finish is a byte count for write(), not an end index.
                    finish = bytesRead - start;
                    startCrop = true;
                    // A stop marker in the same chunk ends the bytes there.
                    if (markerStopPosition > 0 && position >= markerStopPosition) {
                        finish = markerStopPosition - markerStartPosition;
                        finishCrop = true;
                    }
                } else if (markerStopPosition > 0 && position >= markerStopPosition) {
                    finish = bytesRead - (position - markerStopPosition);
                    // A negative count here would make write() throw, so the whole chunk is
                    // written instead.
                    if (finish < 0) {
                        finish = bytesRead;
                    }
                    finishCrop = true;
                } else {
                    finish = bytesRead;
                }
                if (startCrop) {
                    result.write(data, start, finish);
                }
                // Stops reading once the stop chunk is written, so bytes after the stop offset are
                // never read.
                if (finishCrop) {
                    break;
                }
            }
            fileInputStream.close();
            result.flush();
            result.close();
            // The PCM files must hold the trimmed bytes before cut() notifies the listener; the
            // ".temp" file is removed only afterwards.
            copyTempFiles();
            listener.cut();
            tempFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole ".temp" file into one array sized to its length with a single read call. It
     * writes those bytes to both "_temp.pcm" and ".pcm"; opening a FileOutputStream without append
     * truncates each target.
     */
    private void copyTempFiles() throws IOException {
        FileInputStream t_stream = new FileInputStream(new File(getOutputFilePath() + ".temp"));
        File temp_pcm_file = new File(getOutputFilePath() + "_temp.pcm");
        if (temp_pcm_file.exists()){
            temp_pcm_file.delete();
        }
        FileOutputStream tempPcmStream = new FileOutputStream(new File(getOutputFilePath() + "_temp.pcm"));
        FileOutputStream pcmStream = new FileOutputStream(new File(getOutputFilePath() + ".pcm"));
        int temp;
        byte[] temp_byte = new byte[(int) t_stream.getChannel().size()];
        temp = t_stream.read(temp_byte);
        tempPcmStream.write(temp_byte, 0, temp);
        pcmStream.write(temp_byte, 0, temp);
        tempPcmStream.flush();
        pcmStream.flush();
        tempPcmStream.close();
        t_stream.close();
        pcmStream.close();
    }

    public String cancelChangesMessage() {
        return LocaleUtils.getInstance().getString(R.string.caption_cancel_editing);
    }

    /**
     * Checks the four derived files in order and returns true as soon as one exists.
     */
    public boolean checkForAnyRecordExists() {
        File file = new File(getOutputFilePath() + ".wav");
        if (file.exists()) {
            return true;
        }
        file = new File(getOutputFilePath() + ".pcm");
        if (file.exists()) {
            return true;
        }
        file = new File(getOutputFilePath() + "_temp.pcm");
        if (file.exists()) {
            return true;
        }
        file = new File(getOutputFilePath() + ".mp3");
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Every state except APPLY, including EDIT, yields the edit caption.
     */
    public String getApplyEditCaption(RecordVoicePresenter.ApplyEditState applyEditState) {
        switch (applyEditState) {
            case EDIT:
                return LocaleUtils.getInstance().getString(R.string.caption_edit);
            case APPLY:
                return LocaleUtils.getInstance().getString(R.string.action_apply_editing);
            default:
                return LocaleUtils.getInstance().getString(R.string.caption_edit);
        }
    }

    /**
     * Only APPLY swaps the icon; all other states keep the edit tool drawable.
     */
    public int getApplyEditSource(RecordVoicePresenter.ApplyEditState applyEditState) {
        int resource = R.drawable.edit_tool;
        switch (applyEditState) {
            case APPLY:
                resource = R.drawable.apply_editing;
                break;
        }
        return resource;
    }

    /**
     * Returns the suffix of the same file that getFile would choose.
     */
    public String getCorrectPCMExtension() {
        File file = new File(getOutputFilePath() + "_temp.pcm");
        if (!file.exists()){
            return ".pcm";
        }else {
            return "_temp.pcm";
        }
    }

    public String getDeleteMessage() {
        return LocaleUtils.getInstance().getString(R.string.message_delete_record);
    }

    public String getDeleteNegative() {
        return LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
    }

    public String getDeletePositive() {
        return LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
    }

    /**
     * Falls back to the ".pcm" path even when that file does not exist, so callers get a File
     * either way.
     */
    public File getFile() {
        File file = new File(getOutputFilePath() + "_temp.pcm");
        if (!file.exists()) {
            file = new File(getOutputFilePath() + ".pcm");
        }
        return file;
    }

    /**
     * Regenerating only when empty keeps every derived file name on the same base path for this
     * instance's lifetime.
     */
    public String getOutputFilePath() {
        if (TextUtils.isEmpty(outputFile)) {
            outputFile = generatePath();
        }
        return outputFile;
    }

    /**
     * The caption is the opposite of the state: PLAY shows the pause caption and PAUSE shows the
     * play caption.
     */
    public String getPlayRevertCaption(RecordVoicePresenter.PlayRevertState playState) {
        switch (playState) {
            case PLAY:
                return LocaleUtils.getInstance().getString(R.string.caption_pause);
            case PAUSE:
                return LocaleUtils.getInstance().getString(R.string.caption_play);
            case REVERT:
                return LocaleUtils.getInstance().getString(R.string.action_cancel_editing);
            default:
                return LocaleUtils.getInstance().getString(R.string.caption_pause);
        }
    }

    /**
     * PAUSE and any unlisted state keep the play tool drawable.
     */
    public int getPlayRevertSource(RecordVoicePresenter.PlayRevertState playState) {
        int resource = R.drawable.play_tool;
        switch (playState) {
            case PLAY:
                resource = R.drawable.pause_tool;
                break;
            case REVERT:
                resource = R.drawable.cancel_editing;
                break;
        }
        return resource;
    }

    public String getPositiveTitle() {
        return LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button);
    }

    public String getPostCaption() {
        return LocaleUtils.getInstance().getString(R.string.caption_tap_to_post);
    }

    public String getRationaleMessage() {
        return LocaleUtils.getInstance().getString(R.string.not_all_permissions_granted_message);
    }

    public String getRationaleTitle() {
        return LocaleUtils.getInstance().getString(R.string.not_all_permissions_granted_title);
    }

    public String getSendDialogTitle() {
        return LocaleUtils.getInstance().getString(R.string.name_file_to_post);
    }

    public String getSendNegative() {
        return LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title);
    }

    public String getSendPositive() {
        return LocaleUtils.getInstance().getString(R.string.send_dialog_positive_title);
    }

    /**
     * Only INITIAL sets all four captions; the other listed states set just the record button and
     * header. Any unlisted state returns a Captions with every field null.
     */
    public Captions getStateCaptions(RecordButton.RecordState recordState) {
        Captions result = new Captions();
        switch (recordState) {
            case INITIAL:
                result.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_start));
                result.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_record_time));
                result.setPlayRevertCaption(LocaleUtils.getInstance().getString(R.string.caption_play));
                result.setEditApplyCaption(LocaleUtils.getInstance().getString(R.string.caption_edit));
                break;
            case RECORDING:
                result.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_pause));
                result.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_recording));
                break;
            case RECORD_PAUSED:
                result.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_resume));
                result.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_recorded));
                break;
            case PAUSED_EDIT:
                result.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_play));
                result.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_editing));
                break;
            case PLAYING_EDIT:
                result.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_pause_playback));
                result.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_editing));
                break;
        }
        return result;
    }

    public String getTypeYourMessageCation() {
        return LocaleUtils.getInstance().getString(R.string.type_your_message_here);
    }

    public String getUploadFailedMessage() {
        return LocaleUtils.getInstance().getString(R.string.uploader_failure_response);
    }

    public String getUploadSuccessMessage() {
        return LocaleUtils.getInstance().getString(R.string.uploader_success_response);
    }

    /**
     * The directory is named after the package under getFilesDir() and is created if missing. The
     * base name is the current millisecond count with no extension, and callers append the suffix.
     */
    private String generatePath() {
        String extStorageDirectory = context.getFilesDir().getPath();
        File outFile = new File(extStorageDirectory + "/" + context.getPackageName());

        if (!outFile.exists()) {
            outFile.mkdirs();
        }
        return outFile.getAbsolutePath() + "/" + System.currentTimeMillis();
    }

    /**
     * Each delete returns false when the file is absent, so a log line showing false is expected
     * for formats never written.
     */
    public void removeAllRecordedFiles() {
        boolean result = new File(getOutputFilePath() + ".wav").delete();
        Log.d(TAG, ": deleting .wav result = " + result);
        result = new File(getOutputFilePath() + ".pcm").delete();
        Log.d(TAG, ": deleting .pcm result = " + result);
        result = new File(getOutputFilePath() + "_temp.pcm").delete();
        Log.d(TAG, ": deleting _temp.pcm result = " + result);
        result = new File(getOutputFilePath() + ".mp3").delete();
        Log.d(TAG, ": deleting .mp3 result = " + result);
    }

    /**
     * Two integer arguments without padding, e.g. 5 and 30 give "00:5 / 00:30".
     */
    public String getTimeFormat() {
        return "00:%1$d / 00:%2$d";
    }

    /**
     * For example, arguments 12 and 140 give "12 / 140".
     */
    public String getSendFormat() {
        return "%1$d / %2$d";
    }

    /**
     * A date-format style pattern with a fixed zero minutes field.
     */
    public String getRecordTimeFormat() {
        return "00:ss";
    }

    /**
     * After this, getFile and getCorrectPCMExtension fall back to the ".pcm" file.
     */
    public void removeTempPCM() {
        new File(getOutputFilePath() + "_temp.pcm").delete();
    }
}
