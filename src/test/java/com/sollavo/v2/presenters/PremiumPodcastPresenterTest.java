/*
 * Drives PremiumPodcastPresenter through a listener that records only what the tests check: the
 * bundle of an opened post, whether the user was told to subscribe, the subtitle and the HTML
 * description. setUp clears RegistrationManager's singleton and the data store, so each test
 * builds the presenter on fresh registration state. params() must run before handleItemPressed or
 * checkMoreVisibility, since it sets the list source and description they read. The tests cover
 * free and premium shows, personalized mode, a missing features description and the "more" link on
 * an ellipsized one-line layout.
 */
package com.sollavo.v2.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.models.mvp.PremiumPodcastModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * Who may open a premium podcast post, and the "more" link of a long description.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumPodcastPresenterTest {

    private PremiumPodcastPresenter presenter;
    /**
     * Null until the presenter opens a post, so a null value proves nothing was opened.
     */
    private Bundle opened;
    private boolean notSubscribed;
    private CharSequence subtitle;
    private Spanned description;

    @Before
    public void setUp() throws Exception {
        // RegistrationManager keeps a static instance. Nulling it by reflection makes getInstance
        // below build a new one on this test's application.
        Field registration = RegistrationManager.class.getDeclaredField("instance");
        registration.setAccessible(true);
        registration.set(null, null);
        AppSupport.resetDataStore();
        presenter = new PremiumPodcastPresenter(
                new PremiumPodcastModel(RegistrationManager.getInstance(RuntimeEnvironment.getApplication())),
                new PremiumPodcastPresenter.PremiumPodcastListener() {
                    // Only the callbacks whose arguments the tests assert on store them; the
                    // others do nothing.
                    public void fetchedPremiumPosts(ArrayList<PostModel> posts) { }
                    public void failedToFetchPremiumPosts() { }
                    public void openSelectedPost(Bundle bundle) { opened = bundle; }
                    public void fillTheTitles(String title, String subtitle) { }
                    public void pageNotValid() { }
                    public void userNotSubscribed() { notSubscribed = true; }
                    public void failedToLoadImage() { }
                    public void preparedToLoadImage(DraweeController c, GenericDraweeHierarchy h) { }
                    public void gravityChanged(int gravity) { }
                    public void moreClick() { }
                    public void onSubtitleChanged(CharSequence text) { subtitle = text; }
                    public void htmlDescriptionFetched(Spanned text) { description = text; }
                    public void onCloseItemSetup(int iconRes) { }
                });
    }

    /**
     * Builds a post with id p1 whose show carries the premium flag; that flag alone separates the
     * free and premium cases.
     */
    private static PostModel post(boolean premium) throws Exception {
        return new PostModel(new JSONObject().put("id", "p1").put("title", "Episode")
                .put("show", new JSONObject().put("id", "s1").put("name", "Show").put("premium", premium)));
    }

    private void params(String description) {
        Map<String, String> params = new HashMap<>();
        // This source is passed through into the opened post's bundle under "source".
        params.put(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, "premium-source");
        params.put(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, description);
        presenter.setParams(params);
    }

    @Test
    public void freeShowOpensWithoutPurchase() throws Exception {
        params("d");
        // The first argument is whether the user is subscribed. For a free show, false still opens
        // the post, and the bundle's subscribed flag stays false.
        presenter.handleItemPressed(false, post(false));
        assertFalse(notSubscribed);
        assertEquals("premium-source", opened.getString("source"));
        assertFalse(opened.getBoolean("com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY"));
    }

    @Test
    public void premiumShowNeedsPurchase() throws Exception {
        params("d");
        // A premium show pressed by an unsubscribed user reports userNotSubscribed and opens
        // nothing.
        presenter.handleItemPressed(false, post(true));
        assertTrue(notSubscribed);
        assertNull(opened);

        // Reset so the second press is judged on its own; opened is still null from the refused
        // press.
        notSubscribed = false;
        presenter.handleItemPressed(true, post(true));
        assertFalse(notSubscribed);
        assertTrue(opened.getBoolean("com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY"));
    }

    @Test
    public void personalizedModeAlsoNeedsARegisteredUser() throws Exception {
        // personalizedMode is read from the client features, so this test needs the server and a
        // features answer with it switched on.
        StubServer server = AppSupport.startServer();
        try {
            AppSupport.editFeatures(server, json -> json.replace("\"personalizedMode\": false", "\"personalizedMode\": true"));
            SollavoDataStore store = SollavoDataStore.getInstance();
            // The config and then the station's features are both awaited, so the press runs with
            // personalized mode already in the store.
            AppSupport.idleUntil(() -> store.getConfig(false) != null);
            store.setCurrentStationId("station-a");
            AppSupport.idleUntil(() -> store.getClientFeatures(false) != null);
            params("d");
            // Subscribed yet refused: with personalized mode on, the press also needs a registered
            // user, and none exists after setUp's reset.
            presenter.handleItemPressed(true, post(true));
            assertTrue(notSubscribed);
            assertNull(opened);
        } finally {
            server.stop();
            // The store is reset afterwards too, so the personalized features do not reach later
            // tests.
            AppSupport.resetDataStore();
        }
    }

    @Test
    public void noClientFeaturesGiveAnEmptySubscriptionDescription() {
        // No features were loaded after setUp's reset, so the description built is empty.
        presenter.fetchHTMLDescription();
        assertEquals("", description.toString());
    }

    /**
     * Builds a single-line layout ellipsized at the end, which is what checkMoreVisibility
     * inspects. At text size 20 and width 300 the long text is cut, while "Short" fits.
     */
    private static Layout oneLine(String text, int width) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).build();
    }

    @Test
    public void longDescriptionGetsMoreLink() {
        String more = RuntimeEnvironment.getApplication().getString(R.string.registration_more);
        String longText = "A long description of the premium podcasts that cannot fit on one line of the header at all";
        params(longText);
        presenter.checkMoreVisibility(oneLine(longText, 300));
        // The subtitle is the part of the description that fits, then two spaces and the "more"
        // string. The assertion message shows the subtitle on failure.
        assertTrue(String.valueOf(subtitle), subtitle.toString().endsWith("  " + more));
        // Removing the link and the two spaces must leave a prefix of the description.
        assertTrue(longText.startsWith(subtitle.toString().substring(0, subtitle.length() - more.length() - 2)));
        // Exactly one clickable span, the link.
        assertEquals(1, ((Spanned) subtitle).getSpans(0, subtitle.length(), ClickableSpan.class).length);

        // Cleared so that null afterwards proves no subtitle was sent for text that fits.
        subtitle = null;
        params("Short");
        presenter.checkMoreVisibility(oneLine("Short", 300));
        assertNull(subtitle);

        // too narrow for any of the title beside the link: the link alone
        params("Premium podcasts");
        presenter.checkMoreVisibility(oneLine("Premium podcasts", 30));
        assertEquals("  " + more, subtitle.toString());
    }
}
