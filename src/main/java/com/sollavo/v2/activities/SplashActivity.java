package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.Logger;
import com.nobexinc.v2.rc.R;

/**
 * The launcher: loads the app's config (the stations), then the client features of the current
 * station, then opens the main screen with the payload this screen was opened with. An offline
 * start or a failed load opens ConnectionProblemActivity, whose retry comes back here.
 */
public class SplashActivity extends AppCompatActivity implements DataStore.ModelsListener {

    private static final String TAG = SplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!ConnectionListener.getInstatnce().checkConnection()) {
            Logger.logD(TAG + ": Offline start");
            openConnectionProblem();
            return;
        }
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CONFIG_NOTIFICATION);
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        loadConfig();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CONFIG_NOTIFICATION);
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
    }

    /**
     * A stored config goes on to the features; else its fetch result comes to onModelFetched.
     */
    private void loadConfig() {
        if (SollavoDataStore.getInstance().getConfig(false) != null) {
            loadFeatures();
        }
    }

    /**
     * The features are asked for the current station, so only once the config is in.
     */
    private void loadFeatures() {
        if (SollavoDataStore.getInstance().getClientFeatures(false) != null) {
            openMainScreen();
        }
    }

    @Override
    public void onModelFetched(String key, Object value) {
        if (SollavoDataStore.CONFIG_NOTIFICATION.equals(key)) {
            loadFeatures();
        } else if (SollavoDataStore.CLIENT_FEATURES_NOTIFICATION.equals(key)) {
            openMainScreen();
        }
    }

    @Override
    public void onModelFetchFailed(String key, Throwable error) {
        Logger.logE(TAG + ": Cannot load " + key, error);
        openConnectionProblem();
    }

    private void openMainScreen() {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, TabsBaseActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void openConnectionProblem() {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, ConnectionProblemActivity.class));
        finish();
    }
}
