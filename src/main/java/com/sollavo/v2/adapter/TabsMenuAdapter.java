/*
 * Supplies the tab pages of a ViewPager2 as fragments. configurePages turns the given page list
 * into mPages: it drops some page types, keeps only podcast pages while offline, and reverses the
 * order for right-to-left locales. setPages reruns that filter and notifies the pager.
 * createFragment builds a fragment for each page type, hands it its PageModel and position, and
 * records it in createdPages so callers can reach the fragment built for a position. getItemId and
 * containsItem share one id encoding, which lets the pager tell which existing fragments still
 * match the current pages.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.EmptyFragment;
import com.sollavo.v2.fragments.FavoritesFragment;
import com.sollavo.v2.fragments.HomeFragment;
import com.sollavo.v2.fragments.NewsFeedFragment;
import com.sollavo.v2.fragments.PlaylistFragment;
import com.sollavo.v2.fragments.PodcastsFragment;
import com.sollavo.v2.fragments.PodcastsPremiumFragment;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.sollavo.v2.fragments.RemindersFragment;
import com.sollavo.v2.fragments.ScheduleFragment;
import com.sollavo.v2.fragments.VideosFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabsMenuAdapter extends FragmentStateAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Holds the fragment built by the latest createFragment call, which is not necessarily the one
     * on screen.
     */
    BaseFragment currentTab;
    private Context context;
    private List<PageModel> mPages = new ArrayList<>();
    /**
     * Fragments keyed by the position they were created for; a later createFragment at the same
     * position replaces the entry, and setPages does not clear the map.
     */
    private final Map<Integer, BaseFragment> createdPages = new HashMap<>();
    private int mSelected;

    public TabsMenuAdapter(FragmentActivity activity, List<PageModel> pages, int activeIndex) {
        super(activity);
        configurePages(pages);
        mSelected = activeIndex;
        this.context = activity;

    }

    /**
     * Rebuilds mPages from scratch, so each call discards the previous filter result.
     */
    private void configurePages(List<PageModel> pages) {

        mPages.clear();
        // The default home page is added before the loop, so it is kept even when there is no
        // connection.
        if (SollavoDataStore.getInstance().getUseDefaultHome()) {
            mPages.add(new PageModel(PageModel.Type.HOME));
        }

        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getType() == PageModel.Type.SETTINGS || pages.get(i).getType() == PageModel.Type.CONTACT || pages.get(i).isItSidePage()) {
                continue;
            }

            // The connection is checked once per page; with no connection only PODCAST pages pass
            // and every other type is skipped.
            if (!ConnectionListener.getInstatnce().checkConnection()) {
                if (pages.get(i).getType() == PageModel.Type.PODCAST) {
                    mPages.add(pages.get(i));
                }
                continue;
            }
            mPages.add(pages.get(i));
        }

        // The reversal runs after HOME is inserted, so on RTL locales home becomes the last tab.
        // Example: HOME, PLAYLIST, PODCAST becomes PODCAST, PLAYLIST, HOME.
        if (LocaleUtils.getInstance().isRtlLocale())
            Collections.reverse(mPages);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        PageModel item = mPages.get(position);
        switch (item.getType()) {
            case HOME:
                currentTab = new HomeFragment();
                Logger.logD("HOME_TEST: getItem for:" + currentTab + " at position: " + position);
                break;
            case PLAYLIST:
                currentTab = new PlaylistFragment();
                break;
            case ACTIVITY:
                currentTab = new NewsFeedFragment();
                break;
            case PODCAST:
                currentTab = new PodcastsFragment();
                break;
            case PODCAST_PREMIUM:
                currentTab = new PodcastsPremiumFragment();
                // The premium podcasts fragment receives the page's SKU source under the key
                // skuName.
                Bundle bundle = new Bundle();
                bundle.putString("skuName", item.getSkuSource());
                currentTab.setArguments(bundle);
                break;
            case VIDEOS:
                currentTab = new VideosFragment();
                break;
            case SCHEDULE:
                currentTab = new ScheduleFragment();
                break;
            case REMINDERS:
                currentTab = new RemindersFragment();
                break;
            case FAVORITES:
                currentTab = new FavoritesFragment();
                break;
            case RECENTSHOWS:
                currentTab = new RecentShowsFragment();
                break;
            default:
                currentTab = new EmptyFragment();
        }
        Log.e("TabBaseActivity", "Created new fragment - " + currentTab.getClass());
        currentTab.setBaseModel(item);
        currentTab.setTabPosition(position);
        createdPages.put(position, currentTab);
        return currentTab;
    }

    /**
     * A page's id holds its position and type, so a page of another type at a position after
     * setPages gets a new fragment.
     */
    @Override
    public long getItemId(int position) {
        // Example: position 2 with a type whose ordinal is 3 gives (2 << 16) | 3 = 131075. The
        // type ordinal must stay below 65536, or it would spill into the position bits.
        return ((long) position << 16) | mPages.get(position).getType().ordinal();
    }

    @Override
    public boolean containsItem(long itemId) {
        // Recovers the position from the high bits, then checks that the page now at that position
        // still yields the same id, so a changed type there makes the old fragment stale.
        int position = (int) (itemId >> 16);
        return position < mPages.size() && getItemId(position) == itemId;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns null for a position whose fragment has not been created yet.
     */
    public BaseFragment getActuallyVisibleFragment(int position) {
        return createdPages.get(position);
    }

    @Override
    public int getItemCount() {
        return mPages.size();
    }

    public CharSequence getPageTitle(int position) {
        return mPages.get(position).getCaption(context);
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<PageModel> getPages() {
        return mPages;
    }

    public Map<Integer, BaseFragment> getTotalFragments() {
        return createdPages;
    }

    public void setPages(List<PageModel> pages) {
        configurePages(pages);
        // notifyDataSetChanged makes the pager recheck item ids through containsItem, so fragments
        // whose position and type still match are kept.
        notifyDataSetChanged();
    }
}
