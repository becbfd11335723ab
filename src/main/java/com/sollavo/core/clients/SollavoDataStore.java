package com.sollavo.core.clients;

import com.sollavo.core.models.AppConfigModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The station's data from the station server: the app config (stations), the client features of
 * the current station, its posts by type, source and filter, the current show and the playing
 * songs, and the client. A getter hands back what is stored (null before the first fetch) and
 * fetches when nothing is stored or a refetch is asked for; each result or failure goes to the
 * listeners of its notification key, and resend(key) sends the request of a key again.
 */
public class SollavoDataStore extends DataStore {
    public static final String CONFIG_NOTIFICATION = "CONFIG_NOTIFICATION";
    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    public static final String CLIENT_NOTIFICATION = "CLIENT_NOTIFICATION";

    private static SollavoDataStore instance;

    /** The last model fetched for each notification key. */
    private final Map<String, Model> models = new HashMap<>();
    /** The request of each notification key, for resend. */
    private final Map<String, ModelRequest> requests = new HashMap<>();
    /** The keys whose request is on its way. */
    private final Set<String> pending = new HashSet<>();

    private String currentStationId;
    /** Counts the station switches, so an answer for an earlier station is not kept. */
    private int stationGeneration;

    private SollavoDataStore() {
    }

    public static SollavoDataStore getInstance() {
        if (instance == null)
            instance = new SollavoDataStore();
        return instance;
    }

    // *********************************************************************************************
    // Config and stations
    // *********************************************************************************************

    public AppConfigModel getConfig(boolean refetch) {
        return (AppConfigModel) get(CONFIG_NOTIFICATION, new ModelRequest("config") {
            @Override
            protected Model parseModel(JSONObject json) throws JSONException {
                return new AppConfigModel(json);
            }
        }, refetch);
    }

    /**
     * The chosen station, else the config's first (default) station; null before the config is in.
     */
    public String getCurrentStationId() {
        if (currentStationId != null)
            return currentStationId;
        AppConfigModel config = (AppConfigModel) models.get(CONFIG_NOTIFICATION);
        if (config != null && config.getStations() != null && !config.getStations().isEmpty())
            return config.getStations().get(0).getId();
        return null;
    }

    /**
     * Switches to another station: what was stored for the old one is dropped, and its answers
     * still on their way are not kept.
     */
    public void setCurrentStationId(String stationId) {
        currentStationId = stationId;
        stationGeneration++;
        AppConfigModel config = (AppConfigModel) models.get(CONFIG_NOTIFICATION);
        ClientModel client = (ClientModel) models.get(CLIENT_NOTIFICATION);
        models.clear();
        pending.clear();
        if (config != null)
            models.put(CONFIG_NOTIFICATION, config);
        if (client != null)
            models.put(CLIENT_NOTIFICATION, client);
    }

    /**
     * The current station as the config lists it.
     */
    public StationModel getStationModel() {
        AppConfigModel config = (AppConfigModel) models.get(CONFIG_NOTIFICATION);
        String stationId = getCurrentStationId();
        if (config == null || config.getStations() == null || stationId == null)
            return null;
        for (StationModel station : config.getStations()) {
            if (stationId.equals(station.getId()))
                return station;
        }
        return null;
    }

    public StationModel getCurrentStationInfo() {
        return getStationModel();
    }

    public String getCurrentStationName() {
        StationModel station = getStationModel();
        return station != null ? station.getName() : null;
    }

    // *********************************************************************************************
    // Client features
    // *********************************************************************************************

    public ClientFeaturesModel getClientFeatures() {
        return getClientFeatures(false);
    }

    public ClientFeaturesModel getClientFeatures(boolean refetch) {
        return (ClientFeaturesModel) get(CLIENT_FEATURES_NOTIFICATION, new ModelRequest("features") {
            @Override
            protected Model parseModel(JSONObject json) throws JSONException {
                return new ClientFeaturesModel(json);
            }
        }, refetch);
    }

    /**
     * The stored features, without fetching.
     */
    public PageFeatureModel getFeaturesModel() {
        return (PageFeatureModel) models.get(CLIENT_FEATURES_NOTIFICATION);
    }

    /**
     * Whether the features ask for a default home tab first.
     */
    public boolean getUseDefaultHome() {
        ClientFeaturesModel features = (ClientFeaturesModel) models.get(CLIENT_FEATURES_NOTIFICATION);
        return features != null && features.isUseDefaultHome();
    }

    // *********************************************************************************************
    // Posts
    // *********************************************************************************************

    public PostsModel getPosts(PostsModel.Type type, String source, boolean refetch) {
        return getPosts(type, source, "null", refetch);
    }

    /**
     * The posts of a type for a source and filter; "null" stands for no source or no filter. The
     * notification key is the type's posts notification + source + filter.
     */
    public PostsModel getPosts(PostsModel.Type type, String source, String filter, boolean refetch) {
        ModelRequest request = new ModelRequest("posts") {
            @Override
            protected Model parseModel(JSONObject json) throws JSONException {
                return new PostsModel(json);
            }
        };
        request.addParam("type", type.getKey());
        if (!isNone(source))
            request.addParam("source", source);
        if (!isNone(filter))
            request.addParam("filter", filter);
        return (PostsModel) get(getPostsNotification(type) + source + filter, request, refetch);
    }

    private static boolean isNone(String value) {
        return value == null || value.isEmpty() || value.equals("null");
    }

    private static String getPostsNotification(PostsModel.Type type) {
        switch (type) {
            case NEWSFEED:
                return "NEWSFEED_POSTS_NOTIFICATION";
            case PLAYLIST:
                return "PLAYLIST_POSTS_NOTIFICATION";
            case PODCASTS:
                return "PODCAST_POSTS_NOTIFICATION";
            case PODCASTS_PREMIUM:
                return "PODCAST_PREMIUM_POSTS_NOTIFICATION";
            case VIDEOS:
                return "VIDEO_POSTS_NOTIFICATION";
            default:
                return type.name() + "_POSTS_NOTIFICATION";
        }
    }

    // *********************************************************************************************
    // Current show, playing songs, client
    // *********************************************************************************************

    public ShowModel getCurrentShow() {
        return (ShowModel) get(CURRENT_SHOW_NOTIFICATION, new ModelRequest("currentshow") {
            @Override
            protected Model parseModel(JSONObject json) throws JSONException {
                return new ShowModel(json);
            }
        }, false);
    }

    public PlayingSongsModel getPlayingSongs() {
        return (PlayingSongsModel) get(PLAYING_SONGS_NOTIFICATION, new ModelRequest("songs") {
            @Override
            protected Model parseModel(JSONObject json) throws JSONException {
                return new PlayingSongsModel(json);
            }
        }, false);
    }

    public ClientModel getClientModel(boolean refetch) {
        return (ClientModel) get(CLIENT_NOTIFICATION, new ModelRequest("client") {
            @Override
            protected Model parseModel(JSONObject json) throws JSONException {
                return new ClientModel(json);
            }
        }, refetch);
    }

    // *********************************************************************************************
    // Fetching
    // *********************************************************************************************

    /**
     * Sends the last request of the key again; its answer reaches the key's listeners.
     */
    public void resend(String key) {
        ModelRequest request = requests.get(key);
        if (request != null)
            fetch(key, request);
        else
            Logger.logD("SollavoDataStore: nothing was requested for " + key);
    }

    private Model get(String key, ModelRequest request, boolean refetch) {
        Model model = models.get(key);
        if (model == null || refetch)
            fetch(key, request);
        return model;
    }

    private void fetch(final String key, ModelRequest request) {
        requests.put(key, request);
        // One request a key at a time; its answer serves every caller.
        if (!pending.add(key))
            return;
        final int generation = stationGeneration;
        request.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                if (generation != stationGeneration)
                    return;
                pending.remove(key);
                models.put(key, model);
                notifyModelFetched(key, model);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable err, String message) {
                if (generation != stationGeneration)
                    return;
                pending.remove(key);
                notifyModelFetchFailed(key, err);
            }
        });
    }
}
