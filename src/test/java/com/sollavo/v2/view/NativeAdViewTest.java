/*
 * Runs the app with feature ads that name a native unit, with start position and frequency both 1,
 * then checks the news feed and the home hero. setUp resets the data store, edits the features and
 * then launches, so the launch reads the edited features. The feed test marks a shown ad failed by
 * reflection and checks that it hides while the posts stay. The hero test lets time pass and
 * checks the hero keeps its content.
 */
package com.sollavo.v2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.v2.fragments.HomeFragment;
import com.sollavo.v2.fragments.NewsFeedFragment;
import com.sollavo.v2.view.hero.SectionHeroView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Native ads in the feed list and the hero: a failed ad is never shown.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdViewTest {
    private StubServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppSupport.resetDataStore();
        server = AppSupport.startServer();
        AppSupport.editFeatures(server, json -> json.replaceFirst("\\{", "{\"featureAds\": {\"adNetwork\": \"adMob\", "
                + "\"advancedNativeAd\": \"native-unit\", \"activityNativeStartPosition\": 1, \"activityNativeFrequency\": 1},"));
        main = AppSupport.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Collects the text of the shown, non-empty TextViews under the view, in the order find
     * returns them. Hidden rows and empty texts add nothing.
     */
    private static List<String> texts(View list) {
        List<String> texts = new ArrayList<>();
        for (TextView text : AppSupport.find(list, TextView.class)) {
            if (text.isShown() && text.getText().length() > 0) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void feedPlacesAdRowsBetweenPostsAndHidesAFailedOne() throws Exception {
        // Tab 1 holds the news feed.
        RecyclerView list = AppSupport.showTab(main, 1, NewsFeedFragment.class).getScrollView();
        List<String> posts = Arrays.asList("City council approves new park", "Live from the marathon", "Weekend weather: sunny and warm");
        AppSupport.idleUntil(() -> texts(list).containsAll(posts));
        // Three posts and two ad rows make five items.
        assertEquals(5, list.getAdapter().getItemCount());
        // Child 1 is the first ad row, right after the first post.
        NativeAdView ad = (NativeAdView) list.getChildAt(1);
        assertEquals(View.VISIBLE, ad.getVisibility());

        // AdMob's answer never comes here: the request fails as the SDK's failure callback marks it.
        Field failed = NativeAdView.class.getDeclaredField("isAdFailed");
        failed.setAccessible(true);
        // The flag is set directly, and notifyDataSetChanged rebinds the rows so the view reads
        // it.
        failed.set(ad, true);
        list.getAdapter().notifyDataSetChanged();
        // Waits until the layout pass after the rebind has run.
        AppSupport.idleUntil(() -> !list.isLayoutRequested());
        assertEquals(View.GONE, ad.getVisibility());
        // One ad view stays shown, the one not marked failed.
        assertEquals(1, AppSupport.find(list, NativeAdView.class).stream().filter(View::isShown).count());
        // The posts keep their order, with no ad text among them.
        assertEquals(posts, texts(list));
    }

    @Test
    public void heroKeepsItsContentWhileNoAdIsAvailable() throws Exception {
        HomeFragment home = AppSupport.showTab(main, 0, HomeFragment.class);
        AppSupport.idleUntil(() -> !AppSupport.find(home.getView(), SectionHeroView.class).isEmpty());
        SectionHeroView hero = AppSupport.find(home.getView(), SectionHeroView.class).get(0);
        // Advances the main looper six seconds, so any timed hero work has a chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // No switcher was created, so the ad view stays gone and the content stays visible.
        assertNull(hero.getSwitcher());
        assertEquals(View.GONE, hero.findViewById(R.id.heroAd).getVisibility());
        assertEquals(View.VISIBLE, hero.findViewById(R.id.heroContainer).getVisibility());
    }
}
