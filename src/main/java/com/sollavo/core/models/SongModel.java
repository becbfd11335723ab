/*
 * Parses a song played on the station from JSON into id, title, artist and image URL; equality is
 * based on id, title and artist together.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song played on the station.
 * JSON keys: "id", "title", "artist", "imageUrl".
 */
public class SongModel extends Model {
    private static final String ID_KEY = "id";
    private static final String TITLE_KEY = "title";
    private static final String ARTIST_KEY = "artist";
    private static final String IMAGE_URL_KEY = "imageUrl";

    private String id;
    private String title;
    private String artist;
    private String imageUrl;

    public SongModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // Example: no id, title "Intro" and artist "B" give "null/Intro/B". Two songs without an
        // id but with the same title and artist are therefore equal, and PlayingSongsModel builds
        // its own identifier from this one.
        return id + "/" + title + "/" + artist;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        id = optStringOrNull(json, ID_KEY);
        title = json.optString(TITLE_KEY);
        // Title and artist become empty strings when missing, never null, while id and image URL
        // become null.
        artist = json.optString(ARTIST_KEY);
        imageUrl = optStringOrNull(json, IMAGE_URL_KEY);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public static final Parcelable.Creator<SongModel> CREATOR = new Parcelable.Creator<SongModel>() {
        @Override
        public SongModel createFromParcel(Parcel in) {
            // Rebuilt by parsing the parcelled JSON text again.
            return new SongModel(in);
        }

        @Override
        public SongModel[] newArray(int size) {
            return new SongModel[size];
        }
    };

    private SongModel(Parcel in) {
        super(in);
    }
}
