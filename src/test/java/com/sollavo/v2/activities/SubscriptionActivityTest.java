/*
 * Runs the subscription screen against BillingForTests and the stub server. setUp clears the
 * billing data, so no product or purchase exists unless a test adds one. It also starts the
 * server, which tearDown stops. open builds the screen with an optional product id and drains the
 * main looper before any view is read. The tests cover no product, the default product, a
 * requested product that has no offer, and restoring a past purchase. A restore must end the
 * screen with a success result and store the purchase token.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingForTests;
import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The subscription screen over the billing stand-in (unpaid unless a test offers a product).
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BillingForTests.clear();
        server = AppSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A null product leaves the extra out, so the screen uses its default product. Idling the main
     * looper runs posted work before the caller reads the views.
     */
    private Activity open(String product) {
        Intent intent = new Intent(app, SubscriptionActivity.class);
        if (product != null) {
            intent.putExtra(SubscriptionActivity.SUBSCRIBE_PRODUCT_ID, product);
        }
        Activity activity = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String description(Activity activity) {
        return ((TextView) activity.findViewById(R.id.subscription_subtitle)).getText().toString();
    }

    @Test
    public void unpaidStandInOffersNothingAndRestoresNothing() {
        Activity activity = open(null);
        assertEquals(app.getString(R.string.subscription_not_available), description(activity));
        assertFalse(activity.findViewById(R.id.subscribe_button).isEnabled());

        activity.findViewById(R.id.restore_subscription).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.subscription_nothing_to_restore), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void defaultProductIsSub1() {
        // Only sub1 is offered. With no product extra, the subtitle joins the description and the
        // price with a newline: Monthly premium and $1.99 give Monthly premium\n$1.99. Asking for
        // sub2, which has no offer, gives the not-available text.
        BillingForTests.offer("sub1", "{\"productId\":\"sub1\",\"description\":\"Monthly premium\",\"price\":\"$1.99\"}");
        Activity activity = open(null);
        assertEquals("Monthly premium\n$1.99", description(activity));
        assertTrue(activity.findViewById(R.id.subscribe_button).isEnabled());

        activity = open("sub2");
        assertEquals(app.getString(R.string.subscription_not_available), description(activity));
    }

    @Test
    public void restoreSendsThePastPurchaseAndReturnsSuccess() throws Exception {
        BillingForTests.offer("sub1", "{\"productId\":\"sub1\",\"description\":\"Monthly premium\",\"price\":\"$1.99\"}");
        // A recorded sub1 purchase makes the already-subscribed container visible on open. The
        // restore click then sends that purchase, and the test waits for the screen to finish.
        BillingForTests.purchased("sub1", "{\"productId\":\"sub1\",\"purchaseToken\":\"token-7\"}");
        Activity activity = open(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.already_subscribed_container).getVisibility());

        activity.findViewById(R.id.restore_subscription).performClick();
        AppSupport.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent must carry SUBSCRIPTION_SUCCESS under subscription_key, and the
        // purchase's token-7 must be saved in the preference settings.
        assertEquals(SubscriptionActivity.SUBSCRIPTION_SUCCESS, shadowOf(activity).getResultIntent().getIntExtra("subscription_key", 0));
        assertEquals("token-7", PreferenceSettings.getInstance().getSubsToken());
    }
}
