/*
 * Podcasts screen variant that takes its toolbar title from the "title" intent extra and falls
 * back to the parent title when the extra is missing or empty. Back navigation first clears stored
 * speech recognition results, and the speech recognition menu item is hidden.
 */
package com.sollavo.v2.activities;

import android.text.TextUtils;
import android.view.Menu;

import com.sollavo.v2.utils.SpeechToTextUtil;
import com.nobexinc.v2.rc.R;

public class PodcastsResultActivity extends PodcastsActivity {
    @Override
    protected String getToolbarTitle() {
        String result = getIntent().getStringExtra("title");
        return TextUtils.isEmpty(result) ? super.getToolbarTitle() : result;
    }

    @Override
    public void onBackPressed() {
        SpeechToTextUtil.getInstance().clearRecognitionResults();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isCreated = super.onCreateOptionsMenu(menu);
        // The item is hidden only after the parent has built the menu, and the parent's return
        // value is kept.
        dialog.getMenuItemById(R.id.speech_recognition).setVisible(false);
        return isCreated;
    }
}
