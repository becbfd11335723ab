/*
 * Robolectric tests for the podcasts, videos and premium tabs at positions 3, 4 and 5 of the main
 * screen that AppSupport.launch opens for station-a. Each test first waits, through showTab, until
 * a known title is listed. It then drives the fragment directly (filter dialog, searchProcessing,
 * searchForRequestedShow, setPosts, onRefresh) or clicks its rows. Results are read either as the
 * visible list texts, through HomeTabsTest.texts, or as the intent the main activity started next.
 * Some tests change what the app reads: a server answer file is removed and restored, or recent
 * posts and the download index are seeded.
 */
package com.sollavo.v2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PodcastsResultActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.SpeechToTextUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stubserver.StubServer;

/**
 * The podcasts, videos and premium tabs (tabs 3, 4 and 5 of station-a) with their filters,
 * typed and voice search, post clicks and the offline list, on the station server stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
public class OnDemandTabsTest {
    /**
     * Extra key under which the player screen receives its ShowModel parcelable.
     */
    private static final String SHOW_KEY = "com.sollavo.activities.expanded.SHOW_MODEL_KEY";
    private StubServer server;
    private TabsBaseActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppSupport.startServer();
        // Drops what an earlier test's screens stored.
        SollavoDataStore.getInstance().setCurrentStationId("station-a");
        // Recognised posts are shared through the SpeechToTextUtil singleton, so a previous test's
        // results are cleared before this one runs.
        SpeechToTextUtil.getInstance().clearRecognitionResults();
        main = (TabsBaseActivity) AppSupport.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The bound also accepts PodcastsFragment and PodcastsPremiumFragment, so both are
     * VideosFragment subtypes; waiting for a known title means the list has loaded before the test
     * changes it.
     */
    private <T extends VideosFragment> T showTab(int position, Class<T> type, String shownTitle) throws Exception {
        T tab = AppSupport.showTab(main, position, type);
        AppSupport.idleUntil(() -> texts(tab).contains(shownTitle));
        return tab;
    }

    private static List<String> texts(Fragment fragment) {
        return HomeTabsTest.texts(fragment);
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Builds posts with ids t0, t1 and so on, and show ids s0, s1 and so on, each show named like
     * its post; for example posts("A", "B") gives "A" (t0, s0, t0.mp3) and "B" (t1, s1, t1.mp3).
     * Titles go into the JSON unescaped, so they must not contain quotes or backslashes.
     */
    private static PostsModel posts(String... titles) throws Exception {
        StringBuilder json = new StringBuilder("{\"type\": \"podcasts\", \"source\": \"shows\", \"posts\": [");
        for (int i = 0; i < titles.length; i++) {
            // A comma goes before every entry except the first.
            json.append(i == 0 ? "" : ",").append("{\"id\": \"t").append(i).append("\", \"type\": \"post\", \"title\": \"").append(titles[i])
                    .append("\", \"source\": \"shows\", \"show\": {\"id\": \"s").append(i).append("\", \"name\": \"").append(titles[i])
                    .append("\", \"streamUrl\": \"https://stream.station.example/t").append(i).append(".mp3\"}}");
        }
        return new PostsModel(new JSONObject(json.append("]}").toString()));
    }

    @Test
    public void videosAndPremiumTabsListTheirPosts() throws Exception {
        VideosFragment videos = showTab(4, VideosFragment.class, "Studio session: Sample Band");
        assertTrue(texts(videos).contains("Morning Show highlights"));
        PodcastsPremiumFragment premium = showTab(5, PodcastsPremiumFragment.class, "Behind the music");
        assertTrue(texts(premium).contains("Interview: the full cut"));
    }

    @Test
    public void failedListShowsItsMessageAndRetryLoadsIt() throws Exception {
        // These query values pick the file from which the server answers the station-a videos
        // list.
        Map<String, String> query = new HashMap<>();
        query.put("station", "station-a");
        query.put("type", "videos");
        Path file = server.answerFile("/api/posts", query);
        // The bytes are kept in memory and the file is deleted, so the tab's first load fails; the
        // bytes are written back before the retry.
        byte[] data = Files.readAllBytes(file);
        Files.delete(file);
        ((ViewPager2) main.findViewById(R.id.pager)).setCurrentItem(4, false);
        Fragment[] videos = new Fragment[1];
        // Compares the exact class rather than using instanceof, so the podcasts and premium tabs,
        // which extend VideosFragment, are not picked; the loop waits until that tab's error
        // container is visible.
        AppSupport.idleUntil(() -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment.getClass() == VideosFragment.class && fragment.getView() != null
                        && fragment.getView().findViewById(R.id.errorContainer).getVisibility() == View.VISIBLE) {
                    videos[0] = fragment;
                }
            }
            return videos[0] != null;
        });
        // The error container shows the connection error text for the failed load.
        assertEquals(main.getString(R.string.connection_error_message),
                ((TextView) videos[0].getView().findViewById(R.id.errorContainerMessage)).getText().toString());

        Files.write(file, data);
        // With the file restored, retry reloads the list from the server.
        videos[0].getView().findViewById(R.id.errorContainerRetryButton).performClick();
        AppSupport.idleUntil(() -> texts(videos[0]).contains("Studio session: Sample Band"));
    }

    @Test
    public void filterDialogReloadsTheListAndClearFiltersGoesBack() throws Exception {
        PodcastsFragment podcasts = showTab(3, PodcastsFragment.class, "Evening Jazz: Best of");
        // Opens the filter dialog; clicking position 1 chooses a filter, after which the list
        // reloads without the evening post and with the Monday morning one, and the clear button
        // appears.
        podcasts.generateFilterList();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        AppSupport.idleUntil(() -> !texts(podcasts).contains("Evening Jazz: Best of") && texts(podcasts).contains("The Morning Show: Monday"));
        View clear = podcasts.getView().findViewById(R.id.clearFilters);
        assertEquals(View.VISIBLE, clear.getVisibility());

        // Only the chosen filter's key is heard: the unfiltered list sent again does not replace it.
        SollavoDataStore.getInstance().resend("PODCAST_POSTS_NOTIFICATIONshowsnull");
        // Half a second of real time, then one idle pass, gives the resent notice time to arrive
        // before the check.
        Thread.sleep(500);
        AppSupport.idleUntil(() -> true);
        assertFalse(texts(podcasts).contains("Evening Jazz: Best of"));

        // Clearing brings back the unfiltered list and hides the button; resending the filtered
        // key afterwards must leave the unfiltered list in place.
        clear.performClick();
        AppSupport.idleUntil(() -> texts(podcasts).contains("Evening Jazz: Best of"));
        assertEquals(View.GONE, clear.getVisibility());
        SollavoDataStore.getInstance().resend("PODCAST_POSTS_NOTIFICATIONshowsmorning");
        Thread.sleep(500);
        AppSupport.idleUntil(() -> true);
        assertTrue(texts(podcasts).contains("Evening Jazz: Best of"));
    }

    @Test
    public void typedSearchNarrowsStrippedTitlesAndEmptyRestores() throws Exception {
        PodcastsFragment podcasts = showTab(3, PodcastsFragment.class, "Evening Jazz: Best of");
        // Upper-case "JAZZ" still finds "Evening Jazz: Best of", so matching ignores case; of the
        // two posts, only that one stays.
        podcasts.searchProcessing("JAZZ");
        AppSupport.idleUntil(() -> texts(podcasts).equals(Collections.singletonList("Evening Jazz: Best of")));
        // An empty query restores both posts.
        podcasts.searchProcessing("");
        AppSupport.idleUntil(() -> texts(podcasts).size() == 2);

        // With the posts replaced, a leading number is not searched ("123" finds nothing in "123
        // Hits"), while a number inside a title is ("40" finds "Top 40 at 9"); the words after a
        // leading number still match ("hits").
        podcasts.setPosts(posts("123 Hits", "Top 40 at 9"));
        podcasts.searchProcessing("123");
        AppSupport.idleUntil(() -> texts(podcasts).isEmpty());
        podcasts.searchProcessing("40");
        AppSupport.idleUntil(() -> texts(podcasts).equals(Collections.singletonList("Top 40 at 9")));
        podcasts.searchProcessing("hits");
        AppSupport.idleUntil(() -> texts(podcasts).equals(Collections.singletonList("123 Hits")));
    }

    @Test
    public void voiceSearchFromTheMainScreenOffersCloseMatchesOnResultScreen() throws Exception {
        showTab(3, PodcastsFragment.class, "Evening Jazz: Best of");
        // Said to the main screen's speech item; each title holds one of the two words: both are close matches.
        main.onOptionsItemSelected(main.getToolbar().getMenu().findItem(R.id.speech_recognition));
        // The recogniser request that the menu item started is answered with one phrase, so the
        // result reaches the main screen as if speech had been recognised.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("play jazz morning"))));
        // The main screen then starts the result screen titled "Closest matches".
        Intent intent = nextStarted();
        assertEquals(PodcastsResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Closest matches", intent.getStringExtra("title"));

        // Starts the result screen from that intent; its action bar carries the title and its list
        // fragment shows both close matches.
        PodcastsResultActivity result = (PodcastsResultActivity) AppSupport.start(intent);
        assertEquals("Closest matches", result.getSupportActionBar().getTitle().toString());
        Fragment list = result.getSupportFragmentManager().findFragmentById(R.id.podcastsListContainer);
        AppSupport.idleUntil(() -> texts(list).containsAll(Arrays.asList("The Morning Show: Monday", "Evening Jazz: Best of")));
        // Going back clears the shared recognised posts.
        result.onBackPressed();
        assertNull(SpeechToTextUtil.getInstance().getRecognizedPosts());
    }

    @Test
    public void voiceSearchPicksShortestListOneMatchOrNone() throws Exception {
        PodcastsFragment podcasts = showTab(3, PodcastsFragment.class, "Evening Jazz: Best of");
        // Four posts: "morning" is in three titles, "jazz" in two and "evening" in one.
        podcasts.setPosts(posts("Morning News", "Morning Jazz", "Evening Jazz", "Morning Talk"));

        // "morning" finds three posts and "jazz" finds two, so the shorter list wins: the result
        // screen is titled "jazz" and holds 2 recognised posts.
        podcasts.searchForRequestedShow(new ArrayList<>(Arrays.asList("play morning", "play jazz")));
        Intent intent = nextStarted();
        assertEquals(PodcastsResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("jazz", intent.getStringExtra("title"));
        assertEquals(2, SpeechToTextUtil.getInstance().getRecognizedPosts().size());
        // Clears queued starts, so the next nextStarted sees only the next search's intent.
        shadowOf(main).clearNextStartedActivities();

        // "jazz" finds two posts but "evening jazz" only one, and a single match opens the player
        // directly on that show.
        podcasts.searchForRequestedShow(new ArrayList<>(Arrays.asList("play jazz", "play evening jazz")));
        intent = nextStarted();
        assertEquals(ExpandedPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Evening Jazz", ((ShowModel) intent.getParcelableExtra(SHOW_KEY)).getName());
        shadowOf(main).clearNextStartedActivities();

        // Neither a phrase without the leading "play" nor "play live" starts a screen or shows a
        // toast.
        podcasts.searchForRequestedShow(new ArrayList<>(Collections.singletonList("hello jazz")));
        podcasts.searchForRequestedShow(new ArrayList<>(Collections.singletonList("play live")));
        assertNull(nextStarted());
        assertNull(ShadowToast.getLatestToast());
        // A phrase that matches no title starts nothing and shows the sorry toast.
        podcasts.searchForRequestedShow(new ArrayList<>(Collections.singletonList("play grand opera")));
        assertNull(nextStarted());
        assertEquals("Sorry, nothing matches what you asked for.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void podcastPostOpensPlayerAndVideoPostOpensYouTubeOrWeb() throws Exception {
        PodcastsFragment podcasts = showTab(3, PodcastsFragment.class, "Evening Jazz: Best of");
        // Opening a podcast post starts the player with autoplay on and source "shows", and
        // records the post first in the recent list.
        AppSupport.rowOf(podcasts.getView(), "Evening Jazz: Best of").performClick();
        Intent intent = nextStarted();
        assertEquals(ExpandedPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("a-s2-best", ((ShowModel) intent.getParcelableExtra(SHOW_KEY)).getId());
        assertTrue(intent.getBooleanExtra("com.sollavo.activities.expanded.AUTOPLAY", false));
        assertEquals("shows", intent.getStringExtra("source"));
        assertEquals("Evening Jazz: Best of", PreferenceSettings.getInstance().getRecentPosts().get(0).getTitle());

        VideosFragment videos = showTab(4, VideosFragment.class, "Studio session: Sample Band");
        // Without the video app installed, a video post opens WebActivity; once that package is
        // installed, the same row opens the player instead.
        AppSupport.rowOf(videos.getView(), "Studio session: Sample Band").performClick();
        assertEquals(WebActivity.class.getName(), nextStarted().getComponent().getClassName());

        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        shadowOf(main.getPackageManager()).installPackage(youTube);
        AppSupport.rowOf(videos.getView(), "Studio session: Sample Band").performClick();
        assertEquals(ExpandedPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void offlineListIsRecentPostsOfDownloadedShows() throws Exception {
        PodcastsFragment podcasts = showTab(3, PodcastsFragment.class, "Evening Jazz: Best of");
        PostsModel recent = posts("Kept Show", "Not Downloaded");
        // Both posts go into the recent list, but only "Kept Show" gets a completed download
        // below.
        PreferenceSettings.getInstance().writePostToRecentList(recent.getPosts().get(1));
        PreferenceSettings.getInstance().writePostToRecentList(recent.getPosts().get(0));
        Context context = RuntimeEnvironment.getApplication();
        // The static instance field is reset by reflection, so the next access creates
        // ShowsDownloadManager anew, after the download below exists.
        java.lang.reflect.Field instance = ShowsDownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The download's data holds the kept post's show JSON, which ties the download back to its
        // show.
        String show = recent.getPosts().get(0).getShow().getJSONObject().toString();
        DownloadRequest request = new DownloadRequest.Builder("kept-show", Uri.parse("https://stream.station.example/t0.mp3"))
                .setData(show.getBytes(StandardCharsets.UTF_8)).build();
        // The completed download is written straight into ExoPlayer's download index in the app's
        // database.
        new DefaultDownloadIndex(new ExoDatabaseProvider(context)).putDownload(
                new Download(request, Download.STATE_COMPLETED, 0, 0, 100, 0, Download.FAILURE_REASON_NONE));

        // With no active network, refresh shows the offline list of recent posts whose show is
        // downloaded, so "Not Downloaded" is left out.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        podcasts.onRefresh();
        AppSupport.idleUntil(() -> texts(podcasts).equals(Collections.singletonList("Kept Show")));
    }
}
