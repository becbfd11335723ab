/*
 * Holds the station's now-playing state parsed from JSON: a live flag and an ordered list of
 * SongModel entries, whose first entry is the current song. Equality uses only the live flag and
 * the current song, so two states with the same flag and first song are equal even when later
 * songs differ.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The songs the station is playing, newest first, and whether they come from the live stream.
 * JSON keys: "live", "songs" (array of SongModel).
 */
public class PlayingSongsModel extends Model {
    private static final String LIVE_KEY = "live";
    private static final String SONGS_KEY = "songs";

    private boolean live;
    private ArrayList<SongModel> songs;

    public PlayingSongsModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // Example: live true and a first song with id "7", title "Intro" and artist "B" give
        // "true/7/Intro/B"; with no songs the result is "true/".
        SongModel current = getCurrentSong();
        return live + "/" + (current != null ? current.getIdentifier() : "");
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        live = json.optBoolean(LIVE_KEY);
        songs = new ArrayList<>();
        JSONArray songsArray = json.optJSONArray(SONGS_KEY);
        if (songsArray != null) {
            for (int i = 0; i < songsArray.length(); i++) {
                // Entries that are not JSON objects are skipped, so an index in songs need not
                // match the array index.
                JSONObject songJson = songsArray.optJSONObject(i);
                if (songJson != null) {
                    songs.add(new SongModel(songJson));
                }
            }
        }
    }

    /**
     * The song playing now (the first one), or null when there is none.
     */
    public SongModel getCurrentSong() {
        // songs stays null when the model came from a parcel without JSON text, because
        // setJSONObject never ran.
        return songs == null || songs.isEmpty() ? null : songs.get(0);
    }

    public boolean getIsLive() {
        return live;
    }

    public static final Parcelable.Creator<PlayingSongsModel> CREATOR = new Parcelable.Creator<PlayingSongsModel>() {
        @Override
        public PlayingSongsModel createFromParcel(Parcel in) {
            return new PlayingSongsModel(in);
        }

        @Override
        public PlayingSongsModel[] newArray(int size) {
            return new PlayingSongsModel[size];
        }
    };

    private PlayingSongsModel(Parcel in) {
        super(in);
    }
}
