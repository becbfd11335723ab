/*
 * Tests AdsManager against a StubServer whose station features file is rewritten to carry a
 * featureAds object. setUp clears the AdsManager singleton by reflection, resets the data store
 * and the last ad time, and keeps the original features text; tearDown destroys and clears the
 * manager and stops the server. managerWith loads the features into SollavoDataStore and calls
 * initAds. Private fields are read by reflection to see which interstitial and fallback objects
 * were made.
 */
package com.sollavo.core.ui.ads;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;


import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.OguryAdModel;
import com.sollavo.v2.activities.ChatActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.EmptyFragment;
import com.sollavo.v2.fragments.NewsFeedFragment;
import com.sollavo.v2.fragments.PlaylistFragment;
import com.sollavo.v2.fragments.PodcastsFragment;
import com.sollavo.v2.fragments.PodcastsPremiumFragment;
import com.sollavo.v2.fragments.VideosFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * AdsManager as the screens use it: the floating ad on the pages the features mark, the
 * interstitial provider the features name and its fallback. AdMob's servers can't be reached: the
 * shadow of GoogleInterstitialAdTest reports the units it names as loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleInterstitialAdTest.LoadedUnits.class, instrumentedPackages = "com.google.android.gms.ads.InterstitialAd")
public class AdsManagerTest {
    /**
     * Ogury settings with a 30000 ms interval, no wait for scrolling and no delay, for the
     * floating-ad test.
     */
    private static final String OGURY = "{\"adNetwork\": \"ogury\", \"timeInterval\": 30000, \"ogury\": "
            + "{\"assetKey\": \"key\", \"adId\": \"ogury-unit\", \"afterScroll\": false, \"adDelay\": 0}}";

    private StubServer server;
    private Path featuresFile;
    private String featuresJson;

    @Before
    public void setUp() throws Exception {
        resetManager();
        AppSupport.resetDataStore();
        PreferenceSettings.getInstance().setLastAdTime(0);
        server = AppSupport.startServer();
        featuresFile = server.answerFile("/api/features", Collections.singletonMap("station", "station-a"));
        // Keeps the original features text, so each writeFeatures edits the original and edits
        // don't pile up.
        featuresJson = new String(Files.readAllBytes(featuresFile), UTF_8);
    }

    @After
    public void tearDown() throws Exception {
        AdsManager.getInstance(RuntimeEnvironment.getApplication()).destroy();
        resetManager();
        server.stop();
    }

    private static void resetManager() throws Exception {
        // Clears the static sInstance, so getInstance builds a fresh manager that reads the
        // current features.
        Field instance = AdsManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The station's features with these ads (and the news page's attribute added). */
    private void writeFeatures(String ads, String newsAttribute) throws Exception {
        // replaceFirst on the first "{" makes featureAds the object's first key. The second
        // replace adds the attribute after the news page's source entry, so the file must contain
        // "\"source\": \"news\"," spelled exactly so.
        String json = featuresJson.replaceFirst("\\{", "{\"featureAds\": " + ads + ",")
                .replace("\"source\": \"news\",", "\"source\": \"news\"," + newsAttribute);
        Files.write(featuresFile, json.getBytes(UTF_8));
    }

    /** Loads the features into the data store, as the launcher does. */
    private AdsManager managerWith(String ads) throws Exception {
        writeFeatures(ads, "");
        // resetDataStore drops the features cached from an earlier call; the first
        // getClientFeatures starts the load and idleUntil waits for it.
        AppSupport.resetDataStore();
        SollavoDataStore.getInstance().setCurrentStationId("station-a");
        SollavoDataStore.getInstance().getClientFeatures();
        AppSupport.idleUntil(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        AdsManager manager = AdsManager.getInstance(RuntimeEnvironment.getApplication());
        manager.initAds();
        return manager;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared there
        // and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static TextView floatingAd(Activity activity) {
        for (TextView text : AppSupport.find(activity.findViewById(android.R.id.content), TextView.class)) {
            // The floating ad is found by its text "Ad  ×", with two spaces before the
            // multiplication sign; null means no such view.
            if (text.getText().toString().equals("Ad  \u00d7")) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void floatingAdShowsOnAFloatingPageOnly() throws Exception {
        writeFeatures(OGURY, " \"floatingAd\": true,");
        Activity main = AppSupport.launch();
        assertNull(floatingAd(main));
        // The Ogury model blacklists five fragments and ChatActivity as pages without a floating
        // ad.
        OguryAdModel model = SollavoDataStore.getInstance().getClientFeatures().getFeatureAds().getOguryAdModel();
        assertEquals(Arrays.asList(PlaylistFragment.class, PodcastsFragment.class, VideosFragment.class,
                PodcastsPremiumFragment.class, EmptyFragment.class), Arrays.asList(model.getBlackListFragments()));
        assertEquals(Collections.singletonList(ChatActivity.class), Arrays.asList(model.getBlackListActivities()));
        // Tab 1 shows NewsFeedFragment, which writeFeatures marked floatingAd, so the ad appears
        // there.
        AppSupport.showTab(main, 1, NewsFeedFragment.class);
        AppSupport.idleUntil(() -> floatingAd(main) != null);

        // Closed, it loads again; a page without floatingAd then gets none.
        floatingAd(main).performClick();
        InterstitialAdInterface ad = (InterstitialAdInterface) field(AdsManager.getInstance(main), "interstitialAd");
        AppSupport.idleUntil(() -> floatingAd(main) == null && ad.isAdLoaded());
        // Zeroing the last ad time keeps the interval from explaining a missing ad.
        // PlaylistFragment is blacklisted, so no ad shows there, while the interstitial stays
        // loaded.
        PreferenceSettings.getInstance().setLastAdTime(0);
        AppSupport.showTab(main, 2, PlaylistFragment.class);
        assertNull(floatingAd(main));
        assertTrue(ad.isAdLoaded());
        // Back on the floating page, the page left behind no longer counts.
        AppSupport.showTab(main, 1, NewsFeedFragment.class);
        AppSupport.idleUntil(() -> floatingAd(main) != null);
    }

    @Test
    public void providerFollowsTheFeaturesNetwork() throws Exception {
        AdsManager manager = managerWith("{\"adNetwork\": \"adMob\", \"interstitialUnitId\": \"inter-main\"}");
        // adNetwork "adMob" and a missing adNetwork both give GoogleInterstitialAd; "facebook"
        // gives FacebookInterstitialAd.
        assertEquals(GoogleInterstitialAd.class, field(manager, "interstitialAd").getClass());
        manager = managerWith("{\"adNetwork\": \"facebook\", \"interstitialUnitId\": \"inter-main\"}");
        assertEquals(FacebookInterstitialAd.class, field(manager, "interstitialAd").getClass());
        manager = managerWith("{\"interstitialUnitId\": \"inter-main\"}");
        assertEquals(GoogleInterstitialAd.class, field(manager, "interstitialAd").getClass());
    }

    @Test
    public void fallbackIsSetUpOnTheProvidersFirstFailedLoadOnly() throws Exception {
        AdsManager manager = managerWith("{\"adNetwork\": \"adMob\", \"interstitialUnitId\": \"inter-main\", "
                + "\"facebookInterstitialAd\": \"fb-fallback\"}");
        Object fallback = field(manager, "fallbackAd");
        // A failure reported for the FACEBOOK type sets up no fallback. The first GOOGLE failure
        // creates the fallback's Facebook ad, and a second GOOGLE failure keeps that same object.
        manager.onAdFailedToLoad(InterstitialAdInterface.AdType.FACEBOOK, 1001, "no fill");
        assertNull(field(fallback, "mFacebookAd"));

        manager.onAdFailedToLoad(InterstitialAdInterface.AdType.GOOGLE, 2, "network");
        Object ad = field(fallback, "mFacebookAd");
        assertNotNull(ad);
        manager.onAdFailedToLoad(InterstitialAdInterface.AdType.GOOGLE, 2, "network");
        assertSame(ad, field(fallback, "mFacebookAd"));
    }

    @Test
    public void interstitialShowsOnAFloatingPageOnceTheIntervalHasPassed() throws Exception {
        GoogleInterstitialAdTest.LoadedUnits.loaded.clear();
        GoogleInterstitialAdTest.LoadedUnits.shown.clear();
        AdsManager manager = managerWith("{\"adNetwork\": \"adMob\", \"interstitialUnitId\": \"inter-main\", \"timeInterval\": 30000}");
        // The shadow reports "inter-main" as loaded from here on.
        GoogleInterstitialAdTest.LoadedUnits.loaded.add("inter-main");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With false nothing shows. With true and the last ad 10000 ms ago, under the 30000 ms
        // interval, nothing shows either. At 31000 ms the loaded unit is shown once.
        manager.showOguryAd(false, activity, null);
        PreferenceSettings.getInstance().setLastAdTime(System.currentTimeMillis() - 10000);
        manager.showOguryAd(true, activity, null);
        assertTrue(GoogleInterstitialAdTest.LoadedUnits.shown.isEmpty());

        PreferenceSettings.getInstance().setLastAdTime(System.currentTimeMillis() - 31000);
        manager.showOguryAd(true, activity, null);
        assertEquals(List.of("inter-main"), GoogleInterstitialAdTest.LoadedUnits.shown);
    }
}
