/*
 * Checks that the contact screen and the chat screen each put one banner ad view into their banner
 * container, using the banner unit id from the station's feature ads. setUp starts the stub server
 * and keeps its original features answer. features() rewrites that answer with an ad block, resets
 * the data store and waits until the features are loaded, so it must run before each screen is
 * built. The child count of the container then shows whether an ad was requested.
 */
package com.sollavo.v2.presenters;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.GetInTouchModel;
import com.sollavo.v2.activities.ChatActivity;
import com.sollavo.v2.activities.GetInTouchActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import stubserver.StubServer;

/**
 * The banner ads of the contact and chat screens, on the features' banner unit.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {
    private StubServer server;
    private Path featuresFile;
    private String featuresJson;

    @Before
    public void setUp() throws Exception {
        server = AppSupport.startServer();
        // The file the server answers /api/features with for station-a; rewriting it changes what
        // the next features load reads.
        featuresFile = server.answerFile("/api/features", Collections.singletonMap("station", "station-a"));
        // Keeps the unedited text, so each features() call starts from the original JSON instead
        // of stacking ad blocks.
        featuresJson = new String(Files.readAllBytes(featuresFile), UTF_8);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads the station's features, with these ads, into the data store. */
    private void features(String ads) throws Exception {
        // Inserts the ads as the first key after the first opening brace, e.g. {"a":1} becomes
        // {"featureAds": {...},"a":1}. The brace is escaped because replaceFirst takes a regex.
        Files.write(featuresFile, featuresJson.replaceFirst("\\{", "{\"featureAds\": " + ads + ",").getBytes(UTF_8));
        // The reset drops features cached by an earlier call, so a second call in the same test
        // reads the rewritten file.
        AppSupport.resetDataStore();
        SollavoDataStore.getInstance().setCurrentStationId("station-a");
        SollavoDataStore.getInstance().getClientFeatures();
        AppSupport.idleUntil(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
    }

    private static ViewGroup contactBanner() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetInTouchActivity.class)
                .putExtra("PARCELABLE_SHOW_KEY", 0)
                .putExtra("GET_IN_TOUCH_MODEL_KEY", new GetInTouchModel(new JSONObject("{\"email\": \"show@station.example\"}")));
        // setup() takes the activity through create, start and resume, so the container is filled
        // by the time it is read.
        return Robolectric.buildActivity(GetInTouchActivity.class, intent).setup().get().findViewById(R.id.getInTouchBannerAdContainer);
    }

    @Test
    public void contactScreenRequestsTheBannerUnitOrNone() throws Exception {
        features("{\"adNetwork\": \"adMob\", \"bannerAd\": \"banner-unit\"}");
        ViewGroup banner = contactBanner();
        assertEquals(1, banner.getChildCount());
        assertEquals("banner-unit", ((AdView) banner.getChildAt(0)).getAdUnitId());

        features("{\"adNetwork\": \"adMob\"}");
        // Without a bannerAd key the container stays empty.
        assertEquals(0, contactBanner().getChildCount());
    }

    @Test
    public void chatScreenRequestsAnAudienceNetworkBannerOnceItsRoomIsLoaded() throws Exception {
        features("{\"adNetwork\": \"facebook\", \"bannerAd\": \"fb-banner\"}");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ViewGroup banner = chat.findViewById(R.id.chatBannerAdContainer);
        // The banner is checked only after the message list is shown.
        AppSupport.idleUntil(() -> chat.findViewById(R.id.list_of_messages).isShown());
        assertEquals(1, banner.getChildCount());
        assertEquals(com.facebook.ads.AdView.class, banner.getChildAt(0).getClass());
    }
}
