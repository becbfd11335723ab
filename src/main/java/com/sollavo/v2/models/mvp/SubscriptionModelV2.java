/*
 * Tracks one product's subscription state through the Play in-app billing service (API version 3)
 * and reports each outcome to the listener. The caller binds the service with getBillingPackage,
 * getBillingAction and getConnectionService; once connected, checkSubscription looks up the
 * product and then the user's purchase. A purchase goes through subscribePressed, then the buy
 * intent's result in onActivityResult, then sendTokenRequest, which posts the purchase token to
 * the station server. When the server takes the token, it is stored, so later checks count the
 * user as subscribed. The listener has to be set before binding, because the callbacks call it
 * directly.
 */
package com.sollavo.v2.models.mvp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;

import com.android.vending.billing.IInAppBillingService;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.RegistrationActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.nobexinc.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Subscription state over Google Play's in-app billing service: looks the product up, finds the
 * user's purchase, starts a purchase and sends a purchase token to the station server. A purchase
 * counts as subscribed once the server has taken its token.
 */
public class SubscriptionModelV2 implements SubscriptionModelEvent {

    private static final String TAG = "SUBSCRIPTION_MODEL: ";
    private static final int BILLING_API_VERSION = 3;
    /**
     * Billing API response code for success. isBillingSupported and every billing answer are
     * compared with it.
     */
    private static final int BILLING_RESPONSE_OK = 0;
    /**
     * Item type sent with every billing call, so only subscriptions are looked up, bought and
     * listed.
     */
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * onActivityResult treats request code 111 as the purchase screen's result and 152 as the
     * registration screen's result.
     */
    private static final int PURCHASE_REQUEST_CODE = 111;
    private static final int REGISTRATION_REQUEST_CODE = 152;
    private static final String PREFERENCES_NAME = "subscription_dialog";
    /**
     * Holds, in milliseconds since the epoch, the earliest time the subscription dialog may show
     * again.
     */
    private static final String NEXT_DIALOG_TIME_KEY = "next_dialog_time";
    private static final int DEFAULT_DIALOG_DELAY_HOURS = 24;

    private final Context context;
    private final RegistrationManager registrationManager;
    private final SubscriptionType subscriptionType;
    /**
     * OkHttp calls back on its own threads. Results from those threads reach the listener through
     * this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    /**
     * The product id used by each lookup, purchase and token request. setSKU and subscribePressed
     * replace it.
     */
    private String sku;
    private SubscriptionModelListener listener;
    private IInAppBillingService billingService;
    /**
     * Set by the last check: a purchase of the product exists, the product is offered, and the
     * purchase's token matches the token stored after the server took it.
     */
    private boolean subscriptionExists;
    private boolean subscriptionAvailable;
    private boolean userSubscribed;
    /**
     * A purchase waiting for registration to finish before its token is sent. It is cleared when a
     * token request goes out.
     */
    private String pendingPurchase;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface gives null for a null binder. In that case the listener hears that the
            // service was not found, and no check runs.
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (billingService == null) {
                Logger.logD(TAG + "No billing service behind the binding");
                listener.onServiceNotFound();
                return;
            }
            checkSubscription();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference gone, checkSubscription returns early, and makeBillingRequest and
            // restoreSubscription report onServiceNotFound until the service binds again.
            billingService = null;
            listener.onServiceDisconnected();
        }
    };

    public SubscriptionModelV2(Context context, RegistrationManager registrationManager, String sku) {
        this(context, registrationManager, sku, SubscriptionType.SUBSCRIPTION);
    }

    public SubscriptionModelV2(Context context, RegistrationManager registrationManager, String sku, SubscriptionType subscriptionType) {
        this.context = context;
        this.registrationManager = registrationManager;
        this.sku = sku;
        this.subscriptionType = subscriptionType;
    }

    /**
     * Returns the first details entry whose productId equals the current SKU. It returns null when
     * the answer is not OK, has no list or holds no match. An entry that is not JSON is logged and
     * skipped.
     */
    private JSONObject findProduct(Bundle answer) {
        ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
        if (answer.getInt("RESPONSE_CODE") != BILLING_RESPONSE_OK || details == null) {
            return null;
        }
        for (String detail : details) {
            try {
                JSONObject product = new JSONObject(detail);
                if (TextUtils.equals(sku, product.optString("productId"))) {
                    return product;
                }
            } catch (JSONException e) {
                Logger.logE(TAG + "Unreadable product details", e);
            }
        }
        return null;
    }

    /**
     * The item list and the data list run in parallel: the SKU's index in the item list picks its
     * purchase JSON in the data list. Example: items [a, b] with SKU b gives data[1]. A missing
     * list, a non-OK answer or a data list too short for the index gives null.
     */
    private String findPurchase(Bundle answer) {
        ArrayList<String> items = answer.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (answer.getInt("RESPONSE_CODE") != BILLING_RESPONSE_OK || items == null || data == null) {
            return null;
        }
        int index = items.indexOf(sku);
        return index >= 0 && index < data.size() ? data.get(index) : null;
    }

    /**
     * Reads the purchaseToken field. A purchase that is not JSON is logged instead.
     */
    private String getPurchaseToken(String purchase) {
        try {
            return new JSONObject(purchase).optString("purchaseToken");
        } catch (JSONException e) {
            Logger.logE(TAG + "Unreadable purchase", e);
            return "";
        }
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A registered user is needed only in personalized mode.
     */
    private boolean isRegistrationRequired() {
        // Without client features the user may subscribe without registering.
        PageFeatureModel featureModel = SollavoDataStore.getInstance().getClientFeatures();
        return featureModel != null && featureModel.isPersonalizedMode();
    }

    private void postToast(final int messageId) {
        // Runs the toast on the main thread, because this is called from OkHttp's callback
        // threads.
        mainHandler.post(() -> listener.onToastShow(LocaleUtils.getInstance().getString(messageId)));
    }

    public String getSKU() {
        return sku;
    }

    @Override
    public String getDialogTitle() {
        return LocaleUtils.getInstance().getString(R.string.subscription_dialog_title);
    }

    @Override
    public String getMessage() {
        return LocaleUtils.getInstance().getString(R.string.subscription_dialog_message);
    }

    @Override
    public String getPositiveButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.subscription_dialog_positive);
    }

    @Override
    public String getNegativeButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.subscription_dialog_negative);
    }

    /**
     * The station's subscription terms (HTML), empty without client features.
     */
    @Override
    public Spanned fetchSubscriptionDescription() {
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        String terms = clientFeatures != null ? clientFeatures.getDetailedTerms() : null;
        if (TextUtils.isEmpty(terms)) {
            return new SpannedString("");
        }
        return HtmlCompat.fromHtml(terms, HtmlCompat.FROM_HTML_MODE_COMPACT);
    }

    @Override
    public String getBillingPackage() {
        return "com.android.vending";
    }

    @Override
    public String getBillingAction() {
        return "com.android.vending.billing.InAppBillingService.BIND";
    }

    @Override
    public ServiceConnection getConnectionService() {
        return connection;
    }

    @Override
    public boolean isItEarlyToShow() {
        // With nothing stored the default is 0, so the dialog is never early until
        // reScheduleDialog has run once.
        return System.currentTimeMillis() < getPreferences().getLong(NEXT_DIALOG_TIME_KEY, 0L);
    }

    @Override
    public boolean isSubscriptionExists() {
        return subscriptionExists;
    }

    @Override
    public boolean isSubscribed() {
        return userSubscribed;
    }

    @Override
    public boolean isVendingAppInstalled() {
        try {
            // getPackageInfo throws NameNotFoundException when the Play Store package is not
            // installed.
            context.getPackageManager().getPackageInfo(getBillingPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean canShowSubscriptionDialog() {
        // Example: an unsubscribed user whose next dialog time has passed may see the dialog; a
        // subscribed user never does.
        return !userSubscribed && !isItEarlyToShow();
    }

    @Override
    public boolean isSubscriptionAvailable() {
        return subscriptionAvailable;
    }

    @Override
    public void reScheduleDialog() {
        reScheduleDialog(DEFAULT_DIALOG_DELAY_HOURS);
    }

    /**
     * The dialog is not shown again for the given number of hours.
     */
    @Override
    public void reScheduleDialog(int delay) {
        // Uses long arithmetic: 24 hours gives 24 × 3,600,000 = 86,400,000 ms ahead, and large
        // delays cannot overflow an int.
        long nextTime = System.currentTimeMillis() + delay * 60L * 60L * 1000L;
        getPreferences().edit().putLong(NEXT_DIALOG_TIME_KEY, nextTime).apply();
    }

    /**
     * Runs once the billing service is bound; before that there is nothing to ask.
     */
    @Override
    public void checkSubscription() {
        // onActivityResult also calls this after registration. Without a bound service that call
        // does nothing.
        if (billingService == null) {
            return;
        }
        try {
            checkForSubscription();
        } catch (RemoteException e) {
            Logger.logE(TAG + "Billing service died", e);
            listener.onServiceDied();
        }
    }

    @Override
    public void setSKU(String SKU) {
        this.sku = SKU;
    }

    @Override
    public void logInPressed() {
        Intent intent = new Intent(context, RegistrationActivity.class);
        // Skipping registration is allowed only when registration is not required. The listener
        // receives the intent to start.
        intent.putExtra(RegistrationActivity.SKIP_AVAILABLE_KEY, !isRegistrationRequired());
        listener.onRegistrationActivityCall(intent);
    }

    @Override
    public void subscribePressed(String SKU) {
        // The SKU is stored first, so the token request after the purchase names this product.
        setSKU(SKU);
        makeBillingRequest(SKU);
    }

    /**
     * Forgets what the last check found, before checking again.
     */
    @Override
    public void resoreSubscriptionData() {
        subscriptionExists = false;
        subscriptionAvailable = false;
        setUserSubscribed(false);
    }

    /**
     * Asks billing for a buy intent; the purchase screen answers request 111.
     */
    @Override
    public void makeBillingRequest(String SKU) {
        if (billingService == null) {
            listener.onServiceNotFound();
            return;
        }
        try {
            // Asks for a buy intent for a subscription to the given SKU under this app's package.
            Bundle answer = billingService.getBuyIntent(BILLING_API_VERSION, context.getPackageName(), SKU, ITEM_TYPE_SUBS, "");
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            // Only an OK answer that carries a PendingIntent reaches the listener, as the
            // IntentSender to start. Any other answer becomes a purchase-not-available toast.
            if (answer.getInt("RESPONSE_CODE") == BILLING_RESPONSE_OK && buyIntent != null) {
                listener.billingServiceCreated(buyIntent.getIntentSender());
            } else {
                Logger.logD(TAG + "No buy intent. Response " + answer.getInt("RESPONSE_CODE"));
                listener.onToastShow(LocaleUtils.getInstance().getString(R.string.subscription_purchase_not_available));
            }
        } catch (RemoteException e) {
            Logger.logE(TAG + "Billing service died", e);
            listener.onServiceDied();
        }
    }

    @Override
    public void setListener(SubscriptionModelListener listener) {
        this.listener = listener;
    }

    @Override
    public void restoreSubscription() {
        // Restoring needs the bound service. A found purchase is sent to the server again;
        // otherwise a nothing-to-restore toast shows.
        if (billingService == null) {
            listener.onServiceNotFound();
            return;
        }
        try {
            checkForBoughtSubscription(true);
        } catch (RemoteException e) {
            Logger.logE(TAG + "Billing service died", e);
            listener.onServiceDied();
        }
    }

    /**
     * Looks the product up, then the user's purchase of it.
     */
    @Override
    public void checkForSubscription() throws RemoteException {
        // State is reset first, so a failed or unsupported lookup leaves nothing from the last
        // check.
        resoreSubscriptionData();
        String packageName = context.getPackageName();
        // When subscriptions are not supported, the lookup is skipped, subscriptionAvailable stays
        // false, and the listener hears that the product was not found.
        if (billingService.isBillingSupported(BILLING_API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_OK) {
            Bundle query = new Bundle();
            // The details query carries only the current SKU.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Collections.singletonList(sku)));
            JSONObject product = findProduct(billingService.getSkuDetails(BILLING_API_VERSION, packageName, ITEM_TYPE_SUBS, query));
            subscriptionAvailable = product != null;
            // For a plain subscription, the listener gets the product's description and its price
            // on two lines.
            if (product != null && subscriptionType == SubscriptionType.SUBSCRIPTION) {
                listener.onSubscriptionFound(product.optString("description") + "\n" + product.optString("price"));
            }
        }
        if (!subscriptionAvailable) {
            Logger.logD(TAG + "Product " + sku + " not found in billing");
            listener.onSubscriptionNotFound();
        }
        // The purchase is still looked for when the product lookup failed.
        checkForBoughtSubscription(false);
    }

    @Override
    public String translateString(String stringId) {
        return LocaleUtils.getInstance().getString(stringId);
    }

    @Override
    public void setUserSubscribed(boolean userSubscribed) {
        this.userSubscribed = userSubscribed;
    }

    /**
     * A purchase is subscribed when the server already has its token. To restore is to send the
     * token of the found purchase again.
     */
    @Override
    public void checkForBoughtSubscription(boolean shouldRestore) throws RemoteException {
        // checkSubscription and restoreSubscription check the binding before reaching here, and
        // this method uses billingService directly.
        String purchase = findPurchase(billingService.getPurchases(BILLING_API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS, null));
        subscriptionExists = purchase != null;
        // Subscribed means the purchase's token equals the token stored after a successful token
        // request. A purchase whose token the server never took exists but is not subscribed.
        setUserSubscribed(subscriptionExists && TextUtils.equals(getPurchaseToken(purchase), PreferenceSettings.getInstance().getSubsToken()));
        // For a premium podcast, the listener gets the SKU itself when a purchase exists.
        if (subscriptionExists && subscriptionType == SubscriptionType.PREMIUM_PODCAST) {
            listener.onSubscriptionFound(sku);
        }
        // The listener hears both flags after each check, whether or not it restores.
        listener.subscriptionStateChanged(subscriptionExists, subscriptionAvailable);
        if (shouldRestore) {
            if (subscriptionExists) {
                sendTokenRequest(purchase);
            } else {
                listener.onToastShow(LocaleUtils.getInstance().getString(R.string.subscription_nothing_to_restore));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        if (requestCode == PURCHASE_REQUEST_CODE) {
            // A missing intent gives no purchase data and so counts as failed. A missing
            // RESPONSE_CODE extra counts as OK.
            String purchase = intentData != null ? intentData.getStringExtra("INAPP_PURCHASE_DATA") : null;
            int responseCode = intentData != null ? intentData.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_OK) : BILLING_RESPONSE_OK;
            // Only a completed purchase with data sends its token. A cancel, an error code or
            // missing data shows the failure toast.
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_OK && purchase != null) {
                sendTokenRequest(purchase);
            } else {
                Logger.logD(TAG + "Purchase not completed. Response " + responseCode);
                listener.onToastShow(LocaleUtils.getInstance().getString(R.string.subscription_purchase_failed));
            }
        } else if (requestCode == REGISTRATION_REQUEST_CODE) {
            // Without personalized mode the registration screen may be skipped.
            if (resultCode == Activity.RESULT_OK || !isRegistrationRequired()) {
                // A purchase parked by sendTokenRequest is sent now. Without one, the state is
                // checked afresh.
                if (pendingPurchase != null) {
                    sendTokenRequest(pendingPurchase);
                } else {
                    checkSubscription();
                }
            }
        }
    }

    /**
     * Sends the purchase's token to the station server; in personalized mode the user registers
     * first. A taken token makes the user subscribed.
     */
    @Override
    public void sendTokenRequest(Object data) {
        // String.valueOf turns the passed purchase JSON, of any object type, into the string read
        // below.
        final String purchase = String.valueOf(data);
        // In personalized mode an unregistered user goes to registration first. The purchase waits
        // in pendingPurchase until onActivityResult resumes it.
        if (isRegistrationRequired() && !registrationManager.isRegistered()) {
            Logger.logD(TAG + "User not registered. Open registration before sending the token");
            pendingPurchase = purchase;
            logInPressed();
            return;
        }
        pendingPurchase = null;
        final String token = getPurchaseToken(purchase);
        // The form carries the current SKU, the purchase token and this app's package name.
        FormBody body = new FormBody.Builder()
                .add("product_id", sku)
                .add("token", token)
                .add("package_name", context.getPackageName())
                .build();
        // The endpoint is the station server URL resource with "subscription" appended.
        String url = context.getString(R.string.station_server_url) + "subscription";
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.logE(TAG + "Token request failed", e);
                postToast(R.string.subscription_token_failed);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Any non-2xx answer counts as rejected. Success is read before the body is
                // closed.
                boolean taken = response.isSuccessful();
                response.close();
                if (!taken) {
                    Logger.logE(TAG + "Token request answered " + response.code());
                    postToast(R.string.subscription_token_failed);
                    return;
                }
                // The state changes run on the main thread. The stored token is what makes later
                // checks count this purchase as subscribed.
                mainHandler.post(() -> {
                    PreferenceSettings.getInstance().setSubsToken(token);
                    subscriptionExists = true;
                    setUserSubscribed(true);
                    listener.subscribeLoginCompleted();
                });
            }
        });
    }
}
