package com.sollavo.v2.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The preroll image stays for the given seconds, then closes.
 */
@RunWith(RobolectricTestRunner.class)
public class PrerollImageActivityTest {

    @Test
    public void closesAfterTheDuration() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrerollImageActivity.class)
                .putExtra(PrerollImageActivity.PREROLL_IMAGE_URL_KEY, "file:///preroll.png")
                .putExtra(PrerollImageActivity.PREROLL_DURATION_KEY, 2);
        Activity activity = Robolectric.buildActivity(PrerollImageActivity.class, intent).setup().get();
        // Halfway, not at 1.9 s: frames drawn while the looper idles move the clock on past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(activity.isFinishing());
    }
}
