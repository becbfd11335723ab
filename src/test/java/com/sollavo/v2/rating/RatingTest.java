/*
 * Checks RatingModel's rule for when the rating prompt may appear and what RatingDialog's buttons
 * do. The rating state lives in PreferenceSettings as a JSON object with appear_time and is_rate;
 * store() writes it and stored() reads it back. answer() hosts the dialog on the contact screen,
 * presses one button and checks the prompt is marked rated. The activity the host starts then
 * shows where a positive answer leads.
 */
package com.sollavo.v2.rating;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AlertDialog;

import com.sollavo.AppSupport;
import com.sollavo.core.models.GetInTouchModel;
import com.sollavo.v2.activities.GetInTouchActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    private final RatingModel model = new RatingModel();
    /**
     * Kept from the last answer() so the test can read the activity it started.
     */
    private GetInTouchActivity host;

    private static void store(long time, boolean rated) throws Exception {
        PreferenceSettings.getInstance().setRatingSettings(new JSONObject().put("appear_time", time).put("is_rate", rated));
    }

    private static JSONObject stored() throws Exception {
        return PreferenceSettings.getInstance().getRatingSettings();
    }

    @Test
    public void neverOnFirstLaunchThenWhenDueUntilRatedOrRefused() throws Exception {
        // Taken before the first check, so the stored due time is compared to a moment just before
        // the model's.
        long now = System.currentTimeMillis();
        // With nothing stored, the first check says no, stores an unrated state and sets a due
        // time about three days ahead, within a two-hour tolerance.
        assertFalse(model.canShowRatingDialog());
        assertFalse(stored().getBoolean("is_rate"));
        assertEquals(now + TimeUnit.DAYS.toMillis(3), stored().getLong("appear_time"), TimeUnit.HOURS.toMillis(2));
        assertFalse(model.canShowRatingDialog());

        // Due a second ago and unrated: shown. Due a minute ahead: not shown. Due but rated: not
        // shown.
        store(now - 1000, false);
        assertTrue(model.canShowRatingDialog());
        store(now + 60000, false);
        assertFalse(model.canShowRatingDialog());
        store(now - 1000, true);
        assertFalse(model.canShowRatingDialog());
    }

    /** Shows the prompt over a plain screen of the app and presses the button. */
    private void answer(int button) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetInTouchActivity.class).putExtra("PARCELABLE_SHOW_KEY", 0)
                .putExtra("GET_IN_TOUCH_MODEL_KEY", new GetInTouchModel(new JSONObject("{\"email\":\"e@x\"}")));
        host = Robolectric.buildActivity(GetInTouchActivity.class, intent).setup().get();
        RatingDialog rating = new RatingDialog();
        rating.show(host.getSupportFragmentManager(), "rating");
        // show() commits the fragment asynchronously, so the looper runs until the dialog exists
        // and is showing.
        AppSupport.idleUntil(() -> rating.getDialog() != null && rating.getDialog().isShowing());
        ((AlertDialog) rating.getDialog()).getButton(button).performClick();
        // Either button closes the dialog and leaves is_rate true, so the prompt does not return.
        AppSupport.idleUntil(() -> rating.getDialog() == null || !rating.getDialog().isShowing());
        assertTrue(stored().getBoolean("is_rate"));
    }

    @Test
    public void neverAndRateEndThePromptAndRateOpensTheStoreOrItsWebPage() throws Exception {
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative button starts no activity.
        assertNull(shadowOf(host).getNextStartedActivity());

        // Set back to unrated and due, since the previous answer set is_rate.
        store(1, false);
        answer(DialogInterface.BUTTON_POSITIVE);
        String page = "details?id=" + host.getPackageName();
        // With no app handling market: links, the store's https page is opened.
        assertEquals("https://play.google.com/store/apps/" + page, shadowOf(host).getNextStartedActivity().getDataString());

        // Registers an activity that handles VIEW intents with the market scheme, so the next
        // positive answer opens the market: link instead.
        ComponentName store = new ComponentName("store.app", "store.app.Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(store, filter);
        store(1, false);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://" + page, shadowOf(host).getNextStartedActivity().getDataString());
    }
}
