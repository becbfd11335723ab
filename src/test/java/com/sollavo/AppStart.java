package com.sollavo;

import android.app.Activity;

import com.google.android.material.tabs.TabLayout;
import com.nobexinc.v2.rc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The program's start (not a test): the station server stand-in, then the app's launcher under
 * Robolectric until the main screen shows; prints its tabs and the visible list's text.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = AppSupport.startServer();
        try {
            Activity main = AppSupport.launch();
            System.out.println("Screen: " + main.getClass().getSimpleName());
            TabLayout tabs = main.findViewById(R.id.tabs);
            if (tabs != null) {
                StringBuilder titles = new StringBuilder();
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    titles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
                }
                System.out.println("Tabs: " + titles);
            }
            AppSupport.idleUntil(() -> !AppSupport.visibleListTexts(main.getWindow().getDecorView()).isEmpty());
            for (String text : AppSupport.visibleListTexts(main.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            server.stop();
        }
    }
}
