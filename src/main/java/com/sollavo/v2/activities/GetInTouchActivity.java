/*
 * Lists the ways to reach a show and opens the matching Android screen for the one tapped.
 * onCreate wraps the intent in the mvp GetInTouchModel and hands it to GetInTouchPresenter, with
 * this activity as listener. The presenter answers through the listener methods: OnConfigured
 * builds the adapter and loads the banner ad, while failedToConfigure shows a message and closes.
 * Each contact tap becomes an implicit intent sent through openIntent.
 */
package com.sollavo.v2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.GetInTouchModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.sollavo.v2.dialogs.MessageDialog;
import com.sollavo.v2.presenters.GetInTouchPresenter;
import com.nobexinc.v2.rc.R;

/**
 * Contact the show: opened with a show or a get-in-touch model in the intent (see
 * v2.models.mvp.GetInTouchModel for the extras), it lists the ways to reach the show and opens the
 * Android screen of the one tapped. Without a model it says so and closes.
 */
public class GetInTouchActivity extends TrackableActivity implements GetInTouchPresenter.GetInTouchListener {

    /**
     * The simple class name, used both as the log prefix and as the dialog fragment tag.
     */
    private static final String TAG = GetInTouchActivity.class.getSimpleName();

    GetInTouchPresenter presenter;
    RecyclerView contactList;
    ViewGroup adParent;

    @Override
    protected boolean showStationSpinner() {
        return false;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.title_get_in_touch));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_in_touch);

        contactList = findViewById(R.id.contact_list);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        adParent = findViewById(R.id.getInTouchBannerAdContainer);

        // The full package name is needed because core's GetInTouchModel is already imported.
        presenter = new GetInTouchPresenter(new com.sollavo.v2.models.mvp.GetInTouchModel(this, getIntent()), this);
        presenter.setupContactList();
    }

    /**
     * An intent that no app can handle is logged with its URI instead of crashing the screen.
     */
    private void openIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logE(TAG + ": no app opens " + intent.getData(), e);
        }
    }

    @Override
    public void adapterConfigured(ContactUsAdapter adapter) {
        contactList.setAdapter(adapter);
    }

    /**
     * The adapter is set up first, then the ad request fills the banner container.
     */
    @Override
    public void OnConfigured() {
        presenter.setupAdapter();
        presenter.initAdAndRequest(adParent);
    }

    @Override
    public void failedToConfigure() {
        Logger.logE(TAG + ": no show or contact details in the intent");
        // The message dialog finishes the activity when done, so a failed setup never leaves an
        // empty list open.
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putString(MessageDialog.MESSAGE_KEY, LocaleUtils.getInstance().getString(R.string.get_in_touch_failed));
        dialog.setArguments(arguments);
        dialog.setOnFinishMessageDialogListener(new MessageDialog.onFinishMessageDialogListener() {
            @Override
            public void onFinishedMessageDialog() {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), TAG);
    }

    @Override
    public void onCallClicked(GetInTouchModel callModel) {
        // ACTION_DIAL only fills in the number; the user still places the call.
        openIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callModel.getPhone())));
    }

    @Override
    public void onEmailClicked(GetInTouchModel emailModel) {
        // SENDTO with a mailto: URI limits the choice to apps that handle mail addresses.
        openIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailModel.getEmail())));
    }

    @Override
    public void onSmsClicked(GetInTouchModel smsModel) {
        openIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsModel.getSMS())));
    }

    /**
     * A tweet to the show's account, written in the browser or the app that opens tweet links.
     */
    @Override
    public void onTwitterClicked(GetInTouchModel twitterModel) {
        // Adds a leading @ when it is missing: "show" becomes "@show", while "@show" stays as it
        // is.
        String account = twitterModel.getTwitter().startsWith("@") ? twitterModel.getTwitter() : "@" + twitterModel.getTwitter();
        // Uri.encode turns "@show " into "%40show%20", giving a pre-filled text with a space after
        // the handle.
        openIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(account + " "))));
    }
}
