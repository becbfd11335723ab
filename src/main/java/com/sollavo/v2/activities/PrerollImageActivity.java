package com.sollavo.v2.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.utils.Logger;
import com.nobexinc.v2.rc.R;

/**
 * Shows the preroll image from PREROLL_IMAGE_URL_KEY for PREROLL_DURATION_KEY seconds, then
 * closes.
 */
public class PrerollImageActivity extends AppCompatActivity {
    private static final String TAG = "PrerollImageActivity";
    public static final String PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY";
    public static final String PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY";
    private static final int DEFAULT_DURATION = 5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preroll_image);

        String imageUrl = getIntent().getStringExtra(PREROLL_IMAGE_URL_KEY);
        int duration = getIntent().getIntExtra(PREROLL_DURATION_KEY, DEFAULT_DURATION);
        Logger.logD(TAG + ": Show " + imageUrl + " for " + duration + " s");

        SimpleDraweeView image = findViewById(R.id.prerollImage);
        if (imageUrl != null) {
            image.setImageURI(imageUrl);
        }
        handler.postDelayed(closeRunnable, duration * 1000L);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(closeRunnable);
        super.onDestroy();
    }
}
