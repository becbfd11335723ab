/*
 * Checks which contact options the get-in-touch screen lists and what each one opens. open() sets
 * the telephony feature, puts the type and the model into the intent, builds the activity and
 * returns the visible captions. tap() then clicks the row with a given caption and returns the
 * intent that click started. Type 0 carries a contact model, type 1 carries a show, and type 2 is
 * not recognized. A failure shows up as a fragment tagged with the activity's name.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.models.GetInTouchModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetInTouchActivityTest {

    /**
     * Held so that tap() and assertFailed() act on the activity built by the latest open() call.
     */
    private GetInTouchActivity activity;

    /** Opens the screen with the model under the extras of its type and returns the captions listed. */
    private List<String> open(boolean telephony, int type, String key, Parcelable model) {
        // Sets whether the device reports telephony; the SMS and call rows are expected only when
        // it does.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
        // The type goes under a fixed key and the model under the key the caller passes, so each
        // test pairs a type with its model key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetInTouchActivity.class)
                .putExtra("PARCELABLE_SHOW_KEY", type).putExtra(key, model);
        activity = Robolectric.buildActivity(GetInTouchActivity.class, intent).setup().get();
        return AppSupport.visibleListTexts(activity.getWindow().getDecorView());
    }

    /**
     * Waits until a fragment tagged with the activity's name is added, which the tests take as the
     * failure message.
     */
    private void assertFailed() throws Exception {
        AppSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("GetInTouchActivity") != null);
    }

    private static GetInTouchModel values(String json) throws Exception {
        return new GetInTouchModel(new JSONObject(json));
    }

    /**
     * Expected captions come from the same localized strings the screen uses, so no test
     * hard-codes the text.
     */
    private static String s(int id) {
        return LocaleUtils.getInstance().getString(id);
    }

    @Test
    public void listsEveryWayToReachTheShowAndOpensItsScreen() throws Exception {
        // With telephony on and all four values set, the rows come in the order text, call, tweet,
        // email.
        assertEquals(Arrays.asList(s(R.string.text_us), s(R.string.call_the_show), s(R.string.tweet_us), s(R.string.email_us)),
                open(true, 0, "GET_IN_TOUCH_MODEL_KEY", values("{\"sms\":\"5551\",\"phone\":\"5552\",\"twitter\":\"show\",\"email\":\"show@station.example\"}")));
        assertEquals("smsto:5551", tap(R.string.text_us, Intent.ACTION_SENDTO));
        assertEquals("tel:5552", tap(R.string.call_the_show, Intent.ACTION_DIAL));
        // The handle is prefixed with @ and followed by a space, which are encoded as %40 and %20.
        assertEquals("https://twitter.com/intent/tweet?text=%40show%20", tap(R.string.tweet_us, Intent.ACTION_VIEW));
        assertEquals("mailto:show@station.example", tap(R.string.email_us, Intent.ACTION_SENDTO));
    }

    @Test
    public void smsAndCallNeedTelephonyAsWellAsTheirValue() throws Exception {
        String all = "{\"sms\":\"1\",\"phone\":\"2\",\"twitter\":\"t\",\"email\":\"e@x\"}";
        // Without telephony the SMS and call rows drop out, even though their values are set.
        assertEquals(Arrays.asList(s(R.string.tweet_us), s(R.string.email_us)), open(false, 0, "GET_IN_TOUCH_MODEL_KEY", values(all)));
        // With telephony on but an empty sms value and no twitter key, only call and email remain.
        assertEquals(Arrays.asList(s(R.string.call_the_show), s(R.string.email_us)),
                open(true, 0, "GET_IN_TOUCH_MODEL_KEY", values("{\"sms\":\"\",\"phone\":\"2\",\"email\":\"e@x\"}")));
    }

    @Test
    public void aShowGivesItsContactValuesAndAShowWithoutThemOrAnUnknownTypeFails() throws Exception {
        assertEquals(Arrays.asList(s(R.string.text_us)), open(true, 1, "SHOW_MODEL_KEY",
                new ShowModel(new JSONObject("{\"id\":\"s1\",\"name\":\"Morning\",\"getInTouch\":{\"sms\":\"1\"}}"))));
        // A show without a getInTouch object lists nothing and should bring up the failure
        // fragment.
        assertTrue(open(true, 1, "SHOW_MODEL_KEY", new ShowModel(new JSONObject("{\"id\":\"s2\"}"))).isEmpty());
        assertFailed();
        // Type 2 is not recognized, so even a valid contact model lists nothing.
        assertTrue(open(true, 2, "GET_IN_TOUCH_MODEL_KEY", values("{\"sms\":\"1\"}")).isEmpty());
        assertFailed();
    }

    /** Taps the row with the caption and returns the address of the screen it opened. */
    private String tap(int caption, String action) {
        RecyclerView list = activity.findViewById(R.id.contact_list);
        // Clicks every attached row that contains a text equal to the caption; rows scrolled out
        // of the list are not searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppSupport.find(row, TextView.class).stream().anyMatch(t -> s(caption).contentEquals(t.getText()))) {
                row.performClick();
            }
        }
        // Reads the intent recorded by the click and checks its action before returning its data
        // URI.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, opened.getAction());
        return opened.getDataString();
    }
}
