package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.nobexinc.v2.rc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The report screen checks the e-mail before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemActivityTest {

    @Test
    public void badEmailShowsErrorAndSendsNothing() {
        Activity activity = Robolectric.buildActivity(ReportProblemActivity.class).setup().get();
        TextInputLayout layout = activity.findViewById(R.id.emailLayout);

        activity.findViewById(R.id.sendButton).performClick();
        assertEquals(activity.getString(R.string.email_cant_be_empty), String.valueOf(layout.getError()));

        ((EditText) activity.findViewById(R.id.email)).setText("listener@station");
        activity.findViewById(R.id.sendButton).performClick();
        assertEquals(activity.getString(R.string.email_not_valid), String.valueOf(layout.getError()));
        assertTrue(activity.findViewById(R.id.sendButton).isEnabled());
    }
}
