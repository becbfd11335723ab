package com.sollavo.v2.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.sollavo.core.models.Model;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * Voice search: starts Android's speech recognizer and keeps, between screens, the phrases it
 * recognized and the posts picked from them. A playable command is the play word followed by what
 * to play ("play morning news"); "play live" asks for the live stream.
 */
public class SpeechToTextUtil {
    public static final int SPEECH_REQUEST_CODE = 1313;

    private static SpeechToTextUtil instance;

    private ArrayList<String> recognitionResults;
    private ArrayList<Model> recognizedPosts;

    private SpeechToTextUtil() {
    }

    public static SpeechToTextUtil getInstance() {
        if (instance == null) {
            instance = new SpeechToTextUtil();
        }
        return instance;
    }

    /**
     * Opens the speech recognizer; its phrases come back to the activity's onActivityResult under
     * SPEECH_REQUEST_CODE, where handleRecognitionResult keeps them.
     */
    public void startRecognition(Activity activity) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            activity.startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Logger.logE("SpeechToTextUtil: no speech recognizer on this device", e);
        }
    }

    /**
     * Keeps the recognized phrases of a recognizer result.
     *
     * @return true when the result was the recognizer's and held phrases
     */
    public boolean handleRecognitionResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SPEECH_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return false;
        }
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results == null || results.isEmpty()) {
            return false;
        }
        Logger.logD("SpeechToTextUtil: recognized " + results);
        recognitionResults = results;
        return true;
    }

    public ArrayList<String> getRecognitionResults() {
        return recognitionResults;
    }

    public ArrayList<Model> getRecognizedPosts() {
        return recognizedPosts;
    }

    public void setRecognizedPosts(ArrayList<? extends Model> posts) {
        recognizedPosts = posts != null ? new ArrayList<Model>(posts) : null;
    }

    /**
     * Drops the recognized phrases and the posts picked from them.
     */
    public void clearRecognitionResults() {
        recognitionResults = null;
        recognizedPosts = null;
    }

    /**
     * Whether the phrase starts with the play word, as a word of its own.
     */
    public boolean isPlayableCommand(String text) {
        if (text == null) return false;
        String command = text.trim().toLowerCase();
        String play = getPlayWord();
        return command.startsWith(play)
                && (command.length() == play.length() || Character.isWhitespace(command.charAt(play.length())));
    }

    /**
     * The phrase without its leading play word, trimmed: what is asked to be played.
     */
    public String getTrimmedCommand(String text) {
        String command = text.trim();
        if (isPlayableCommand(command)) {
            command = command.substring(getPlayWord().length()).trim();
        }
        return command;
    }

    /**
     * Whether a trimmed command asks for the live stream.
     */
    public boolean isPlayLiveCommand(String command) {
        return command != null && command.trim().equalsIgnoreCase(LocaleUtils.getInstance().getString(R.string.voice_command_live));
    }

    private String getPlayWord() {
        return LocaleUtils.getInstance().getString(R.string.voice_command_play).toLowerCase();
    }
}
