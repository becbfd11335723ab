package com.sollavo.core.ui.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.OguryAdModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * Holds the interstitial provider that the client features name (AdMob, Audience Network or the
 * Ogury floating ad) and a fallback Audience Network provider, on its own unit id, that is loaded
 * once the provider fails to load. A screen's show is given to whichever of the two has an ad.
 */
public class AdsManager implements AdLifecycleCallback {
    private static final String TAG = "AdsManager";

    private static AdsManager sInstance;

    private final Context context;
    private AdsModel adsModel;
    private InterstitialAdInterface interstitialAd;
    private InterstitialAdInterface fallbackAd;
    private boolean isFallbackSetUp = false;

    private AdsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AdsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdsManager(context);
        }
        return sInstance;
    }

    /**
     * Builds the providers from the client features' ads and starts their first load. Does
     * nothing when the features have no ads.
     */
    public void initAds() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features == null || features.getFeatureAds() == null) {
            Logger.logD(TAG + ": initAds(). No ads in the client features");
            return;
        }
        adsModel = features.getFeatureAds();

        InterstitialAdInterface.AdType type = getAdType(adsModel.getAdNetwork());
        Logger.logD(TAG + ": initAds(). Interstitial provider " + type);
        // A provider of the same type is kept, so an ad it has loaded survives a new init.
        if (interstitialAd == null || interstitialAd.getAdType() != type) {
            if (interstitialAd != null) {
                interstitialAd.cancelAll();
            }
            interstitialAd = createAd(type);
        }
        if (fallbackAd == null) {
            fallbackAd = new FacebookInterstitialAd(context, this, true);
        }
        interstitialAd.setupWithAdsModel(adsModel);

        if (interstitialAd instanceof OguryAdInterface) {
            OguryAdInterface oguryAd = (OguryAdInterface) interstitialAd;
            OguryAdModel oguryAdModel = adsModel.getOguryAdModel();
            if (oguryAdModel.getBlackListActivities() != null) {
                oguryAd.setBlackListActivities(oguryAdModel.getBlackListActivities());
            }
            if (oguryAdModel.getBlackListFragments() != null) {
                oguryAd.setBlackListFragments(oguryAdModel.getBlackListFragments());
            }
        }
    }

    /**
     * Called by a screen when it is shown. The Ogury floating ad decides itself when it appears;
     * an AdMob or Audience Network interstitial is shown at once on a floating page once the time
     * interval since the last ad has passed.
     */
    public void showOguryAd(boolean isFloatingPage, Activity activity, RecyclerView recycler) {
        // The providers are built on the first show when initAds has not run yet.
        if (interstitialAd == null) {
            initAds();
        }
        if (interstitialAd == null || activity == null) {
            return;
        }
        if (interstitialAd instanceof OguryAdInterface) {
            ((OguryAdInterface) interstitialAd).setPageAvailable(isFloatingPage, activity);
        }

        InterstitialAdInterface ad = interstitialAd;
        if (!ad.isAdLoaded() && fallbackAd != null && fallbackAd.isAdLoaded()) {
            ad = fallbackAd;
        }
        if (!(ad instanceof OguryAdInterface) && (!isFloatingPage || !isAdTime())) {
            return;
        }
        Logger.logD(TAG + ": showOguryAd(). Show " + ad.getAdType() + " ad");
        ad.showWithRecycler(PlaybackServiceHelper.isPlaying(), activity, recycler);
    }

    /**
     * Cancels every provider; initAds builds them again.
     */
    public void destroy() {
        Logger.logD(TAG + ": destroy()");
        if (interstitialAd != null) {
            interstitialAd.cancelAll();
        }
        if (fallbackAd != null) {
            fallbackAd.cancelAll();
        }
        interstitialAd = null;
        fallbackAd = null;
        isFallbackSetUp = false;
    }

    private InterstitialAdInterface createAd(InterstitialAdInterface.AdType type) {
        switch (type) {
            case OGURY:
                return new OguryFloatingAd(context, this);
            case FACEBOOK:
                return new FacebookInterstitialAd(context, this, false);
            default:
                return new GoogleInterstitialAd(context, this);
        }
    }

    /**
     * "adMob" (or no network) names AdMob and "ogury" the floating ad; any other network is
     * Audience Network, as the banners read it.
     */
    private static InterstitialAdInterface.AdType getAdType(String adNetwork) {
        if (TextUtils.isEmpty(adNetwork) || TextUtils.equals(adNetwork, "adMob")) {
            return InterstitialAdInterface.AdType.GOOGLE;
        } else if (TextUtils.equals(adNetwork, "ogury")) {
            return InterstitialAdInterface.AdType.OGURY;
        }
        return InterstitialAdInterface.AdType.FACEBOOK;
    }

    private boolean isAdTime() {
        long previousTime = PreferenceSettings.getInstance().getLastAdTime();
        return System.currentTimeMillis() - previousTime > adsModel.getTimeInterval();
    }

    @Override
    public void onAdLoaded() {
        Logger.logD(TAG + ": onAdLoaded()");
    }

    @Override
    public void onAdFailedToLoad(InterstitialAdInterface.AdType adType, int errorCode, String errMessage) {
        Logger.logD(TAG + ": onAdFailedToLoad(). " + adType + " error " + errorCode + ": " + errMessage);
        // Only the provider's first failure sets up the fallback; the fallback's own failures
        // (which may carry the same type) change nothing.
        if (interstitialAd != null && fallbackAd != null && !isFallbackSetUp
                && adType == interstitialAd.getAdType()) {
            Logger.logD(TAG + ": Set up the fallback ad");
            isFallbackSetUp = true;
            fallbackAd.setupWithAdsModel(adsModel);
        }
    }

    @Override
    public void onAdDisplayed() {
        Logger.logD(TAG + ": onAdDisplayed()");
        PreferenceSettings.getInstance().setLastAdTime(System.currentTimeMillis());
        // An interstitial shown in place of the floating ad arms the floating ad's next show.
        if (interstitialAd instanceof OguryAdInterface && !interstitialAd.isAdShowing()) {
            ((OguryAdInterface) interstitialAd).interstitialShown();
        }
    }

    @Override
    public void onAdImpression() {
        Logger.logD(TAG + ": onAdImpression()");
    }

    @Override
    public void onAdClicked() {
        Logger.logD(TAG + ": onAdClicked()");
    }

    @Override
    public void onAdClosed() {
        Logger.logD(TAG + ": onAdClosed()");
    }

    @Override
    public void onError(int errorCode, String errMessage) {
        Logger.logE(TAG + ": onError(). " + errorCode + ": " + errMessage);
    }
}
