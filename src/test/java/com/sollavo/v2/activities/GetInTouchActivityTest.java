package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.models.GetInTouchModel;
import com.sollavo.core.utils.LocaleUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GetInTouchActivityTest {

    @Test
    public void listsEveryWayToReachTheShowAndOpensItsScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetInTouchActivity.class)
                .putExtra("PARCELABLE_SHOW_KEY", 0)
                .putExtra("GET_IN_TOUCH_MODEL_KEY", new GetInTouchModel(new JSONObject(
                        "{\"sms\":\"5551\",\"phone\":\"5552\",\"twitter\":\"show\",\"email\":\"show@station.example\"}")));
        GetInTouchActivity activity = Robolectric.buildActivity(GetInTouchActivity.class, intent).setup().get();
        LocaleUtils l = LocaleUtils.getInstance();
        assertEquals(Arrays.asList(l.getString(R.string.text_us), l.getString(R.string.call_the_show),
                l.getString(R.string.tweet_us), l.getString(R.string.email_us)),
                AppSupport.visibleListTexts(activity.getWindow().getDecorView()));

        assertEquals("smsto:5551", tap(activity, R.string.text_us, Intent.ACTION_SENDTO));
        assertEquals("tel:5552", tap(activity, R.string.call_the_show, Intent.ACTION_DIAL));
        assertEquals("https://twitter.com/intent/tweet?text=%40show%20", tap(activity, R.string.tweet_us, Intent.ACTION_VIEW));
        assertEquals("mailto:show@station.example", tap(activity, R.string.email_us, Intent.ACTION_SENDTO));
    }

    @Test
    public void withoutAModelSaysItFailed() throws Exception {
        GetInTouchActivity activity = Robolectric.buildActivity(GetInTouchActivity.class).setup().get();
        AppSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("GetInTouchActivity") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GetInTouchActivity");
        assertEquals(LocaleUtils.getInstance().getString(R.string.get_in_touch_failed),
                ((TextView) dialog.getDialog().findViewById(R.id.message_dialog_message)).getText().toString());
    }

    /** Taps the row with the caption and returns the address of the screen it opened. */
    private static String tap(GetInTouchActivity activity, int caption, String action) {
        RecyclerView list = activity.findViewById(R.id.contact_list);
        String text = LocaleUtils.getInstance().getString(caption);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppSupport.find(row, TextView.class).stream().anyMatch(t -> text.contentEquals(t.getText()))) {
                row.performClick();
            }
        }
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, opened.getAction());
        return opened.getDataString();
    }
}
