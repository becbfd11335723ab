/*
 * Covers the start of the app and the main screen's menus. Each test resets the data store, then
 * either starts the stub server or leaves it down; tearDown stops the server only if a test
 * started one. AppSupport.launch() returns whichever screen the start ends on, so the tests check
 * its type. It should be the tabbed main screen when the server is reachable, and the connection
 * problem screen when the server is down or there is no active network. Later tests open the
 * options sheet, the station chooser and the browse list, and check that picking a station stores
 * its id and restarts through the splash screen.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.clients.SollavoDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubserver.StubServer;

/**
 * The start through the launcher, the connection problem screen, and the main screen's options
 * bottom sheet and station chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Left null in tests that want the server down, which is why tearDown checks it before
     * stopping.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that state one test leaves in the shared data store, such as a
        // switched station, does not affect the next.
        AppSupport.resetDataStore();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launchWithTheServerUpReachesTheMainScreenWithTheDataTabs() throws Exception {
        server = AppSupport.startServer();
        Activity main = AppSupport.launch();
        assertTrue(main instanceof TabsBaseActivity);
        // These are the tab titles for the default station; station-b has its own set, as the
        // chooser test shows.
        assertEquals(Arrays.asList("Home", "News", "Playlist", "Podcasts", "Videos", "Premium"), AppSupport.tabTitles(main));
    }

    @Test
    public void serverDownOpensConnectionProblemWhoseRetryGoesBackThroughTheLauncher() throws Exception {
        // No server is started here, so the start fails and ends on the connection problem screen.
        Activity problem = AppSupport.launch();
        assertTrue(problem instanceof ConnectionProblemActivity);
        assertEquals(View.VISIBLE, problem.findViewById(R.id.errorContainer).getVisibility());
        problem.findViewById(R.id.errorContainerRetryButton).performClick();
        // Retry starts the splash screen again and finishes the problem screen, so it does not
        // stay behind it.
        assertEquals(SplashActivity.class.getName(), shadowOf(problem).getNextStartedActivity().getComponent().getClassName());
        assertTrue(problem.isFinishing());
    }

    @Test
    public void offlineStartOpensConnectionProblem() throws Exception {
        server = AppSupport.startServer();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the start ends on the problem screen even though the server is
        // up.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(AppSupport.launch() instanceof ConnectionProblemActivity);
    }

    @Test
    public void bottomSheetShowsTheOtherMenuItemsAndReportsTheClickedOne() throws Exception {
        server = AppSupport.startServer();
        TabsBaseActivity main = (TabsBaseActivity) AppSupport.launch();
        // The sheet is built after launch, so the test waits until it exists before using it.
        AppSupport.idleUntil(() -> main.dialog != null);
        // The side page (chat) and the screens go to the sheet; search, voice search and filter stay on the toolbar.
        assertTrue(main.getToolbar().getMenu().findItem(R.id.action_search) != null);
        assertTrue(main.getToolbar().getMenu().findItem(R.id.speech_recognition) != null);
        assertEquals(R.id.action_filter, main.dialog.getMenuItemById(R.id.action_filter).getItemId());
        // Selecting the overflow item is what shows the sheet.
        main.onOptionsItemSelected(main.getToolbar().getMenu().findItem(R.id.options_more));
        assertTrue(main.dialog.isShowing());
        RecyclerView list = main.dialog.findViewById(R.id.bottomSheetMenuList);
        AppSupport.idleUntil(() -> list.getChildCount() > 0);
        // These are the sheet entries in list order; the first, Chat, is clicked next.
        assertEquals(Arrays.asList("Chat", "Top listeners", "Voice message", "Report a problem", "Alarm clock", "Sleep timer",
                "Stations", "My stations"), AppSupport.visibleListTexts(list));
        // Clicking an entry dismisses the sheet and starts that entry's screen.
        list.getChildAt(0).performClick();
        assertFalse(main.dialog.isShowing());
        assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stationChooserListsTheStationsAndSwitchesToTheClickedOne() throws Exception {
        server = AppSupport.startServer();
        TabsBaseActivity main = (TabsBaseActivity) AppSupport.launch();
        assertEquals(View.VISIBLE, main.spinnerParent.getVisibility());
        main.spinnerParent.performClick();
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) sheet.getContentView();
        // Position 1 is the second station; getView builds the row directly instead of waiting for
        // a layout pass.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Radio Beta", ((TextView) row.findViewById(R.id.station_menu_item)).getText().toString());
        row.performClick();
        assertFalse(sheet.isShowing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // Picking a station stores its id and restarts through the splash screen instead of
        // switching in place.
        assertEquals("station-b", SollavoDataStore.getInstance().getCurrentStationId());
        // Launching again after the switch loads station-b, whose tabs differ from the default
        // ones.
        Activity beta = AppSupport.launch();
        assertEquals(Arrays.asList("Talk", "Episodes", "Studio"), AppSupport.tabTitles(beta));
        // Its contact page opens contact with the station's ways to be reached.
        Activity contact = AppSupport.start(AppSupport.menuIntent(beta, "Contact"));
        // The contact rows fill in after the data loads, so the test waits before reading them.
        AppSupport.idleUntil(() -> !AppSupport.visibleListTexts(contact.findViewById(R.id.contact_list)).isEmpty());
        assertEquals(Arrays.asList("Tweet us", "E-mail us"), AppSupport.visibleListTexts(contact.findViewById(R.id.contact_list)));
    }

    @Test
    public void browseListsTheStationsToPick() throws Exception {
        server = AppSupport.startServer();
        BrowseActivity browse = (BrowseActivity) AppSupport.start(AppSupport.menuIntent(AppSupport.launch(), "My stations"));
        ListView list = browse.findViewById(R.id.stationsList);
        // The list is expected to hold two stations, the second being station-b.
        AppSupport.idleUntil(() -> list.getChildCount() == 2);
        assertEquals("Radio Beta", ((TextView) list.getChildAt(1).findViewById(R.id.station_menu_item)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(browse).getNextStartedActivity().getComponent().getClassName());
        assertEquals("station-b", SollavoDataStore.getInstance().getCurrentStationId());
    }
}
