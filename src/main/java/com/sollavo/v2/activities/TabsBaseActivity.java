package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.TabsMenuAdapter;
import com.sollavo.v2.rating.RatingDialog;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: one tab a page of the station's client features (TabsMenuAdapter), and the
 * side pages, the contact page and the app's other screens in the options menu. A deep link's or
 * push's payload comes in the intent's extras: the page to open, and the post of that page (its
 * click URL or show id).
 */
public class TabsBaseActivity extends PlayerBaseActivity {

    /** The page key of the payload in the full radio app. */
    public static final String PAGE_TO_OPEN = "com.nobexinc.TabsBaseActivity.PAGE_TO_OPEN";
    /** The page key of the payload in a single-station app. */
    public static final String SELECTED_TAB = "com.sollavo.kiss.TabsBaseActivity.SELECTED_TAB";

    /** The menu item id of the first side page; the others follow it, then the menu's screens. */
    private static final int SIDE_PAGE_ITEM_ID = Menu.FIRST;
    /** The screens that the options menu offers after the side pages, and their titles. */
    private static final Class<?>[] MENU_SCREENS = {ChartActivity.class, RecordVoiceActivity.class,
            ReportProblemActivity.class, AlarmSettingsActivity.class, SleepTimerActivity.class,
            BrowseActivity.class, MyStationsBrowseActivity.class};
    private static final int[] MENU_SCREEN_TITLES = {R.string.title_top_chart, R.string.title_record_voice,
            R.string.report_problem, R.string.alarm_settings_title, R.string.sleep_timer_title,
            R.string.browse_stations_title, R.string.my_stations_title};

    private TabsMenuAdapter tabsAdapter;
    private ViewPager2 pager;
    /** The side pages shown as activities, and the contact page. */
    private final List<PageModel> sidePages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // The tabs come from the features that the launcher loads.
        if (features == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_tabs);

        pager = findViewById(R.id.pager);
        tabsAdapter = new TabsMenuAdapter(this, features.getPages(), 0);
        pager.setAdapter(tabsAdapter);
        new TabLayoutMediator((TabLayout) findViewById(R.id.tabs), pager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(tabsAdapter.getPageTitle(position));
            }
        }).attach();
        pager.setCurrentItem(getStartPage(), false);

        for (PageModel page : features.getPages()) {
            Class<?> pageClass = page.getType().activityClass;
            if ((page.isItSidePage() || page.getType() == PageModel.Type.CONTACT) && pageClass != null && Activity.class.isAssignableFrom(pageClass)) {
                sidePages.add(page);
            }
        }
        RatingDialog ratingDialog = new RatingDialog();
        if (savedInstanceState == null && ratingDialog.canShowRatingDialog()) {
            ratingDialog.show(getSupportFragmentManager(), "rating");
        }
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(SollavoDataStore.getInstance().getCurrentStationName());
    }

    /**
     * The page the payload asks for, else the first page in reading order.
     */
    private int getStartPage() {
        List<PageModel> pages = tabsAdapter.getPages();
        final String key = AppConfigDataStore.getInstance().isFullSollavoRadioApp() ? PAGE_TO_OPEN : SELECTED_TAB;
        String requestedPage = getUniquePayload(key, false);
        for (int i = 0; i < pages.size(); i++) {
            if (TextUtils.equals(pages.get(i).getType().getKey().toLowerCase(), requestedPage)) {
                return i;
            }
        }
        // In RTL the order is reversed, so the first page is the last tab.
        return LocaleUtils.getInstance().isRtlLocale() ? Math.max(pages.size() - 1, 0) : 0;
    }

    /**
     * The payload value of the key, taken so that it is used once.
     */
    public String getUniquePayload(String key) {
        return getUniquePayload(key, true);
    }

    /**
     * The payload value of the key; null when there is none.
     *
     * @param remove takes the value, so that later calls get null
     */
    public String getUniquePayload(String key, boolean remove) {
        String value = getIntent().getStringExtra(key);
        if (remove) {
            getIntent().removeExtra(key);
        }
        return value;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < sidePages.size(); i++) {
            menu.add(Menu.NONE, SIDE_PAGE_ITEM_ID + i, Menu.NONE, sidePages.get(i).getCaption(this))
                    .setIcon(R.drawable.ic_side_page);
        }
        for (int i = 0; i < MENU_SCREENS.length; i++) {
            menu.add(Menu.NONE, SIDE_PAGE_ITEM_ID + sidePages.size() + i, Menu.NONE, LocaleUtils.getInstance().getString(MENU_SCREEN_TITLES[i]))
                    .setIcon(R.drawable.ic_side_page);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int sidePageIndex = item.getItemId() - SIDE_PAGE_ITEM_ID;
        if (sidePageIndex >= 0 && sidePageIndex < sidePages.size()) {
            PageModel page = sidePages.get(sidePageIndex);
            Intent intent = new Intent(this, page.getType().activityClass);
            // A contact page hands on the station's ways to be contacted.
            if (page.getGetInTouch() != null) {
                intent.putExtra("PARCELABLE_SHOW_KEY", 0).putExtra("GET_IN_TOUCH_MODEL_KEY", page.getGetInTouch());
            }
            startActivity(intent, null, true, false, false);
            return true;
        }
        int screenIndex = sidePageIndex - sidePages.size();
        if (screenIndex >= 0 && screenIndex < MENU_SCREENS.length) {
            startActivity(new Intent(this, MENU_SCREENS[screenIndex]), null, true, false, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
