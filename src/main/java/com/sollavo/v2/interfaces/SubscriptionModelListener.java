/*
 * Declares the callbacks that report subscription outcomes: whether a subscription was found,
 * login completion, toast text, billing-service events including the IntentSender, state changes
 * carrying existence and availability flags, and registration Intents.
 */
package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.IntentSender;

public interface SubscriptionModelListener {

    void onSubscriptionNotFound();
    void onSubscriptionFound(String data);
    void subscribeLoginCompleted();
    void onToastShow(String message);
    void onServiceDied();
    void subscriptionStateChanged(boolean isSubscriptionExists, boolean isSubscriptionAvailable);
    void onServiceDisconnected();
    void billingServiceCreated(IntentSender intentSender);
    void onRegistrationActivityCall(Intent intent);
    void onServiceNotFound();
}
