/*
 * Checks which pages TabsMenuAdapter keeps and in what order, once a station's features are loaded
 * into SollavoDataStore from the stub server. tabTypes feeds six fixed page models to a new
 * adapter and reads back its pages. The expected lists show which inputs are dropped and whether
 * HOME is added, which depends on the station loaded. Other tests cut the network, switch to a
 * right-to-left locale, and swap the pages to check item ids. setUp resets the data store and
 * starts the server before each test.
 */
package com.sollavo.v2.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PageModel.Type;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * TabsMenuAdapter's pages: home first when the data says so, settings, contact and side pages
 * left out, offline only podcast pages, and the order reversed for RTL.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsMenuAdapterTest {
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

    /** The station's features in the data store, as the launcher loads them. */
    private static void loadFeatures(String stationId) throws Exception {
        // getConfig(false) and getClientFeatures(false) are polled until they stop returning null.
        // The station id is set between the two waits, so the features waited for are asked after
        // the config is in.
        SollavoDataStore store = SollavoDataStore.getInstance();
        AppSupport.idleUntil(() -> store.getConfig(false) != null);
        store.setCurrentStationId(stationId);
        AppSupport.idleUntil(() -> store.getClientFeatures(false) != null);
    }

    private static List<Type> tabTypes() throws Exception {
        // The six inputs are a news activity, settings, a shows podcast, a chat side page, contact
        // and a clips videos page. The expected lists keep only activity, podcast and videos, in
        // input order.
        String[] json = {
                "{\"type\": \"activity\", \"source\": \"news\"}",
                "{\"type\": \"settings\"}",
                "{\"type\": \"podcast\", \"source\": \"shows\"}",
                "{\"type\": \"chat\", \"sidePage\": true}",
                "{\"type\": \"contact\"}",
                "{\"type\": \"videos\", \"source\": \"clips\"}"};
        List<PageModel> pages = new ArrayList<>();
        for (String page : json) {
            pages.add(new PageModel(new JSONObject(page)));
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Type> types = new ArrayList<>();
        for (PageModel page : new TabsMenuAdapter(activity, pages, 0).getPages()) {
            types.add(page.getType());
        }
        return types;
    }

    @Test
    public void homeComesFirstOnlyWhenTheDataSaysSoAndSettingsContactAndSidePagesAreLeftOut() throws Exception {
        // With station-a the adapter puts HOME before the three kept pages; with station-b it does
        // not. So HOME comes from the loaded features, not from the input list.
        loadFeatures("station-a");
        assertEquals(Arrays.asList(Type.HOME, Type.ACTIVITY, Type.PODCAST, Type.VIDEOS), tabTypes());
        loadFeatures("station-b");
        assertEquals(Arrays.asList(Type.ACTIVITY, Type.PODCAST, Type.VIDEOS), tabTypes());
    }

    @Test
    public void offlineKeepsThePodcastPagesOnly() throws Exception {
        loadFeatures("station-b");
        // Clearing the active network info makes the device look offline, and only the podcast
        // page is left.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList(Type.PODCAST), tabTypes());
    }

    @Test
    @Config(qualifiers = "iw")
    public void rtlReversesTheOrderAndTheMainScreenStartsOnTheLastTab() throws Exception {
        loadFeatures("station-a");
        assertEquals(Arrays.asList(Type.VIDEOS, Type.PODCAST, Type.ACTIVITY, Type.HOME), tabTypes());
        // The store is reset before the main screen is launched. Its pager must start on item 5,
        // the last tab, which must be HOME.
        AppSupport.resetDataStore();
        ViewPager2 pager = AppSupport.launch().findViewById(R.id.pager);
        assertEquals(5, pager.getCurrentItem());
        assertEquals(Type.HOME, ((TabsMenuAdapter) pager.getAdapter()).getPages().get(5).getType());
    }

    @Test
    public void aPageOfAnotherTypeAtAPositionGetsANewFragment() throws Exception {
        loadFeatures("station-b");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // An adapter with one ACTIVITY page gives position 0 an id. After setPages replaces it
        // with VIDEOS, the old id is no longer contained while the new position-0 id is. So the id
        // follows the page type, and the pager makes a new fragment.
        TabsMenuAdapter adapter = new TabsMenuAdapter(activity, Arrays.asList(new PageModel(Type.ACTIVITY)), 0);
        long news = adapter.getItemId(0);
        adapter.setPages(Arrays.asList(new PageModel(Type.VIDEOS)));
        assertFalse(adapter.containsItem(news));
        assertTrue(adapter.containsItem(adapter.getItemId(0)));
    }
}
