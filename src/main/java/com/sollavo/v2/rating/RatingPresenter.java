/*
 * Connects RatingModel with the view-side listener. It builds and shows an AlertDialog from the
 * model's texts and maps each button to a listener callback. A cancel is saved as "not rated", and
 * the presenter also builds the store intent. The listener decides what follows a click and calls
 * back into scheduleNextLaunch or createRateIntent.
 */
package com.sollavo.v2.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

public class RatingPresenter implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Implemented by the view. The presenter calls the three click methods from onClick and
     * handleIntent from createRateIntent.
     */
    public interface RatingDialogClickListener {
        void handleIntent(Intent intent);
        void onLaterButtonClick(DialogInterface dialog);
        void onNeverButtonClick(DialogInterface dialog);
        void onRateButtonClicked(DialogInterface dialog);
    }

    RatingModel ratingModel;
    RatingDialogClickListener listener;

    public RatingPresenter(RatingDialogClickListener listener) {
        this.listener = listener;
        ratingModel = new RatingModel();
    }

    public boolean canShowDialog() {
        return ratingModel.canShowRatingDialog();
    }

    /**
     * builder.show() creates and displays the dialog. The positive button is "rate", negative is
     * "never" and neutral is "later". All three, plus cancel, are handled by this presenter.
     */
    public AlertDialog createDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ratingModel.getRatingTitle())
                .setMessage(ratingModel.getRatingMessage())
                .setPositiveButton(ratingModel.getRateButtonTitle(), this)
                .setNegativeButton(ratingModel.getNeverButtonTitle(), this)
                .setNeutralButton(ratingModel.getLaterButtonTitle(), this)
                .setOnCancelListener(this);

        return builder.show();
    }

    public void createRateIntent(Context context) {
        ratingModel.updateRating(true);
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // The fallback intent is built fresh, so it carries none of the flags added above.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }

        listener.handleIntent(intent);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, such as back press or an outside tap, is saved the same way as "later": not
        // rated, next prompt in three days.
        ratingModel.updateRating(false);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other which value is ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                listener.onRateButtonClicked(dialog);
            }
            break;
            case DialogInterface.BUTTON_NEGATIVE: {
                listener.onNeverButtonClick(dialog);
            }
            break;
            case DialogInterface.BUTTON_NEUTRAL: {
                listener.onLaterButtonClick(dialog);
            }
            break;
        }
    }

    /**
     * Called with true for "never" and false for "later".
     */
    public void scheduleNextLaunch(boolean isRate) {
        ratingModel.updateRating(isRate);
    }
}
