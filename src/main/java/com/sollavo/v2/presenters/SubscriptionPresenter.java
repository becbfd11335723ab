/*
 * Sits between a subscription screen and SubscriptionModelV2. Screen presses, activity results and
 * translation requests go down to the model, and the model's callbacks come back through this
 * class as calls on OnSubscriptionEventsListener. The screen binds and unbinds the billing service
 * when asked, and isBound records whether a bind was requested, which decides what disconnecting
 * and the retry dialog do. The presenter registers as the model's listener when it is built, so it
 * must exist before the model reports anything.
 */
package com.sollavo.v2.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.sollavo.core.utils.Logger;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.sollavo.v2.models.mvp.SubscriptionModelV2;

/**
 * Connects a subscription screen to the billing model: binds the billing service through the
 * screen, passes its presses and results to the model and turns the model's findings into screen
 * events.
 */
public class SubscriptionPresenter implements SubscriptionModelListener {

    private static final String TAG = "SUBSCRIPTION_PRESENTER: ";

    /**
     * Used only as the parent of the retry dialog.
     */
    private final Activity activity;
    private final SubscriptionModelV2 model;
    private final OnSubscriptionEventsListener listener;
    /**
     * Set once a bind is requested and cleared on unbind; it tracks the request, not whether the
     * connection has come up.
     */
    private boolean isBound;

    public SubscriptionPresenter(Activity activity, SubscriptionModelV2 model, OnSubscriptionEventsListener listener) {
        this.activity = activity;
        this.model = model;
        this.listener = listener;
        // From here on every model callback reaches the screen through this presenter.
        model.setListener(this);
    }

    /**
     * Binds the billing service when the billing app is installed; otherwise the screen hears
     * onServiceNotFound if reportNotFound is set.
     */
    public void tryToConnectToBillingService(boolean reportNotFound) {
        if (model.isVendingAppInstalled()) {
            // Setting the package makes the intent explicit, which Android requires for binding a
            // service.
            Intent serviceIntent = new Intent(model.getBillingAction());
            serviceIntent.setPackage(model.getBillingPackage());
            listener.bindBillingService(serviceIntent, model.getConnectionService(), Context.BIND_AUTO_CREATE);
            // Recorded at once, so a later disconnect unbinds and the retry dialog re-checks
            // instead of binding a second time.
            isBound = true;
        } else if (reportNotFound) {
            Logger.logD(TAG + "Billing app not installed");
            listener.onServiceNotFound();
        }
    }

    public void tryToDisconnectFromBillingService(boolean unbind) {
        // Both conditions must hold; after the first unbind isBound is false, so repeated calls do
        // nothing.
        if (unbind && isBound) {
            listener.unbindBillingService(model.getConnectionService());
            isBound = false;
        }
    }

    public boolean isUserSubscribed() {
        return model.isSubscribed();
    }

    public void handleSubscriptionPressed(String packageName) {
        // The screen hears of the press before availability is known, so it sees
        // onSubscribePressed even when the next call is onSubscriptionProblem.
        listener.onSubscribePressed();
        if (model.isSubscriptionAvailable()) {
            startBuillingRequest(packageName);
        } else {
            listener.onSubscriptionProblem();
        }
    }

    public void startBuillingRequest(String packageName) {
        Logger.logD(TAG + "Start billing request for " + packageName);
        // The package name only goes to the log; the purchase is asked for with the model's own
        // SKU.
        model.subscribePressed(model.getSKU());
    }

    public void handleLogInPressed() {
        model.logInPressed();
    }

    public void restoreSubscription() {
        model.restoreSubscription();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        model.onActivityResult(requestCode, resultCode, data);
    }

    public Spanned fetchSubscriptionDescription() {
        return model.fetchSubscriptionDescription();
    }

    /**
     * Replaces the view's text (a text key or plain text) with its translation; html marks text
     * that may hold HTML.
     */
    public void getTranslation(TextView view, boolean html) {
        String text = model.translateString(view.getText().toString());
        if (html) {
            view.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else {
            view.setText(text);
        }
    }

    /**
     * Offers to try the billing check again; closing it keeps it away for a while.
     */
    public void createErrorDialog() {
        // While the model says it is too early, no dialog appears at all.
        if (model.isItEarlyToShow()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(model.getDialogTitle())
                .setMessage(model.getMessage())
                .setPositiveButton(model.getPositiveButtonTitle(), (dialog, which) -> {
                    // When bound, the model checks again; when not bound, binding is tried with
                    // reportNotFound true so a missing billing app reaches the screen.
                    if (isBound) {
                        model.checkSubscription();
                    } else {
                        tryToConnectToBillingService(true);
                    }
                })
                .setNegativeButton(model.getNegativeButtonTitle(), (dialog, which) -> model.reScheduleDialog())
                .show();
    }

    /**
     * This and the other overrides, except subscriptionStateChanged, pass the model's event on to
     * the screen unchanged.
     */
    @Override
    public void onSubscriptionNotFound() {
        listener.onSubscriptionNotFound();
    }

    @Override
    public void onSubscriptionFound(String data) {
        listener.onSubscriptionFound(data);
    }

    @Override
    public void subscribeLoginCompleted() {
        listener.subscribeLoginCompleted();
    }

    @Override
    public void onToastShow(String message) {
        listener.onToastShow(message);
    }

    @Override
    public void onServiceDied() {
        listener.onServiceDied();
    }

    /**
     * A purchase whose token the server has is valid; one it lacks still needs restoring or a
     * log-in.
     */
    @Override
    public void subscriptionStateChanged(boolean isSubscriptionExists, boolean isSubscriptionAvailable) {
        // For example, exists true but the model not subscribed gives onTokenIsNotValid, while
        // exists false with available false gives no call at all.
        if (isSubscriptionExists) {
            if (model.isSubscribed()) {
                listener.onSubscriptionValid();
            } else {
                listener.onTokenIsNotValid();
            }
        } else if (isSubscriptionAvailable) {
            listener.onSubscriptionNotExists();
        }
    }

    @Override
    public void onServiceDisconnected() {
        listener.onServiceDisconnected();
    }

    @Override
    public void billingServiceCreated(IntentSender intentSender) {
        listener.billingServiceCreated(intentSender);
    }

    @Override
    public void onRegistrationActivityCall(Intent intent) {
        listener.onRegistrationActivityCall(intent);
    }

    @Override
    public void onServiceNotFound() {
        listener.onServiceNotFound();
    }

    /**
     * Implemented by the screen, which does the binding with its own context and reacts to each
     * event.
     */
    public interface OnSubscriptionEventsListener {
        void billingServiceCreated(IntentSender intentSender);

        void bindBillingService(Intent serviceIntent, ServiceConnection serviceConnection, int flags);

        void unbindBillingService(ServiceConnection serviceConnection);

        void onRegistrationActivityCall(Intent intent);

        void onSubscribePressed();

        void onSubscriptionFound(String data);

        void onSubscriptionNotFound();

        void onSubscriptionValid();

        void onSubscriptionNotExists();

        void onSubscriptionProblem();

        void onTokenIsNotValid();

        void subscribeLoginCompleted();

        void onToastShow(String message);

        void onServiceNotFound();

        void onServiceDisconnected();

        void onServiceDied();

        void checkSubscription();
    }
}
