package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tile of the home feed: a list that opens in the list screen, or a show that plays.
 * JSON keys: "type" (a Type key), "title", "subtitle", "source" (the list it opens),
 * "image_url", "show" (ShowModel object, for a show tile).
 */
public class TileModel extends Model {
    private static final String TYPE_KEY = "type";
    private static final String TITLE_KEY = "title";
    private static final String SUBTITLE_KEY = "subtitle";
    private static final String SOURCE_KEY = "source";
    private static final String IMAGE_URL_KEY = "image_url";
    private static final String SHOW_KEY = "show";

    private Type type;
    private String title;
    private String subtitle;
    private String source;
    private String imageUrl;
    private ShowModel show;

    public TileModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        return type + "/" + title + "/" + source;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        type = Type.typeForString(json.optString(TYPE_KEY));
        title = json.optString(TITLE_KEY);
        subtitle = json.optString(SUBTITLE_KEY);
        source = optStringOrNull(json, SOURCE_KEY);
        imageUrl = optStringOrNull(json, IMAGE_URL_KEY);
        JSONObject showJson = json.optJSONObject(SHOW_KEY);
        show = showJson != null ? new ShowModel(showJson) : null;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSource() {
        return source;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ShowModel getShow() {
        return show;
    }

    /**
     * The kinds of tiles, by the key the feed names them with.
     */
    public enum Type {
        LIST("list"),
        SHOW("show"),
        UNKNOWN("unknown");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        /**
         * The type of a key, case-insensitive; an unknown key gives UNKNOWN.
         */
        public static Type typeForString(String key) {
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
