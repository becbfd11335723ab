/*
 * Robolectric tests that launch the app from its splash screen into the tabbed main screen. They
 * check what the home, schedule, reminders, favourites and recent-shows tabs list, and which
 * screen a tap starts. setUp rewrites the server's features JSON so that four extra pages come
 * ahead of the existing ones. The tests then find home at tab position 0 and schedule, reminders,
 * favourites and recent shows at positions 1 to 4. Each test first stores any reminder, favourite
 * or recent post it needs, then calls launch. It waits with AppSupport.idleUntil until the
 * expected rows appear and inspects the intent the main activity started next.
 */
package com.sollavo.v2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.view.hero.SectionHeroView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The home tab (sections, tiles, hero carousel) and the schedule, reminders, favourites and
 * recent-shows tabs, on the station server stand-in's data with those four tabs added to its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /**
     * Extra key under which the player screen receives a ShowModel parcelable; the schedule and
     * recent-shows tests read the show id back from it.
     */
    private static final String SHOW_KEY = "com.sollavo.activities.expanded.SHOW_MODEL_KEY";
    private StubServer server;
    /**
     * Kept so that tearDown and the hero timer test can drive the main activity's lifecycle; it
     * stays null when a test fails before launch builds it.
     */
    private ActivityController<TabsBaseActivity> controller;
    private TabsBaseActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppSupport.startServer();
        // Drops what an earlier test's screens stored.
        SollavoDataStore.getInstance().setCurrentStationId("station-a");
        // The replace puts the four new page objects right after the opening bracket of the pages
        // array, ahead of every existing page; if the JSON lacks that exact text, nothing is
        // replaced and the tabs would not sit at the positions the tests use.
        AppSupport.editFeatures(server, json -> json.replace("\"pages\": [",
                "\"pages\": [{\"type\": \"schedule\", \"titles\": {\"en\": \"Schedule\"}}, {\"type\": \"reminders\", \"titles\": {\"en\": \"Reminders\"}},"
                        + " {\"type\": \"favorites\", \"titles\": {\"en\": \"Favourites\"}}, {\"type\": \"recentShows\", \"titles\": {\"en\": \"Recent\"}},"));
    }

    @After
    public void tearDown() {
        // The null check covers tests that fail before launch builds the controller.
        if (controller != null) {
            controller.pause().stop();
        }
        server.stop();
    }

    private void launch() throws Exception {
        // The splash activity is created, started and resumed, then polled until it starts another
        // activity; the main activity is built from that very intent, so whatever the splash put
        // on it reaches TabsBaseActivity.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-element array, because the lambda below may only capture effectively final locals
        // yet has to hand the intent back.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment inside the
        // condition is the only place that intent is kept.
        AppSupport.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(TabsBaseActivity.class, next[0]).setup();
        main = controller.get();
    }

    /** The texts shown in the fragment's own list (the tab pager is a list too). */
    static List<String> texts(Fragment fragment) {
        List<String> texts = new ArrayList<>();
        // Only the first RecyclerView found under the fragment's view is read, and every TextView
        // inside it is collected.
        for (TextView text : AppSupport.find(AppSupport.find(fragment.getView(), RecyclerView.class).get(0), TextView.class)) {
            // Hidden and empty TextViews are left out, so callers can compare whole lists, as the
            // search test does with exactly three entries.
            if (text.isShown() && text.getText().length() > 0) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private Intent nextStarted() {
        // Returns and consumes the oldest activity start not yet read, or null when there is none.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void homeShowsSectionsInOrderSearchesAndOpensListTile() throws Exception {
        launch();
        HomeFragment home = AppSupport.showTab(main, 0, HomeFragment.class);
        // Waiting for a section title makes sure the feed has loaded before the order is checked.
        AppSupport.idleUntil(() -> texts(home).contains("Jazz"));
        // "Collections" has order 1 though the feed lists it second.
        assertEquals("Collections", texts(home).get(0));

        // Searching "evening" must leave exactly Collections, Jazz and Evening jazz; waiting for
        // Morning to vanish makes sure the filtered list is on screen before comparing.
        home.searchProcessing("evening");
        AppSupport.idleUntil(() -> !texts(home).contains("Morning"));
        assertEquals(Arrays.asList("Collections", "Jazz", "Evening jazz"), texts(home));

        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (0,0), whose down time equals its event time, is sent to the row;
        // the assertions below show that the row opens its list on that event.
        AppSupport.rowOf(home.getView(), "Jazz").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent intent = nextStarted();
        assertEquals(PremiumPodcastsActivity.class.getName(), intent.getComponent().getClassName());
        // The list screen gets the lower-case key as its source and the shown text as its title.
        assertEquals("jazz", intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY));
        assertEquals("Jazz", intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY));
    }

    private SectionHeroView hero(HomeFragment home) throws Exception {
        // Waits for both the hero view and an image inside it, since the tests click and page
        // through those images.
        AppSupport.idleUntil(() -> !AppSupport.find(home.getView(), SectionHeroView.class).isEmpty()
                && !AppSupport.find(AppSupport.find(home.getView(), SectionHeroView.class).get(0), SimpleDraweeView.class).isEmpty());
        return AppSupport.find(home.getView(), SectionHeroView.class).get(0);
    }

    @Test
    public void heroCarouselPagesWithDotsAndOpensItsList() throws Exception {
        launch();
        SectionHeroView hero = hero(AppSupport.showTab(main, 0, HomeFragment.class));
        // The indicator has one tab per hero, and the data has two heroes.
        assertEquals(2, ((TabLayout) hero.findViewById(R.id.herosIndicator)).getTabCount());

        AppSupport.find(hero, SimpleDraweeView.class).get(0).performClick();
        Intent intent = nextStarted();
        assertEquals(PremiumPodcastsActivity.class.getName(), intent.getComponent().getClassName());
        // The first hero's image opens the list whose source key is "morning".
        assertEquals("morning", intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY));
        // The hero's list has a tile, whose texts the list screen gets.
        assertEquals("Morning", intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY));
    }

    @Test
    public void heroSwitchWrapsToFirstStopsWithTheScreenAndGoesOnAfterIt() throws Exception {
        launch();
        SectionHeroView hero = hero(AppSupport.showTab(main, 0, HomeFragment.class));
        ViewPager2 pager = hero.findViewById(R.id.herosList);
        // The first hero gets a nonzero delay and the second gets zero, so from item 1 the
        // carousel switches at once, wraps to item 0 and then waits there.
        hero.getHeroesList().get(0).setDelay(60);
        hero.getHeroesList().get(1).setDelay(0);
        pager.setCurrentItem(1, false);
        AppSupport.idleUntil(() -> pager.getCurrentItem() == 0);

        // With the activity stopped, the first hero's delay is set to zero and its timer
        // restarted; after 300 ms of real time and an idle main looper, the pager must still be on
        // item 0, and only after start and resume may it move on to item 1.
        controller.pause().stop();
        hero.getHeroesList().get(0).setDelay(0);
        hero.startHeroSwitchTimer(0);
        // The real sleep gives a timer on another thread time to fire; idling the main looper then
        // runs anything that timer posted.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        controller.start().resume();
        AppSupport.idleUntil(() -> pager.getCurrentItem() == 1);
    }

    @Test
    public void scheduleListsShowsByTimeAndOpensOneInPlayer() throws Exception {
        launch();
        ScheduleFragment schedule = AppSupport.showTab(main, 1, ScheduleFragment.class);
        AppSupport.idleUntil(() -> texts(schedule).contains("Evening Jazz"));
        List<String> texts = texts(schedule);
        // The morning show must be listed before the evening one, since the schedule is ordered by
        // time.
        assertTrue(texts.indexOf("The Morning Show") < texts.indexOf("Evening Jazz"));

        AppSupport.rowOf(schedule.getView(), "Evening Jazz").performClick();
        Intent intent = nextStarted();
        assertEquals(ExpandedPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // "a-s2" is the id the server data gives the Evening Jazz show.
        assertEquals("a-s2", ((ShowModel) intent.getParcelableExtra(SHOW_KEY)).getId());
    }

    @Test
    public void remindersListsRemindersEachRemovable() throws Exception {
        // The reminder is stored an hour (3,600,000 ms) ahead and before launch, so the tab finds
        // it when it is created.
        RemindersManager.getInstance().scheduleReminder(new ShowReminderModel("night-talk-reminder", "Night Talk", System.currentTimeMillis() + 3600000), true);
        launch();
        RemindersFragment reminders = AppSupport.showTab(main, 2, RemindersFragment.class);
        AppSupport.idleUntil(() -> texts(reminders).contains("Night Talk"));

        // Taps the remove button inside the reminder's own row.
        AppSupport.rowOf(reminders.getView(), "Night Talk").findViewById(R.id.rowRemove).performClick();
        AppSupport.idleUntil(() -> !texts(reminders).contains("Night Talk"));
        // Removing the row also drops the reminder from RemindersManager.
        assertFalse(RemindersManager.getInstance().hasReminder("night-talk-reminder"));
    }

    @Test
    public void favouritesListsWhatWasLiked() throws Exception {
        // The song is liked before launch, so the tab lists it when it first loads.
        FavoritesManager.getInstance().manage(new FavoritesManager.FavoriteModel("blue-train", "Blue Train", "John Coltrane", null), Rating.LIKE);
        launch();
        FavoritesFragment favorites = AppSupport.showTab(main, 3, FavoritesFragment.class);
        AppSupport.idleUntil(() -> texts(favorites).contains("Blue Train"));
    }

    @Test
    public void recentShowsListsRecentPostsAndOpensOneInPlayer() throws Exception {
        // Stored in the recent list before launch; the row shows the post title, while the player
        // gets the nested show, whose id is "night-talk".
        PreferenceSettings.getInstance().writePostToRecentList(new PostModel(new JSONObject(
                "{\"id\": \"night-talk-friday\", \"type\": \"post\", \"title\": \"Night Talk: Friday\", \"source\": \"shows\","
                        + " \"show\": {\"id\": \"night-talk\", \"name\": \"Night Talk\", \"streamUrl\": \"https://stream.station.example/night-talk.mp3\"}}")));
        launch();
        RecentShowsFragment recent = AppSupport.showTab(main, 4, RecentShowsFragment.class);
        AppSupport.idleUntil(() -> texts(recent).contains("Night Talk: Friday"));

        AppSupport.rowOf(recent.getView(), "Night Talk: Friday").performClick();
        Intent intent = nextStarted();
        assertEquals(ExpandedPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("night-talk", ((ShowModel) intent.getParcelableExtra(SHOW_KEY)).getId());
    }
}
