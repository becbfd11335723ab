package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The posts of one list: a posts type, the page source and the filter they were asked for with,
 * and the filters the list offers.
 * JSON keys: "type" (a Type key), "source", "filter", "posts" (array of PostModel), "filters"
 * (array of FilterListModel; the one of type "null" is the reset entry).
 */
public class PostsModel extends Model {
    private static final String TYPE_KEY = "type";
    private static final String SOURCE_KEY = "source";
    private static final String FILTER_KEY = "filter";
    private static final String POSTS_KEY = "posts";
    private static final String FILTERS_KEY = "filters";

    private Type type;
    private String source;
    private String filter;
    private ArrayList<PostModel> posts;
    private ArrayList<FilterListModel> filters;

    public PostsModel() {
        super();
        posts = new ArrayList<>();
    }

    public PostsModel(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Two lists are equal only when they hold the same posts, so a changed list replaces the shown
     * one.
     */
    @Override
    protected String generateIdentifier() {
        StringBuilder identifier = new StringBuilder(type + "/" + source + "/" + filter);
        for (PostModel post : posts) {
            identifier.append('|').append(post.getIdentifier());
        }
        return identifier.toString();
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        type = json.has(TYPE_KEY) ? Type.typeForKey(json.optString(TYPE_KEY)) : null;
        source = optStringOrNull(json, SOURCE_KEY);
        filter = optStringOrNull(json, FILTER_KEY);
        posts = new ArrayList<>();
        JSONArray postsArray = json.optJSONArray(POSTS_KEY);
        if (postsArray != null) {
            for (int i = 0; i < postsArray.length(); i++) {
                JSONObject postJson = postsArray.optJSONObject(i);
                if (postJson != null) {
                    posts.add(new PostModel(postJson));
                }
            }
        }
        filters = null;
        JSONArray filtersArray = json.optJSONArray(FILTERS_KEY);
        if (filtersArray != null) {
            filters = new ArrayList<>();
            for (int i = 0; i < filtersArray.length(); i++) {
                JSONObject filterJson = filtersArray.optJSONObject(i);
                if (filterJson != null) {
                    filters.add(new FilterListModel(filterJson));
                }
            }
        }
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }

    /**
     * Every filter, the reset entry included; null when the list offers no filters.
     */
    public ArrayList<FilterListModel> getFilters() {
        return filters;
    }

    /**
     * The filters without the reset entry; null when the list offers no filters.
     */
    public ArrayList<FilterListModel> getFiltersWithoutReset() {
        if (filters == null) {
            return null;
        }
        ArrayList<FilterListModel> result = new ArrayList<>();
        for (FilterListModel filterModel : filters) {
            if (!filterModel.isReset()) {
                result.add(filterModel);
            }
        }
        return result;
    }

    /**
     * A model of the same list whose posts and filters lists can be changed without changing this
     * one.
     */
    public PostsModel getCopy() {
        PostsModel copy = new PostsModel();
        copy._json = _json;
        copy.type = type;
        copy.source = source;
        copy.filter = filter;
        copy.posts.addAll(posts);
        copy.filters = filters != null ? new ArrayList<>(filters) : null;
        return copy;
    }

    public void clearPosts() {
        posts.clear();
    }

    public void addPost(PostModel post) {
        posts.add(post);
    }

    public void setPosts(ArrayList<PostModel> posts) {
        this.posts = posts;
    }

    public static final Parcelable.Creator<PostsModel> CREATOR = new Parcelable.Creator<PostsModel>() {
        @Override
        public PostsModel createFromParcel(Parcel in) {
            return new PostsModel(in);
        }

        @Override
        public PostsModel[] newArray(int size) {
            return new PostsModel[size];
        }
    };

    private PostsModel(Parcel in) {
        super(in);
        if (posts == null) {
            posts = new ArrayList<>();
        }
    }

    /**
     * The kinds of posts lists, by the key the station server names them with.
     */
    public enum Type {
        NEWSFEED("newsfeed"),
        PLAYLIST("playlist"),
        PODCASTS("podcasts"),
        PODCASTS_PREMIUM("podcastsPremium"),
        VIDEOS("videos");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * The type of a key, or null for an unknown key.
         */
        public static Type typeForKey(String key) {
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return null;
        }
    }
}
