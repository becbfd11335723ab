/*
 * Presents a screen for buying or restoring a subscription and shows the outcome in its views.
 * onCreate binds the views and picks the product id from the launching intent, falling back to a
 * default. It then builds a SubscriptionPresenter around a SubscriptionModelV2, asks it to connect
 * to the billing service and localizes the text. The presenter drives the screen through the
 * listener callbacks: it asks this activity to bind or unbind the service, to launch billing or
 * registration flows, and to switch between the found, not-found and already-subscribed states.
 * Button clicks, permission results and activity results are handed back to the presenter.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.models.mvp.SubscriptionModelV2;
import com.sollavo.v2.presenters.SubscriptionPresenter;
import com.nobexinc.v2.rc.R;

/**
 * Provides UI and functionality for:
 *  - subscription payment options
 *  - restore previously paid purchase
 *  - handle in app states like new/already subscribed/not available
 */
public class SubscriptionActivity extends TrackableActivity implements View.OnClickListener,
                                                                        SubscriptionPresenter.OnSubscriptionEventsListener {
    /**
     * Request code checked in onRequestPermissionsResult; a grant under this code starts the
     * billing request through the presenter.
     */
    static final int PERMISSION_REQUEST_CODE = 100500;
    private static final String TAG = "SubscriptionActivity";
    /**
     * Product id used when the launching intent has no SUBSCRIBE_PRODUCT_ID extra or an empty one.
     */
    public static final String SUBSCRIPTION_DEFAULT = "sub1";
    private static final String PRODUCT_ID = "porductID";

    /**
     * Intent extra key read in onCreate to choose which product the model is built for.
     */
    public static final String SUBSCRIBE_PRODUCT_ID = "subscribe_product_id";
    /**
     * Values for the "subscription_key" result extra; subscribeLoginCompleted returns
     * SUBSCRIPTION_SUCCESS with RESULT_OK.
     */
    public final static int SUBSCRIPTION_FAILED = 100000;
    public final static int SUBSCRIPTION_SUCCESS = 100001;


    RegistrationManager manager;

    Button subscribeButton;
    Button restoreSubscription;
    LinearLayout restoreContainer;
    ProgressBar priceProgress;
    TextView subscriptionTitle;
    TextView subscriptionDesc;
    TextView termsAndPolicy;
    ImageView alreadySubscribed;
    TextView subscribed;
    NestedScrollView termsHolder;
    Bundle querySkus;

    /**
     * Set in onCreate after initViews; the handlers below dereference it without a null check.
     */
    SubscriptionPresenter subscriptionPresenter;
    /**
     * Passed to SubscriptionModelV2; after onCreate it is never empty, because empty values are
     * replaced by SUBSCRIPTION_DEFAULT.
     */
    String subscriptionId = null;
    String foundSubscription = null;

    /**
     * Initialize UI views defined in layout
     */
    private void initViews() {
        // Must run after setContentView, since each lookup searches the inflated layout; both
        // buttons send their clicks to onClick.
        subscribeButton = (Button) findViewById(R.id.subscribe_button);
        subscribeButton.setOnClickListener(this);
        restoreSubscription = (Button) findViewById(R.id.restore_subscription);
        restoreSubscription.setOnClickListener(this);
        restoreContainer = (LinearLayout) findViewById(R.id.already_subscribed_container);

        priceProgress = (ProgressBar) findViewById(R.id.price_progress);
        subscriptionTitle = (TextView) findViewById(R.id.subscription_title);
        subscriptionDesc = (TextView) findViewById(R.id.subscription_subtitle);
        subscribed = (TextView) findViewById(R.id.already_subscribed);

        termsHolder = (NestedScrollView) findViewById(R.id.termsHolder);
        termsAndPolicy = (TextView) findViewById(R.id.termsAndPolicy);

        alreadySubscribed = (ImageView) findViewById(R.id.already_subscribed_image);
    }

    /**
     * Localize UI views defined in layout
     */
    private void setLocalization() {
        // subscriptionDesc is the only view translated with true; onTokenIsNotValid translates it
        // the same way after replacing its text.
        subscriptionPresenter.getTranslation(subscribeButton, false);
        subscriptionPresenter.getTranslation(subscriptionTitle, false);
        subscriptionPresenter.getTranslation(subscriptionDesc, true);
        subscriptionPresenter.getTranslation(restoreSubscription, false);
        subscriptionPresenter.getTranslation(subscribed, false);

        termsAndPolicy.setText(subscriptionPresenter.fetchSubscriptionDescription());
        // Without LinkMovementMethod, links in the returned text would render but not respond to
        // taps.
        termsAndPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void billingServiceCreated(IntentSender intentSender) {
        try {
            // Launches the billing flow the presenter prepared, with no extra intent flags; the
            // result returns to onActivityResult under request code 111 and is forwarded to the
            // presenter.
            startIntentSenderForResult(intentSender, 111, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (IntentSender.SendIntentException e) {
            Logger.logE("SubscriptionActivity:ERROR to startIntentSenderForResult()", e);
        }
    }

    @Override
    public void bindBillingService(Intent serviceIntent, ServiceConnection mServiceConn, int connectionStatus) {
        // connectionStatus is passed straight through as the flags argument of bindService.
        bindService(serviceIntent, mServiceConn, connectionStatus);
    }

    @Override
    protected boolean isFloatingPage() {
        // With no client features the page is not floating; otherwise the SUBSCRIPTION page model
        // decides, and a missing model also gives false.
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeatures == null) {
            return false;
        }
        PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.SUBSCRIPTION);
        return (pageModel != null) && pageModel.isFloatingAd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The presenter sees every result first, including those for request codes 111 and 152;
        // super still runs afterwards.
        subscriptionPresenter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.subscribe_button) {
            // The package name is handed to the presenter for its subscription request.
            subscriptionPresenter.handleSubscriptionPressed(getPackageName());
        } else if (v.getId() == R.id.restore_subscription) {
            AnalyticsHelper.restoreSubscriptionButtonClick();
            // Any exception from the restore call is printed and swallowed, so the screen stays
            // open.
            try {
                Logger.logD("SubscriptionActivityRESTORE subscription pressed");

                subscriptionPresenter.restoreSubscription();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected RecyclerView getScrollView() {
        // This screen supplies no RecyclerView to the base class.
        return null;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(SubscriptionActivity.this, R.string.subscription_page_title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the views must exist before initViews, and the presenter must exist
        // before setLocalization uses it.
        setContentView(R.layout.subscription_activity_layout);
        initViews();
        manager = RegistrationManager.getInstance(this);

        // Example: an intent without this extra, or with an empty string, ends up with "sub1".
        subscriptionId = getIntent().getStringExtra(SUBSCRIBE_PRODUCT_ID);
        if (TextUtils.isEmpty(subscriptionId)) {
            subscriptionId = SUBSCRIPTION_DEFAULT;
        }
        subscriptionPresenter = new SubscriptionPresenter(SubscriptionActivity.this,
                new SubscriptionModelV2(this, RegistrationManager.getInstance(this), subscriptionId), this);
        subscriptionPresenter.tryToConnectToBillingService(true);

        setLocalization();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection that onCreate asked the presenter to open.
        subscriptionPresenter.tryToDisconnectFromBillingService(true);
    }

    @Override
    public void onRegistrationActivityCall(Intent registrationIntent) {
        // The registration result comes back under request code 152 to onActivityResult, which
        // forwards it to the presenter.
        startActivityForResult(registrationIntent, 152);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only a grant of the first requested permission starts billing; a denial or an empty
            // result array does nothing.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                subscriptionPresenter.startBuillingRequest(getPackageName());
            }
        }
    }

    @Override
    public void onSubscribePressed() {

    }

    @Override
    public void onSubscriptionFound(final String descriptionValue) {
        // Posted to the UI thread so the presenter may report a found product from any thread; it
        // shows the description text, hides the progress bar and enables subscribing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.logD("SubscriptionActivity: Subscription Found");
                subscriptionDesc.setText(descriptionValue);
                priceProgress.setVisibility(View.GONE);
                subscriptionDesc.setVisibility(View.VISIBLE);
                alreadySubscribed.setVisibility(View.GONE);
                subscribeButton.setVisibility(View.VISIBLE);
                termsHolder.setVisibility(View.VISIBLE);
                subscribeButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onSubscriptionNotFound() {
        // Shows the not-available message and leaves the subscribe button visible but disabled,
        // with the terms hidden.
        subscriptionDesc.setText(LocaleUtils.getInstance().getString(R.string.subscription_not_available));
        subscriptionDesc.setVisibility(View.VISIBLE);
        priceProgress.setVisibility(View.GONE);
        alreadySubscribed.setVisibility(View.GONE);

        termsHolder.setVisibility(View.GONE);

        subscribeButton.setVisibility(View.VISIBLE);
        subscribeButton.setEnabled(false);
    }

    @Override
    public void onToastShow(String messageString) {
        Toast.makeText(this, messageString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTokenIsNotValid() {
        // Makes the container wrap its content before showing it, then shows the subscribed image
        // and message and hides the subscribe button and terms.
        restoreContainer.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        restoreContainer.setVisibility(View.VISIBLE);
        alreadySubscribed.setVisibility(View.VISIBLE);
        subscriptionDesc.setVisibility(View.VISIBLE);
        priceProgress.setVisibility(View.GONE);
        subscribeButton.setVisibility(View.GONE);
        // Text is set from resources first, then passed to the presenter for translation with the
        // same flag used in setLocalization.
        subscriptionDesc.setText(getResources().getString(R.string.subscription_subscribed));
        termsHolder.setVisibility(View.GONE);
        subscriptionPresenter.getTranslation(subscriptionDesc, true);
    }

    @Override
    public void subscribeLoginCompleted() {
        // Returns SUBSCRIPTION_SUCCESS under "subscription_key" with RESULT_OK to the caller,
        // shows a localized toast, and closes the screen.
        Intent intent = new Intent();
        intent.putExtra("subscription_key", SUBSCRIPTION_SUCCESS);
        setResult(RESULT_OK, intent);

        String mess = LocaleUtils.getInstance().getString(R.string.successfully_restored);
        Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void unbindBillingService(ServiceConnection serviceConn) {
        // A null connection is ignored, so unbindService is only reached with a real connection
        // object.
        if (serviceConn != null) {
            unbindService(serviceConn);
        }
    }

    @Override
    public void onServiceNotFound() {

    }

    @Override
    public void onSubscriptionValid() {

    }

    @Override
    public void onSubscriptionNotExists() {

    }

    @Override
    public void checkSubscription() {
    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onServiceDied() {

    }

    @Override
    public void onSubscriptionProblem() {

    }
}
