package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.nobexinc.v2.rc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The registration screen: skip when allowed, the form's errors shown on its fields.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    @Test
    public void skipShownAndEmptyFormRefused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)
                .putExtra(RegistrationActivity.SKIP_AVAILABLE_KEY, true);
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skipButton).getVisibility());

        activity.findViewById(R.id.registerButton).performClick();
        assertEquals(activity.getString(R.string.email_cant_be_empty),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.emailLayout)).getError()));
        assertEquals(activity.getString(R.string.registration_name_empty),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.nameLayout)).getError()));
    }
}
