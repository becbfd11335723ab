/*
 * Checks that the main screen shows the rating prompt once it is due, and that choosing later
 * pushes the next prompt back. Settings with an appear_time of 1 and is_rate false are stored
 * before launch, so the prompt is already due. The test then finds the dialog fragment tagged
 * "rating", clicks its neutral button and reads the stored settings back.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.*;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.sollavo.AppSupport;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theMainScreenAsksForARatingWhenItIsDueAndRecordsLater() throws Exception {
        server = AppSupport.startServer();
        // appear_time 1 is compared against millisecond clock times, so it lies long in the past
        // and the prompt is due at once.
        PreferenceSettings.getInstance().setRatingSettings(new JSONObject("{\"appear_time\":1,\"is_rate\":false}"));
        Activity main = AppSupport.launch();
        assertTrue(main instanceof TabsBaseActivity);
        AppSupport.idleUntil(() -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("rating") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("rating")).getDialog();
        assertTrue(dialog.isShowing());

        // Taken before the click to give a lower bound for the new appear time.
        long before = System.currentTimeMillis();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppSupport.idleUntil(() -> !dialog.isShowing());
        JSONObject settings = PreferenceSettings.getInstance().getRatingSettings();
        assertFalse(settings.getBoolean("is_rate"));
        // Later must postpone the prompt by about three days, less one hour of slack; for a start
        // time T the bound is T + 72 h − 1 h.
        assertTrue(settings.getLong("appear_time") >= before + TimeUnit.DAYS.toMillis(3) - TimeUnit.HOURS.toMillis(1));
    }
}
