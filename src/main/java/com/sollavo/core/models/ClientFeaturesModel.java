/*
 * Extends the page features with the ad settings and app-mode flags. The pages are parsed first by
 * PageFeatureModel, and then the optional "featureAds" object becomes an AdsModel whose floating
 * ad is set up from those pages. Flags read as false when missing, detailedTerms reads as "", and
 * youtubeApiKey may be null.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's client features: its pages (PageFeatureModel), its ads and the app's modes.
 * JSON keys, besides those of PageFeatureModel: "featureAds" (AdsModel object), "onDemandOnly",
 * "playerItems", "detailedTerms", "youtubeApiKey", "useDefaultHome".
 */
public class ClientFeaturesModel extends PageFeatureModel {
    private static final String FEATURE_ADS_KEY = "featureAds";
    private static final String ON_DEMAND_ONLY_KEY = "onDemandOnly";
    private static final String PLAYER_ITEMS_KEY = "playerItems";
    private static final String DETAILED_TERMS_KEY = "detailedTerms";
    private static final String YOUTUBE_API_KEY_KEY = "youtubeApiKey";
    private static final String USE_DEFAULT_HOME_KEY = "useDefaultHome";

    private AdsModel featureAds;
    private boolean onDemandOnly;
    private boolean playerItemsAvailable;
    private String detailedTerms;
    private String youtubeApiKey;
    private boolean useDefaultHome;

    public ClientFeaturesModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        return _json != null ? _json.toString() : "";
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        // This must run first, because getPages() below reads the pages that the parent parse
        // fills.
        super.setJSONObject(json);

        JSONObject adsJson = json.optJSONObject(FEATURE_ADS_KEY);
        // The reset means a new parse without "featureAds" clears the ads from an earlier parse
        // instead of keeping them.
        featureAds = null;
        if (adsJson != null) {
            // AdsModel always builds an OguryAdModel, so the chained call below does not hit null.
            featureAds = new AdsModel(adsJson);
            // The floating ad's black lists come from the pages parsed above.
            featureAds.getOguryAdModel().configureWithPages(getPages());
        }
        onDemandOnly = json.optBoolean(ON_DEMAND_ONLY_KEY);
        playerItemsAvailable = json.optBoolean(PLAYER_ITEMS_KEY);
        // optString gives "" for a missing key, so detailedTerms is never null, whereas
        // youtubeApiKey may be.
        detailedTerms = json.optString(DETAILED_TERMS_KEY);
        youtubeApiKey = optStringOrNull(json, YOUTUBE_API_KEY_KEY);
        useDefaultHome = json.optBoolean(USE_DEFAULT_HOME_KEY);
    }

    /**
     * This is null when the JSON has no "featureAds" object.
     */
    public AdsModel getFeatureAds() {
        return featureAds;
    }

    public boolean isOnDemandOnly() {
        return onDemandOnly;
    }

    public boolean isPlayerItemsAvailable() {
        return playerItemsAvailable;
    }

    public String getDetailedTerms() {
        return detailedTerms;
    }

    public String getYoutubeApiKey() {
        return youtubeApiKey;
    }

    public boolean isUseDefaultHome() {
        return useDefaultHome;
    }

    public static final Parcelable.Creator<ClientFeaturesModel> CREATOR = new Parcelable.Creator<ClientFeaturesModel>() {
        @Override
        public ClientFeaturesModel createFromParcel(Parcel in) {
            return new ClientFeaturesModel(in);
        }

        @Override
        public ClientFeaturesModel[] newArray(int size) {
            return new ClientFeaturesModel[size];
        }
    };

    private ClientFeaturesModel(Parcel in) {
        super(in);
    }
}
