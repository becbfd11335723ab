/*
 * Turns the station's ad-settings JSON into typed fields that the ad code reads through getters.
 * String ids go through optStringOrNull and may be null. Numeric settings fall back to 0, except
 * timeInterval, which falls back to 30000. setJSONObject always builds an OguryAdModel, even with
 * no "ogury" object. The identifier is the whole JSON text, so two instances match only when their
 * JSON serializes the same way.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's ad settings (the "featureAds" object of the client features).
 * JSON keys: "adNetwork" ("adMob", "facebook" or "ogury"), "bannerAd", "advancedNativeAd",
 * "nativeUnitId", "nativeIdLarge", "interstitialUnitId", "interstitialNoVideo",
 * "facebookInterstitialAd", "activityNativeStartPosition", "activityNativeFrequency",
 * "playlistNativeStartPosition", "playlistNativeFrequency", "timeInterval" (ms between floating
 * ads, default 30000) and "ogury" (object: "assetKey", "adId", "afterScroll", "adDelay" seconds).
 */
public class AdsModel extends Model {
    private static final String AD_NETWORK_KEY = "adNetwork";
    private static final String BANNER_AD_KEY = "bannerAd";
    private static final String ADVANCED_NATIVE_AD_KEY = "advancedNativeAd";
    private static final String NATIVE_UNIT_ID_KEY = "nativeUnitId";
    private static final String NATIVE_ID_LARGE_KEY = "nativeIdLarge";
    private static final String INTERSTITIAL_UNIT_ID_KEY = "interstitialUnitId";
    private static final String INTERSTITIAL_NO_VIDEO_KEY = "interstitialNoVideo";
    private static final String FACEBOOK_INTERSTITIAL_AD_KEY = "facebookInterstitialAd";
    private static final String ACTIVITY_NATIVE_START_POSITION_KEY = "activityNativeStartPosition";
    private static final String ACTIVITY_NATIVE_FREQUENCY_KEY = "activityNativeFrequency";
    private static final String PLAYLIST_NATIVE_START_POSITION_KEY = "playlistNativeStartPosition";
    private static final String PLAYLIST_NATIVE_FREQUENCY_KEY = "playlistNativeFrequency";
    private static final String TIME_INTERVAL_KEY = "timeInterval";
    private static final String OGURY_KEY = "ogury";
    private static final String OGURY_ASSET_KEY_KEY = "assetKey";
    private static final String OGURY_AD_ID_KEY = "adId";
    private static final String OGURY_AFTER_SCROLL_KEY = "afterScroll";
    private static final String OGURY_AD_DELAY_KEY = "adDelay";

    /**
     * These string fields may be null when the key is missing, so code that reads them must check
     * for null first.
     */
    private String adNetwork;
    private String bannerAd;
    private String advancedNativeAd;
    private String nativeUnitId;
    private String nativeIdLarge;
    private String interstitialUnitId;
    private String interstitialNoVideo;
    private String facebookInterstitialAd;
    private int activityNativeStartPosition;
    private int activityNativeFrequency;
    private int playlistNativeStartPosition;
    private int playlistNativeFrequency;
    /**
     * This value is in milliseconds and is kept as a long to match the optLong read.
     */
    private long timeInterval;
    private OguryAdModel oguryAdModel;

    public AdsModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // The full JSON text is the identity, so any change in a single setting gives a new
        // identifier; with no stored JSON the identifier is "" rather than null.
        return _json != null ? _json.toString() : "";
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        // The base class handles the object first, and the fields of this class are filled after
        // it.
        super.setJSONObject(json);

        adNetwork = optStringOrNull(json, AD_NETWORK_KEY);
        bannerAd = optStringOrNull(json, BANNER_AD_KEY);
        advancedNativeAd = optStringOrNull(json, ADVANCED_NATIVE_AD_KEY);
        nativeUnitId = optStringOrNull(json, NATIVE_UNIT_ID_KEY);
        nativeIdLarge = optStringOrNull(json, NATIVE_ID_LARGE_KEY);
        interstitialUnitId = optStringOrNull(json, INTERSTITIAL_UNIT_ID_KEY);
        interstitialNoVideo = optStringOrNull(json, INTERSTITIAL_NO_VIDEO_KEY);
        facebookInterstitialAd = optStringOrNull(json, FACEBOOK_INTERSTITIAL_AD_KEY);
        // optInt gives 0 for a missing or non-numeric key, so an absent start position or
        // frequency reads as 0.
        activityNativeStartPosition = json.optInt(ACTIVITY_NATIVE_START_POSITION_KEY);
        activityNativeFrequency = json.optInt(ACTIVITY_NATIVE_FREQUENCY_KEY);
        playlistNativeStartPosition = json.optInt(PLAYLIST_NATIVE_START_POSITION_KEY);
        playlistNativeFrequency = json.optInt(PLAYLIST_NATIVE_FREQUENCY_KEY);
        // The fallback is used when the key is absent or not a number; for example, JSON with no
        // "timeInterval" gives 30000 ms, which is 30 seconds.
        timeInterval = json.optLong(TIME_INTERVAL_KEY, 30000L);

        // Without an "ogury" object the floating ad gets an empty id, which disables it.
        JSONObject ogury = json.optJSONObject(OGURY_KEY);
        if (ogury == null) {
            ogury = new JSONObject();
        }
        // The constructor takes its arguments as asset key, afterScroll, adDelay, adId, which is
        // not the JSON key order. With the empty fallback object these come out as "", false, 0
        // and "".
        oguryAdModel = new OguryAdModel(ogury.optString(OGURY_ASSET_KEY_KEY),
                ogury.optBoolean(OGURY_AFTER_SCROLL_KEY),
                ogury.optInt(OGURY_AD_DELAY_KEY),
                ogury.optString(OGURY_AD_ID_KEY));
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getBannerAd() {
        return bannerAd;
    }

    public String getAdvancedNativeAd() {
        return advancedNativeAd;
    }

    public String getNativeUnitId() {
        return nativeUnitId;
    }

    public String getNativeIdLarge() {
        return nativeIdLarge;
    }

    public String getInterstitialUnitId() {
        return interstitialUnitId;
    }

    public String getInterstitialNoVideo() {
        return interstitialNoVideo;
    }

    public String getFacebookInterstitialAd() {
        return facebookInterstitialAd;
    }

    public int getActivityNativeStartPosition() {
        return activityNativeStartPosition;
    }

    public int getActivityNativeFrequency() {
        return activityNativeFrequency;
    }

    public int getPlaylistNativeStartPosition() {
        return playlistNativeStartPosition;
    }

    public int getPlaylistNativeFrequency() {
        return playlistNativeFrequency;
    }

    public long getTimeInterval() {
        return timeInterval;
    }

    /**
     * After setJSONObject this is never null, because an OguryAdModel is built on every parse.
     */
    public OguryAdModel getOguryAdModel() {
        return oguryAdModel;
    }

    /**
     * Android uses this to rebuild an AdsModel from a Parcel and to allocate typed arrays of it.
     */
    public static final Parcelable.Creator<AdsModel> CREATOR = new Parcelable.Creator<AdsModel>() {
        @Override
        public AdsModel createFromParcel(Parcel in) {
            return new AdsModel(in);
        }

        @Override
        public AdsModel[] newArray(int size) {
            return new AdsModel[size];
        }
    };

    /**
     * This delegates entirely to Model's parcel constructor; no field of this class is read from
     * the parcel here.
     */
    private AdsModel(Parcel in) {
        super(in);
    }
}
