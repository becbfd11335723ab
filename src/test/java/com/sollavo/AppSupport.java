package com.sollavo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.vending.billing.BillingStandIn;
import com.google.android.material.tabs.TabLayout;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TrackableActivity;
import com.sollavo.v2.fragments.BaseFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import stubserver.StubServer;

/**
 * What the start and the tests share: the station server stand-in on a copy of stubs/data, a fresh
 * data store (the singleton keeps its models and listeners across tests in one JVM), the launcher
 * run until it opens its next screen, and reading what a screen shows, such as the main screen's
 * tab titles.
 */
public class AppSupport {

    /**
     * Starts the stand-in on the station_server_url setting's port, serving a copy of stubs/data,
     * with a fresh data store (a previous test's store may wait for an answer that never comes),
     * and answers the app's bind to the Play Store's billing service with the billing stand-in, as
     * the Play Store app does on a device.
     */
    public static StubServer startServer() throws Exception {
        resetDataStore();
        Path data = Files.createTempDirectory("station-data");
        Path source = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        StubServer server = new StubServer(data);
        Application context = RuntimeEnvironment.getApplication();
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).installPackage(vending);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(vending.packageName),
                new ComponentName(vending.packageName, "Billing"), new BillingStandIn());
        server.start(URI.create(context.getString(R.string.station_server_url)).getPort());
        return server;
    }

    /**
     * Rewrites the station-a features that the server answers with, before the app reads them.
     */
    public static void editFeatures(StubServer server, UnaryOperator<String> edit) throws Exception {
        Path file = server.answerFile("/api/features", Collections.singletonMap("station", "station-a"));
        Files.write(file, edit.apply(new String(Files.readAllBytes(file), UTF_8)).getBytes(UTF_8));
    }

    /**
     * Runs the launcher until it starts its next screen, and starts that screen.
     */
    public static Activity launch() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Picks the item that shows the title in the screen's options sheet, and returns the intent of
     * the screen that it starts.
     */
    public static Intent menuIntent(Activity activity, String title) throws Exception {
        TrackableActivity screen = (TrackableActivity) activity;
        idleUntil(() -> screen.getToolbar().getMenu().findItem(R.id.options_more) != null);
        screen.onOptionsItemSelected(screen.getToolbar().getMenu().findItem(R.id.options_more));
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.bottomSheetMenuList);
        idleUntil(() -> list.getChildCount() > 0);
        rowOf(list, title).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Shows the main screen's tab at the position and returns its fragment once its view exists
     * and it is visible.
     */
    public static <T extends BaseFragment> T showTab(Activity main, int position, Class<T> type) throws Exception {
        ((ViewPager2) main.findViewById(R.id.pager)).setCurrentItem(position, false);
        Object[] found = new Object[1];
        idleUntil(() -> {
            for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                if (fragment.getClass() == type && fragment.getView() != null && ((BaseFragment) fragment).isActuallyVisible()) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /**
     * Runs the main looper (and the clock) until the condition holds, for thirty seconds at most.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /**
     * The texts of the rows of the lists on screen.
     */
    public static List<String> visibleListTexts(View root) {
        List<String> texts = new ArrayList<>();
        for (RecyclerView list : find(root, RecyclerView.class)) {
            if (list.isShown() && !(list.getParent() instanceof View && hasListAbove((View) list.getParent()))) {
                for (TextView text : find(list, TextView.class)) {
                    if (text.isShown() && text.getText().length() > 0) {
                        texts.add(text.getText().toString());
                    }
                }
            }
        }
        return texts;
    }

    /** The row (a list's child) that shows the text. */
    public static View rowOf(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (view.isShown() && text.contentEquals(view.getText())) {
                View row = view;
                while (!(row.getParent() instanceof RecyclerView)) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static boolean hasListAbove(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v instanceof RecyclerView) {
                return true;
            }
        }
        return false;
    }

    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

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
