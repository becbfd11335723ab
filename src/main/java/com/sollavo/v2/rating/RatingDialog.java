/*
 * Hosts the rating prompt as a DialogFragment, with RatingPresenter building the dialog and
 * routing its buttons back here. Each button logs an analytics event, has the presenter record the
 * choice, and then dismisses the dialog. For "rate now", the presenter returns a store intent
 * through handleIntent, which is started from the host activity captured in onAttach. Callers can
 * use canShowRatingDialog to check the saved schedule before showing the fragment.
 */
package com.sollavo.v2.rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;

public class RatingDialog extends DialogFragment implements RatingPresenter.RatingDialogClickListener {
    AppCompatActivity parentActivity;
    /**
     * Built in the field initializer, so it already exists when onCreateDialog runs. Each fragment
     * instance gets its own presenter and model.
     */
    RatingPresenter ratingPresenter = new RatingPresenter(this);

    public boolean canShowRatingDialog() {
        return ratingPresenter.canShowDialog();
    }

    @Override
    public void handleIntent(Intent intent) {
        Logger.logD("RatingDialog: Handling intent");
        // The intent is only started when the fragment was attached to an AppCompatActivity;
        // otherwise it is dropped.
        if (null != parentActivity) {
            parentActivity.startActivity(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            parentActivity = (AppCompatActivity) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The presenter's builder has already shown this dialog, and the presenter is set as its
        // click and cancel listener.
        return ratingPresenter.createDialog(getContext());
    }

    @Override
    public void onLaterButtonClick(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("later");
        // "Later" and "never" differ only in the flag saved. Both move the next prompt time three
        // days ahead.
        ratingPresenter.scheduleNextLaunch(false);
        dialog.dismiss();
    }

    @Override
    public void onNeverButtonClick(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("not_thanks");
        ratingPresenter.scheduleNextLaunch(true);
        dialog.dismiss();
    }

    @Override
    public void onRateButtonClicked(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("rate_now");
        // The presenter saves the "rated" state and calls handleIntent before the dialog is
        // dismissed.
        ratingPresenter.createRateIntent(getContext());
        dialog.dismiss();
    }
}
