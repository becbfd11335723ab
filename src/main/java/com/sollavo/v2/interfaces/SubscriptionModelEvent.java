/*
 * Declares the contract for a subscription model. It covers text getters for a subscription dialog
 * and its description, the billing package, action and service connection, and boolean checks that
 * decide whether the dialog may be shown. It also covers actions for login, subscribing, restoring
 * and billing requests, and setListener, which takes a SubscriptionModelListener callback.
 */
package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.text.Spanned;

public interface SubscriptionModelEvent {

    String getDialogTitle();
    String getMessage();
    String getPositiveButtonTitle();
    String getNegativeButtonTitle();
    Spanned fetchSubscriptionDescription();
    String getBillingPackage();
    String getBillingAction();
    ServiceConnection getConnectionService();
    boolean isItEarlyToShow();
    boolean isSubscriptionExists();
    boolean isSubscribed();
    boolean isVendingAppInstalled();
    boolean canShowSubscriptionDialog();
    boolean isSubscriptionAvailable();

    void reScheduleDialog();
    void reScheduleDialog(int delay);
    void checkSubscription();
    void setSKU(String SKU);
    void logInPressed();
    void subscribePressed(String SKU);
    void resoreSubscriptionData();
    void makeBillingRequest(String SKU);
    void setListener(SubscriptionModelListener listener);
    void restoreSubscription();
    /**
     * Both check methods declare RemoteException, so every caller has to catch it or declare it
     * again.
     */
    void checkForSubscription() throws RemoteException;
    String translateString(String stringId);
    void setUserSubscribed(boolean userSubscribed);
    void checkForBoughtSubscription(boolean shouldRestore) throws RemoteException;
    /**
     * The parameters match an Activity's result callback, so an Activity can hand its result
     * straight to the model.
     */
    void onActivityResult(int requestCode, int resultCode, Intent intentData);
    void sendTokenRequest(Object data);

    /**
     * Separates the two purchase kinds the model can work with: a plain subscription and a premium
     * podcast.
     */
    enum SubscriptionType {
        SUBSCRIPTION,
        PREMIUM_PODCAST
    }
}
