/*
 * Exercises SollavoDataStore against a StubServer. Listeners register per key, and a get call
 * returns the cached model or null while it starts a fetch. Results then come back through the
 * ModelsListener callbacks. Each test resets the store, starts the server and waits for the config
 * before asking for anything; answers are awaited with AppSupport.idleUntil. Recorder notes
 * whether any callback ran off the main looper.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sollavo.AppSupport;
import com.sollavo.core.models.PostsModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The data store's listener keys (a result reaches the listeners of its key only, on the main
 * thread), resend, and a station switch dropping the old station's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SollavoDataStoreTest {
    /**
     * Listener key for the newsfeed posts of list "news"; getPosts must notify under this exact
     * string for these listeners to hear of the answer.
     */
    private static final String NEWS_KEY = "NEWSFEED_POSTS_NOTIFICATIONnewsnull";

    private StubServer server;
    private SollavoDataStore store;

    /** Records what reaches it, and whether on the main thread. */
    private static class Recorder implements DataStore.ModelsListener {
        final List<Object> fetched = new ArrayList<>();
        final List<Throwable> failed = new ArrayList<>();
        boolean offMainThread;

        @Override
        public void onModelFetched(String key, Object value) {
            // The |= keeps the flag set once any callback has come off the main looper, so a
            // single off-thread delivery fails the later check.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            fetched.add(value);
        }

        @Override
        public void onModelFetchFailed(String key, Throwable error) {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            failed.add(error);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppSupport.resetDataStore();
        server = AppSupport.startServer();
        store = SollavoDataStore.getInstance();
        // Waits until getConfig(false) returns non-null, so each test's own requests start from a
        // store whose config has arrived.
        AppSupport.idleUntil(() -> store.getConfig(false) != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String firstTitle(Object posts) {
        // Casts the delivered value to PostsModel; the first post's title tells which server
        // answer arrived.
        return ((PostsModel) posts).getPosts().get(0).getTitle();
    }

    @Test
    public void aResultReachesEveryListenerOfItsKeyOnlyOnTheMainThread() throws Exception {
        Recorder news = new Recorder();
        Recorder alsoNews = new Recorder();
        Recorder playlist = new Recorder();
        Recorder gone = new Recorder();
        store.registerListener(news, NEWS_KEY);
        store.registerListener(alsoNews, NEWS_KEY);
        store.registerListener(playlist, "PLAYLIST_POSTS_NOTIFICATIONplaylistnull");
        store.registerListener(gone, NEWS_KEY);
        // gone is registered and then removed, so it must receive nothing.
        store.unregisterListener(gone, NEWS_KEY);

        // Nothing is cached yet, so getPosts returns null and starts the fetch; afterwards the
        // same call returns the very object the listeners received.
        assertNull(store.getPosts(PostsModel.Type.NEWSFEED, "news", false));
        AppSupport.idleUntil(() -> news.fetched.size() == 1 && alsoNews.fetched.size() == 1);
        assertEquals("City council approves new park", firstTitle(news.fetched.get(0)));
        assertSame(news.fetched.get(0), store.getPosts(PostsModel.Type.NEWSFEED, "news", false));
        // The playlist listener's key differs, so the news answer never reaches it.
        assertTrue(playlist.fetched.isEmpty() && gone.fetched.isEmpty());
        assertTrue(!news.offMainThread && !alsoNews.offMainThread);
    }

    @Test
    public void resendAsksAgainAndTellsTheKeysListenersOfTheAnswerOrTheFailure() throws Exception {
        Recorder news = new Recorder();
        store.registerListener(news, NEWS_KEY);
        store.getPosts(PostsModel.Type.NEWSFEED, "news", false);
        AppSupport.idleUntil(() -> news.fetched.size() == 1);

        Map<String, String> query = new HashMap<>();
        query.put("station", "station-a");
        query.put("type", "newsfeed");
        // answerFile gives the file the server answers from for /api/posts with these query
        // values; rewriting it changes the next answer.
        Path file = server.answerFile("/api/posts", query);
        Files.write(file, "{\"type\": \"newsfeed\", \"posts\": [{\"id\": \"n9\", \"type\": \"post\", \"title\": \"Fresh\"}]}".getBytes("UTF-8"));
        // resend repeats the key's request, so the listener gets a second model titled "Fresh",
        // which the cache then holds.
        store.resend(NEWS_KEY);
        AppSupport.idleUntil(() -> news.fetched.size() == 2);
        assertEquals("Fresh", firstTitle(news.fetched.get(1)));
        assertSame(news.fetched.get(1), store.getPosts(PostsModel.Type.NEWSFEED, "news", false));

        // With the answer file gone the request fails, and the failure reaches onModelFetchFailed,
        // also on the main thread.
        Files.delete(file);
        store.resend(NEWS_KEY);
        AppSupport.idleUntil(() -> news.failed.size() == 1);
        assertTrue(news.failed.get(0) != null && !news.offMainThread);
    }

    @Test
    public void aStationSwitchDropsTheOldStationsAnswers() throws Exception {
        Recorder news = new Recorder();
        // The list name here is the string "null", so the key carries "null" twice.
        store.registerListener(news, "NEWSFEED_POSTS_NOTIFICATIONnullnull");
        store.getPosts(PostsModel.Type.NEWSFEED, "null", false);
        // Switching station right after the request drops the station-a answer. The cache is empty
        // again, and the one model the listener gets is not station-a's news with the "City
        // council approves new park" title.
        store.setCurrentStationId("station-b");
        assertNull(store.getPosts(PostsModel.Type.NEWSFEED, "null", false));
        AppSupport.idleUntil(() -> news.fetched.size() == 1);
        assertEquals(store.getPosts(PostsModel.Type.NEWSFEED, "null", false), news.fetched.get(0));
        assertTrue(!firstTitle(news.fetched.get(0)).equals("City council approves new park"));
    }
}
