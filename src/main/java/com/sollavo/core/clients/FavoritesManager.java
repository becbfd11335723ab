package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.Rating;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The user's ratings of shows, songs and stations, kept in SharedPreferences under each model's
 * favorite id. A liked model stays in the favourites list until it is unliked.
 */
public class FavoritesManager {
    private static final String PREFERENCES_NAME = "sollavo_favorites";
    private static final String RATING_KEY = "rating";
    private static final String TITLE_KEY = "title";
    private static final String SUBTITLE_KEY = "subtitle";
    private static final String IMAGE_URL_KEY = "imageUrl";

    private static FavoritesManager instance;

    private FavoritesManager() {
    }

    public static FavoritesManager getInstance() {
        if (instance == null)
            instance = new FavoritesManager();
        return instance;
    }

    private SharedPreferences preferences() {
        return SollavoApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the rating of the model; UNLIKE and UNDISLIKE (or no rating) remove what was stored.
     */
    public void manage(IFavoriteModel model, Rating rating) {
        if (model == null || model.getFavoriteId() == null)
            return;
        Logger.logD("FavoritesManager: " + model.getFavoriteId() + " rated " + rating);
        if (rating == null || rating == Rating.UNLIKE || rating == Rating.UNDISLIKE) {
            preferences().edit().remove(model.getFavoriteId()).apply();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(RATING_KEY, rating.name());
            json.put(TITLE_KEY, model.getTitle());
            json.put(SUBTITLE_KEY, model.getSubtitle());
            json.put(IMAGE_URL_KEY, model.getImageUrl());
            preferences().edit().putString(model.getFavoriteId(), json.toString()).apply();
        } catch (JSONException e) {
            Logger.logE("FavoritesManager: cannot store the rating", e);
        }
    }

    /**
     * The stored rating of the favorite id, or null when there is none.
     */
    public Rating getRating(String favoriteId) {
        JSONObject json = read(favoriteId);
        return json != null ? Rating.valueOf(json.optString(RATING_KEY)) : null;
    }

    /**
     * Everything the user liked, for the favourites page.
     */
    public ArrayList<IFavoriteModel> getFavorites() {
        ArrayList<IFavoriteModel> favorites = new ArrayList<>();
        Iterator<String> ids = preferences().getAll().keySet().iterator();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject json = read(id);
            if (json != null && Rating.LIKE.name().equals(json.optString(RATING_KEY))) {
                favorites.add(new FavoriteModel(id, json.optString(TITLE_KEY, null),
                        json.optString(SUBTITLE_KEY, null), json.optString(IMAGE_URL_KEY, null)));
            }
        }
        return favorites;
    }

    private JSONObject read(String favoriteId) {
        String stored = favoriteId != null ? preferences().getString(favoriteId, null) : null;
        if (stored == null)
            return null;
        try {
            return new JSONObject(stored);
        } catch (JSONException e) {
            Logger.logE("FavoritesManager: cannot read the rating", e);
            return null;
        }
    }

    /**
     * What can be rated: its favorite id names it among all rated models (e.g. "show:12").
     */
    public interface IFavoriteModel {
        String getFavoriteId();

        String getTitle();

        String getSubtitle();

        String getImageUrl();

        Rating getLikeStatus();
    }

    /**
     * A rated model by its id and the texts and image that show it; its rating is the stored one.
     */
    public static class FavoriteModel implements IFavoriteModel {
        private final String favoriteId;
        private final String title;
        private final String subtitle;
        private final String imageUrl;

        public FavoriteModel(String favoriteId, String title, String subtitle, String imageUrl) {
            this.favoriteId = favoriteId;
            this.title = title;
            this.subtitle = subtitle;
            this.imageUrl = imageUrl;
        }

        @Override
        public String getFavoriteId() {
            return favoriteId;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSubtitle() {
            return subtitle;
        }

        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public Rating getLikeStatus() {
            return FavoritesManager.getInstance().getRating(favoriteId);
        }
    }
}
