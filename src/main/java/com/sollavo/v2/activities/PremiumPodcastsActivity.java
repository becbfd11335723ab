/*
 * Shows a premium podcast collection, with a header image, title and expandable subtitle, a
 * refreshable list of posts, and a bottom sheet that offers a subscription.
 * PremiumPodcastPresenter loads the page data from the intent's string extras and calls back to
 * fill the views. SubscriptionPresenter talks to the billing service and decides whether the
 * bottom sheet opens. Both presenters are created lazily on the first onStart and reused after
 * that. Each onStart reloads the content and reconnects billing, and each onStop tears them down.
 * A click on a post goes to the premium presenter along with whether the user counts as
 * subscribed.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.models.mvp.PremiumPodcastModel;
import com.sollavo.v2.models.mvp.SubscriptionModelV2;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.presenters.SubscriptionPresenter;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PremiumPodcastsActivity extends TrackableActivity implements
        GenericListAdapter.GenericListListener,
        PremiumPodcastPresenter.PremiumPodcastListener,
        SubscriptionPresenter.OnSubscriptionEventsListener,
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "PREMIUM_ONDEMAND:";

    SimpleDraweeView premiumImage;
    TextView premiumTitle;
    TextView premiumSubtitle;
    RecyclerView premiumList;
    ImageView exitPodcasts;
    GenericListAdapter premiumListAdapter;
    ProgressBar premiumLoadingIndicator;
    PremiumPodcastPresenter premiumPresenter;
    SubscriptionPresenter subscriptionPresenter;
    BottomSheetBehavior bottomSubscription;
    TextView subscribeToTitle;
    TextView subscribeToDescription;
    MaterialButton subscribeButton;
    MaterialButton logInButton;
    TextView subscribeToStationName;
    ImageView exitSubscription;
    View topImageShadow;
    /**
     * False from initViews until onSubscriptionValid fires; item clicks treat either this or the
     * presenter's own subscribed check as access.
     */
    boolean isSubscriptionValid;
    /**
     * Makes the layout listener measure the subtitle only once.
     */
    boolean isSubtitleRecalculated;
    SwipeRefreshLayout premiumRefresh;

    @Override
    protected RecyclerView getScrollView() {
        return premiumList;
    }

    @Override
    public void fillTheTitles(String title, String subTitle) {
        premiumTitle.setText(title);
        premiumSubtitle.setText(subTitle);
    }

    @Override
    public void gravityChanged(int gravity) {
        premiumTitle.setGravity(gravity);
        premiumSubtitle.setGravity(gravity);
    }

    @Override
    public void htmlDescriptionFetched(Spanned description) {
        subscribeToDescription.setText(description);
        // A movement method is needed for links in the spanned description to respond to taps.
        subscribeToDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void moreClick() {
        // Passes the current subtitle back to the presenter that produced it.
        premiumPresenter.onMoreButtonClick(this, premiumPresenter.getSubtitle());
    }

    @Override
    protected boolean isFloatingPage() {
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeaturesModel == null) {
            return false;
        }
        // Reads the PODCAST_PREMIUM page settings; a missing feature model or page model means the
        // page is not treated as floating.
        PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.PODCAST_PREMIUM);
        return pageModel != null && pageModel.isFloatingAd();
    }

    @Override
    public void showToast(String message) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to the subscription presenter before the default handling,
        // including those from the registration and purchase screens started here.
        subscriptionPresenter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit_premium_podcasts:
                finish();
                break;
            case R.id.subscribeButton:
                Logger.logD(TAG + "Premium podcasts. Subscribe Button Pressed");

                // The package name is passed along for the subscription purchase.
                subscriptionPresenter.handleSubscriptionPressed(getPackageName());
                break;
            case R.id.logInButton:
                subscriptionPresenter.handleLogInPressed();
                break;
            case R.id.exitSubscription:
                // Closing the subscription sheet collapses it and leaves the list visible.
                bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
    }

    @Override
    public void onSubtitleChanged(CharSequence subtitle) {
        premiumSubtitle.setText(subtitle);
        premiumSubtitle.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCloseItemSetup(int closeImgId) {
        exitPodcasts.setImageResource(closeImgId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_podcasts);
        initViews();
        setListeners();
        // The presenters do not exist yet here; they are built in onStart via setupViews.
        setupGlobalLayoutListener();

    }

    @Override
    public void onItemClick(Model model, View view, int position) {
        Logger.logD(TAG + "Premium Item Clicked: (model, view, position)");
        // Access is granted if either the presenter's subscribed check or an earlier
        // onSubscriptionValid callback says so.
        premiumPresenter.handleItemPressed(subscriptionPresenter.isUserSubscribed() || isSubscriptionValid, (PostModel) model);
    }

    @Override
    public void onRegistrationActivityCall(Intent intent) {
        // Launched for a result so that onActivityResult can pass the outcome to the subscription
        // presenter.
        startActivityForResult(intent, 152);
    }

    @Override
    public void onServiceNotFound() {
        showToast("Your Device Doesn't Support In-App billing");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the params are reapplied, the posts are requested again and
        // billing reconnects each time the screen becomes visible.
        setupViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (premiumPresenter != null) {
            // The presenters are released but their objects are kept, so the next onStart reuses
            // them instead of creating new ones.
            premiumPresenter.destroy();
        }

        if (subscriptionPresenter != null) {
            subscriptionPresenter.tryToDisconnectFromBillingService(true);
        }

    }

    @Override
    public void onSubscribePressed() {

    }

    @Override
    public void onSubscriptionFound(String sku) {
        Logger.logD(TAG + " Subscription found. No need to open subscription bottom sheet");
        // With a subscription already present, the sheet stays collapsed.
        bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onSubscriptionNotExists() {

    }

    @Override
    public void onSubscriptionNotFound() {
        // With no product available, the description explains this and subscribing is disabled.
        subscribeToDescription.setText(LocaleUtils.getInstance().getString(R.string.subscription_not_available));
        subscribeButton.setEnabled(false);
    }

    @Override
    public void onSubscriptionProblem() {
        subscriptionPresenter.createErrorDialog();
    }

    @Override
    public void onSubscriptionValid() {
        isSubscriptionValid = true;
    }

    @Override
    public void onToastShow(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTokenIsNotValid() {
        // The view changes are posted to the UI thread, so this callback may arrive on another
        // thread.
        runOnUiThread(() -> {
            premiumPresenter.fetchHTMLDescription();
            // Replaces the subscribe button with the login button and refetches the description
            // shown in the sheet.
            subscribeButton.setVisibility(View.GONE);
            logInButton.setVisibility(View.VISIBLE);
        });

    }

    @Override
    public void openSelectedPost(Bundle bundle) {
        // Opens the chosen post in the expanded player with the presenter's bundle as extras,
        // using the slide-up transition.
        Intent intent = new Intent(this, ExpandedPlayerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    @Override
    public void pageNotValid() {
        finish();
    }

    @Override
    public void preparedToLoadImage(DraweeController controller, GenericDraweeHierarchy hierarchy) {
        premiumPresenter.LogD("Image is not empty. Try to load Image");
        // While the header image is shown, the toolbar is hidden; failedToLoadImage reverses this.
        premiumImage.setVisibility(View.VISIBLE);
        topImageShadow.setVisibility(View.VISIBLE);
        premiumImage.setHierarchy(hierarchy);
        premiumImage.setController(controller);
        getToolbar().setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // The null check covers a refresh gesture before the presenter exists.
        if (premiumPresenter != null) {
            premiumPresenter.requestPremiumShows();
        }
    }

    @Override
    protected void retryMainModelRequest() {
        if (premiumPresenter != null) {
            premiumPresenter.requestPremiumShows();
        }
    }

    @Override
    public void subscribeLoginCompleted() {
        Logger.logD(TAG + " subscription token sent to server");
        // Once the token has reached the server, the sheet closes and the presenter handles the
        // selected item as subscribed.
        bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
        premiumPresenter.handleSelectedItem(true);
    }

    @Override
    public void unbindBillingService(ServiceConnection mServiceConn) {
        unbindService(mServiceConn);

    }

    @Override
    public void userNotSubscribed() {
        // The only place the subscription sheet is expanded.
        bottomSubscription.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void bindBillingService(Intent serviceIntent, ServiceConnection mServiceConn, int flag) {
        bindService(serviceIntent, mServiceConn, flag);
    }

    @Override
    public void failedToFetchPremiumPosts() {
        // Stops both the initial loading indicator and the swipe refresh spinner before showing
        // the presenter's error text.
        premiumLoadingIndicator.setVisibility(View.GONE);
        premiumRefresh.setRefreshing(false);
        showErrorMessage(premiumPresenter.getErrorMessage());
    }

    @Override
    public void failedToLoadImage() {
        premiumPresenter.LogD("Image is empty. Hide it");
        premiumImage.setVisibility(View.GONE);
        topImageShadow.setVisibility(View.GONE);
        getToolbar().setVisibility(View.VISIBLE);
    }

    @Override
    public void fetchedPremiumPosts(ArrayList<PostModel> posts) {
        // ArrayList.clone gives the adapter its own shallow copy, so the adapter's list is
        // separate from the one the presenter passed in.
        premiumListAdapter.setItems((ArrayList<Model>) posts.clone());
        premiumLoadingIndicator.setVisibility(View.GONE);
        premiumRefresh.setRefreshing(false);
    }

    @Override
    public void onItemClick(Model model, int position) {
        Logger.logD(TAG + "Premium Item Clicked: (model, position)");
    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onServiceDied() {

    }

    @Override
    public void setPodcastsResult(String result) {

    }

    @Override
    public void billingServiceCreated(IntentSender purchaseIntentSender) {
        try {
            // The purchase flow result comes back through onActivityResult and is forwarded to the
            // subscription presenter.
            startIntentSenderForResult(purchaseIntentSender, 111, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.logE("PREMIUM_ONDEMAND::ERROR to startIntentSenderForResult()", e);
        }
    }

    @Override
    public void checkSubscription() {
    }

    private void createPremiumListAdapter() {
        if (premiumListAdapter == null) {
            Logger.logD(TAG + " Generic List Adapter is null. Create new instance");
            // Built once and kept across restarts, so the adapter survives onStop and onStart.
            premiumListAdapter = new GenericListAdapter(this, -1, null, PageModel.Type.PODCAST, this);
        }
    }

    /**
     * Copies only extras whose values are strings, because Bundle.getString yields null for other
     * types; for example, extras {title="Jazz", count=3} give the map {title=Jazz}.
     */
    private Map<String, String> convertIntentToMap() {
        Map<String, String> requestMap = new HashMap<>();
        if (getIntent().getExtras() != null) {
            for (String s : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(s);
                if (value != null) {
                    requestMap.put(s, value);
                }
            }
        }

        return requestMap;
    }

    private void initViews() {
        Logger.logD(TAG + " Init all views");
        premiumImage = findViewById(R.id.premium_collection_image);
        premiumTitle = findViewById(R.id.premium_collection_title);
        premiumSubtitle = findViewById(R.id.premium_collection_description);
        premiumList = findViewById(R.id.premium_collection_list);
        exitPodcasts = findViewById(R.id.exit_premium_podcasts);
        premiumLoadingIndicator = findViewById(R.id.premiumLoading);
        subscribeToTitle = findViewById(R.id.subscribeToTitle);
        subscribeToDescription = findViewById(R.id.subscriptionDescription);
        subscribeToStationName = findViewById(R.id.subscribeToStationName);
        subscribeButton = findViewById(R.id.subscribeButton);
        logInButton = findViewById(R.id.logInButton);
        exitSubscription = findViewById(R.id.exitSubscription);
        bottomSubscription = BottomSheetBehavior.from(findViewById(R.id.bottomPremiumSubscription));
        topImageShadow = findViewById(R.id.topImageShadow);
        premiumRefresh = findViewById(R.id.premiumCollectionRefresh);
        // Reset here so that each new activity instance starts unsubscribed until told otherwise.
        isSubscriptionValid = false;
    }

    private void setListeners() {
        exitPodcasts.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
        logInButton.setOnClickListener(this);
        exitSubscription.setOnClickListener(this);
        premiumRefresh.setOnRefreshListener(this);
    }

    private void setupGlobalLayoutListener() {
        // The subtitle's Layout exists only after a layout pass, so the check for whether to show
        // "more" waits for it and runs once; it relies on premiumPresenter, which is created in
        // onStart.
        premiumSubtitle.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!isSubtitleRecalculated) {
                Logger.logD(TAG + " Global Layout Listener triggered");
                premiumPresenter.checkMoreVisibility(premiumSubtitle.getLayout());
                isSubtitleRecalculated = true;
            }
        });
    }

    private void setupPremiumPresenter() {
        if (premiumPresenter == null) {
            Logger.logD(TAG + " PremiumPodcast Presenter is null. Create new instance");
            // The presenter gets its model and this activity as listener; the calls below then
            // rerun on every start.
            premiumPresenter = new PremiumPodcastPresenter(new PremiumPodcastModel(RegistrationManager.getInstance(this)), this);
        }
        Logger.logD(TAG + " PremiumPodcastPresenter. setup view");
        // The intent's params have to be set before the calls that fill text, load the image and
        // request posts.
        premiumPresenter.setParams(convertIntentToMap());
        premiumPresenter.fillText();
        premiumPresenter.loadImage(premiumImage.getController());
        premiumPresenter.requestPremiumShows();
        premiumPresenter.setUpGravity();
        premiumPresenter.fetchHTMLDescription();
    }

    private void setupSubscriptionPresenter() {
        if (subscriptionPresenter == null) {
            Logger.logD(TAG + " Subscription Presenter is null. Create new instance");
            // This needs premiumPresenter's SKU name, which is why setupViews creates the premium
            // presenter first.
            subscriptionPresenter = new SubscriptionPresenter(this, new SubscriptionModelV2(this, RegistrationManager.getInstance(this), premiumPresenter.getSkuName(), SubscriptionModelEvent.SubscriptionType.PREMIUM_PODCAST), this);
        }
        Logger.logD(TAG + " Setup Subscription Presenter");
        // Reconnects on every start, matching the disconnect in onStop.
        subscriptionPresenter.tryToConnectToBillingService(true);
    }

    private void setupViews() {
        createPremiumListAdapter();
        Logger.logD(TAG + " Setup RecyclerView");
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        premiumList.setLayoutManager(layoutManager);
        premiumList.setAdapter(premiumListAdapter);
        // The order matters: the premium presenter must exist before the subscription presenter
        // and the toolbar title read from it.
        setupPremiumPresenter();
        setupSubscriptionPresenter();
        subscribeToStationName.setText(SollavoDataStore.getInstance().getCurrentStationName());
        setToolbarTitle(premiumPresenter.getToolbarTitle());
        subscribeToTitle.setText(LocaleUtils.getInstance().getString(R.string.premium_subscription_title));
        logInButton.setText(LocaleUtils.getInstance().getString(R.string.registration_login));
        subscribeButton.setText(LocaleUtils.getInstance().getString(R.string.subscribe_button_title));
    }
}
