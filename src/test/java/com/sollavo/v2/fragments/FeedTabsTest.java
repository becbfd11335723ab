/*
 * Launches the main screen against the stub server and checks its feed tabs. It covers listed
 * posts, a post opened in WebActivity, scroll kept across tab switches, the connection and content
 * errors with retry, a page type with no tab of its own, and a deep link through the splash
 * screen. Tests change the server's answers before launch, either by writing or moving the posts
 * file that postsFile finds for station-a or by editing the features JSON. setUp resets the data
 * store and starts the server each time.
 */
package com.sollavo.v2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The feed tabs of the main screen (NewsFeedFragment, PlaylistFragment), BaseFragment's error and
 * retry, and EmptyFragment for a page type with no tab of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTabsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        AppSupport.resetDataStore();
        server = AppSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The data file that answers the posts of a type for station-a. */
    private Path postsFile(String type) throws Exception {
        Map<String, String> query = new HashMap<>();
        query.put("station", "station-a");
        query.put("type", type);
        return server.answerFile("/api/posts", query);
    }

    /** The tab's row texts (visibleListTexts skips lists inside the pager). */
    private static List<String> texts(BaseFragment tab) {
        List<String> texts = new ArrayList<>();
        for (TextView text : AppSupport.find(tab.getScrollView(), TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private static String errorText(BaseFragment tab) {
        return ((TextView) tab.getCreatedView().findViewById(R.id.errorContainerMessage)).getText().toString();
    }

    @Test
    public void feedTabsListTheirPostsAndAPostOpensInWebActivity() throws Exception {
        TabsBaseActivity main = (TabsBaseActivity) AppSupport.launch();
        // In the launched features, tab 2 is the playlist and tab 1 the news feed, and each wait
        // polls for a known row text. Clicking the first news row must start WebActivity. Once
        // started, it loads the post's page URL and shows the post's title in the action bar.
        PlaylistFragment playlist = AppSupport.showTab(main, 2, PlaylistFragment.class);
        AppSupport.idleUntil(() -> texts(playlist).contains("Night Drive - Sample Band"));
        NewsFeedFragment news = AppSupport.showTab(main, 1, NewsFeedFragment.class);
        AppSupport.idleUntil(() -> texts(news).contains("City council approves new park"));
        news.getScrollView().getChildAt(0).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity page = (WebActivity) AppSupport.start(web);
        assertEquals("https://web.station.example/a-n1", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("City council approves new park", page.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void theFeedKeepsItsScrollWhenItsTabComesBack() throws Exception {
        // Ten posts, Story 0 to Story 9, become the news feed, with a comma before each post but
        // the first, so the list has rows to scroll through.
        StringBuilder posts = new StringBuilder("{\"type\": \"newsfeed\", \"source\": \"news\", \"posts\": [");
        for (int i = 0; i < 10; i++) {
            posts.append(i == 0 ? "" : ",").append("{\"id\": \"n").append(i).append("\", \"type\": \"post\", \"title\": \"Story ").append(i).append("\"}");
        }
        Files.write(postsFile("newsfeed"), posts.append("]}").toString().getBytes("UTF-8"));
        TabsBaseActivity main = (TabsBaseActivity) AppSupport.launch();
        NewsFeedFragment news = AppSupport.showTab(main, 1, NewsFeedFragment.class);
        AppSupport.idleUntil(() -> texts(news).contains("Story 0"));
        RecyclerView list = (RecyclerView) news.getScrollView();
        list.scrollBy(0, 200);
        // The offset after a 200-pixel scroll must be above zero. It must come back to the same
        // value once tab 2 is shown and tab 1 shown again.
        int scrolled = list.computeVerticalScrollOffset();
        assertTrue(scrolled > 0);
        AppSupport.showTab(main, 2, PlaylistFragment.class);
        AppSupport.showTab(main, 1, NewsFeedFragment.class);
        AppSupport.idleUntil(() -> list.computeVerticalScrollOffset() == scrolled);
    }

    @Test
    public void failedFetchShowsTheConnectionErrorAndRetryFetchesAgain() throws Exception {
        // Moving the posts file aside makes the fetch fail, which must show the connection error
        // and hide the refresh list. Moving it back before retry lets the second fetch succeed.
        Path file = postsFile("newsfeed");
        Path aside = file.resolveSibling("aside");
        Files.move(file, aside);
        TabsBaseActivity main = (TabsBaseActivity) AppSupport.launch();
        NewsFeedFragment news = AppSupport.showTab(main, 1, NewsFeedFragment.class);
        View error = news.getCreatedView().findViewById(R.id.errorContainer);
        AppSupport.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.connection_error_message), errorText(news));
        assertEquals(View.GONE, news.getCreatedView().findViewById(R.id.newsFeedListViewRefresh).getVisibility());

        Files.move(aside, file);
        View retry = news.getCreatedView().findViewById(R.id.errorContainerRetryButton);
        // Right after the click the retry button is disabled and a progress view shown. Once the
        // posts arrive, the error container must be gone.
        retry.performClick();
        assertFalse(retry.isEnabled());
        assertEquals(View.VISIBLE, news.getCreatedView().findViewById(R.id.errorContainerProgress).getVisibility());
        AppSupport.idleUntil(() -> texts(news).contains("City council approves new park"));
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void emptyPostsShowTheGenericContentError() throws Exception {
        // An empty posts array gives the generic content error, not the connection one.
        Files.write(postsFile("newsfeed"), "{\"type\": \"newsfeed\", \"posts\": []}".getBytes("UTF-8"));
        TabsBaseActivity main = (TabsBaseActivity) AppSupport.launch();
        NewsFeedFragment news = AppSupport.showTab(main, 1, NewsFeedFragment.class);
        View error = news.getCreatedView().findViewById(R.id.errorContainer);
        AppSupport.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.generic_content_error_message), errorText(news));
    }

    @Test
    public void aPageTypeWithNoTabOfItsOwnShowsTheGenericContentError() throws Exception {
        // A weather page is put at the front of the features' pages list, and it becomes tab 1
        // with the title Weather. Its tab is an EmptyFragment, which shows the error container
        // with the generic content text.
        AppSupport.editFeatures(server, json -> json.replace("\"pages\": [", "\"pages\": [{\"type\": \"weather\", \"titles\": {\"en\": \"Weather\"}},"));
        TabsBaseActivity main = (TabsBaseActivity) AppSupport.launch();
        assertEquals("Weather", AppSupport.tabTitles(main).get(1));
        EmptyFragment empty = AppSupport.showTab(main, 1, EmptyFragment.class);
        assertEquals(View.VISIBLE, empty.getCreatedView().findViewById(R.id.errorContainer).getVisibility());
        assertEquals(main.getString(R.string.generic_content_error_message), errorText(empty));
    }

    @Test
    public void aDeepLinkPayloadOpensItsTabAndItsPost() throws Exception {
        // The splash screen gets a page to open and a clickurl. The main screen it starts, which
        // the test then starts itself, must open on pager item 1 and go on to start WebActivity
        // for that URL.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra(TabsBaseActivity.PAGE_TO_OPEN, "activity")
                .putExtra("clickurl", "https://web.station.example/a-n3");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        // One-element arrays let the lambdas store the intent they poll for, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        AppSupport.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        TabsBaseActivity main = (TabsBaseActivity) AppSupport.start(next[0]);
        assertEquals(1, ((ViewPager2) main.findViewById(R.id.pager)).getCurrentItem());
        Intent[] web = new Intent[1];
        AppSupport.idleUntil(() -> (web[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(WebActivity.class.getName(), web[0].getComponent().getClassName());
        WebActivity page = (WebActivity) AppSupport.start(web[0]);
        assertEquals("https://web.station.example/a-n3", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
