package com.sollavo;

import android.app.Activity;

import com.google.android.material.tabs.TabLayout;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What the spine's tests share: a fresh data store (the singleton keeps its models and listeners
 * across tests in one JVM) and the main screen's tab titles.
 */
public class SpineSupport {

    public static void resetDataStore() throws Exception {
        Field instance = SollavoDataStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static List<String> tabTitles(Activity main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }
}
