/*
 * Opens GetInTouchActivity with no model, so it shows its failure dialog in a DialogFragment
 * tagged GetInTouchActivity. It then checks that closing that dialog finishes the activity. show
 * waits for the fragment and returns its Dialog. One test clicks the single OK button and the
 * other cancels the dialog, and both expect the activity to finish.
 */
package com.sollavo.v2.dialogs;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.GetInTouchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The contact screen without a model reports through MessageDialog and closes when its listener
 * hears the dialog finish.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    private GetInTouchActivity activity;

    private Dialog show() throws Exception {
        activity = Robolectric.buildActivity(GetInTouchActivity.class).setup().get();
        // The fragment may not be there right after setup, so the manager is polled for the tag
        // before it is read.
        AppSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("GetInTouchActivity") != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GetInTouchActivity")).getDialog();
    }

    @Test
    public void saysTheContactScreenFailedAndItsOneButtonTellsTheListener() throws Exception {
        Dialog dialog = show();
        // The expected texts come from LocaleUtils rather than from the activity's resources.
        assertEquals(LocaleUtils.getInstance().getString(R.string.get_in_touch_failed),
                ((TextView) dialog.findViewById(R.id.message_dialog_message)).getText().toString());
        Button button = dialog.findViewById(R.id.message_dialog_positive);
        assertEquals(LocaleUtils.getInstance().getString(R.string.message_dialog_ok), button.getText().toString());
        button.performClick();
        AppSupport.idleUntil(() -> !dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelTellsTheListenerToo() throws Exception {
        Dialog dialog = show();
        dialog.cancel();
        // Waiting for isFinishing is this test's only check.
        AppSupport.idleUntil(() -> activity.isFinishing());
    }
}
