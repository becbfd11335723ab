/*
 * Shows a connection error with a retry button. Retry logs the click, starts SplashActivity again
 * and finishes this screen so back navigation does not return to the error.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.nobexinc.v2.rc.R;

public class ConnectionProblemActivity extends TrackableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_problem);
        findViewById(R.id.errorContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.errorContainerRetryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.retryButtonClick();
                startActivity(new Intent(ConnectionProblemActivity.this, SplashActivity.class));
                // Finishing after the launch removes the error screen from the back stack.
                finish();
            }
        });
    }

}
