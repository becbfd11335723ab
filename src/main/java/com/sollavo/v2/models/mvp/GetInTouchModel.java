/*
 * Builds the list of contact options for a get-in-touch screen from a model carried in the
 * launching Intent. setupList reads either a get-in-touch model or a show model, depending on an
 * int extra. It adds an item for each contact channel the model provides, skipping SMS and call on
 * devices without telephony, and reports success or failure. generateAdapter then wraps the items
 * in a ContactUsAdapter. This class is the adapter's click listener and forwards clicks to its own
 * listener, so setListener must be called before setupList or generateAdapter.
 */
package com.sollavo.v2.models.mvp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

public class GetInTouchModel implements ContactUsAdapter.ContactItemClickListener {

    private ArrayList<ContactUsItem> items;
    private ContactUsAdapter adapter;
    private Context context;
    private GetInTouchModelListener listener;
    private com.sollavo.core.models.GetInTouchModel getInTouchModel;
    private Intent intent;

    public GetInTouchModel(Context context, Intent intent) {
        this.intent = intent;
        this.context = context;
        this.items = new ArrayList<>();
    }

    /**
     * Items are appended in call order, so the order of calls in setupList sets the on-screen
     * order.
     */
    private void configureItem(ContactType id, int title, boolean shouldBeAdded) {
        if (shouldBeAdded) {
            ContactUsItem item = new ContactUsItem();
            item.setCaption(title);
            item.setId(id);
            items.add(item);
        }
    }

    /**
     * If the extra is missing, the default -1 falls to the default branch and null is returned.
     * setupList then reports failedToConfigure.
     */
    private Model getModelToParse() {
        // 0: get-in-touch model, 1: show model
        switch (intent.getIntExtra("PARCELABLE_SHOW_KEY", -1)) {
            case 1:
                return intent.getParcelableExtra("SHOW_MODEL_KEY");
            case 0:
                return intent.getParcelableExtra("GET_IN_TOUCH_MODEL_KEY");
            default:
                return null;
        }
    }

    /**
     * Returns false when there is no package manager or the lookup throws, which hides the SMS and
     * call items.
     */
    private boolean isTelephonyManagerEnabled() {
        boolean isSystemFeatureEnabled = false;
        try {
            if (context.getPackageManager() != null)
                isSystemFeatureEnabled = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSystemFeatureEnabled;
    }

    /**
     * Uses whatever items setupList has added so far. Called before setupList, the adapter gets an
     * empty list.
     */
    public void generateAdapter() {
        adapter = new ContactUsAdapter(context, items, this);
        listener.adapterConfigured(adapter);
    }

    public String getAdUnitId() {
        ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        if (model != null && model.getFeatureAds() != null) {
            return model.getFeatureAds().getBannerAd();
        }
        return "";
    }

    public com.sollavo.core.models.GetInTouchModel getGetInTouchModel() {
        return getInTouchModel;
    }

    public boolean isGoogleAd() {
        ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        return model == null || model.getFeatureAds() == null || TextUtils.equals(model.getFeatureAds().getAdNetwork(), "adMob");
    }

    @Override
    public void onItemClick(ContactType id) {
        listener.onItemClick(id);
    }

    public void setListener(GetInTouchModelListener listener) {
        this.listener = listener;
    }

    /**
     * For a show model, contact data comes from the show's nested get-in-touch object. If that is
     * null, the failure branch below runs.
     */
    public void setupList() {
        Model model = getModelToParse();
        if (model != null) {
            if (model instanceof com.sollavo.core.models.GetInTouchModel)
                getInTouchModel = (com.sollavo.core.models.GetInTouchModel) model;
            if (model instanceof ShowModel)
                getInTouchModel = ((ShowModel) model).getGetInTouch();
            if (getInTouchModel != null) {
                // Items are added in the order SMS, CALL, TWITTER, EMAIL. For example, a model
                // with only phone and email on a device without telephony yields just the EMAIL
                // item.
                boolean shouldUseItem = getInTouchModel.getSMS() != null && isTelephonyManagerEnabled();
                configureItem(ContactType.SMS, R.string.text_us, shouldUseItem);
                Logger.logD("GetInTouchActivity: configureButtonForShow: SMS button is set to be " + (shouldUseItem ? "ENABLED" : "DISABLED"));
                shouldUseItem = getInTouchModel.getPhone() != null && isTelephonyManagerEnabled();
                configureItem(ContactType.CALL, R.string.call_the_show, shouldUseItem);
                Logger.logD("GetInTouchActivity: configureButtonForShow: CALL button is set to be " + (shouldUseItem ? "ENABLED" : "DISABLED"));
                // Twitter and email need only a non-null value, with no device feature check.
                shouldUseItem = getInTouchModel.getTwitter() != null;
                configureItem(ContactType.TWITTER, R.string.tweet_us, shouldUseItem);
                Logger.logD("GetInTouchActivity: configureButtonForShow: TWEET button is set to be " + (shouldUseItem ? "ENABLED" : "DISABLED"));
                shouldUseItem = getInTouchModel.getEmail() != null;
                configureItem(ContactType.EMAIL, R.string.email_us, shouldUseItem);
                Logger.logD("GetInTouchActivity: configureButtonForShow: EMAIL button is set to be " + (shouldUseItem ? "ENABLED" : "DISABLED"));
                listener.configuredSuccess();
            } else {
                listener.failedToConfigure();
            }
        } else {
            listener.failedToConfigure();
        }
    }

    public enum ContactType {
        SMS, CALL, EMAIL, TWITTER
    }

    public interface GetInTouchModelListener {
        void configuredSuccess();
        void failedToConfigure();
        void adapterConfigured(ContactUsAdapter adapter);
        void onItemClick(ContactType id);
    }

    public static class ContactUsItem {
        private String caption;
        private int imageSource;
        private ContactType id;


        public String getCaption() {
            return caption;
        }

        public ContactType getId() {
            return id;
        }

        public int getImageSource() {
            return imageSource;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        /**
         * Picks the icon from the type. Until setId runs, imageSource stays 0, and passing null
         * throws a NullPointerException from the switch.
         */
        public void setId(ContactType id) {
            this.id = id;
            switch (this.id) {
                case CALL:
                    imageSource = R.drawable.ic_call;
                    break;
                case SMS:
                    imageSource = R.drawable.ic_chat_bubble;
                    break;
                case EMAIL:
                    imageSource = R.drawable.ic_email;
                    break;
                case TWITTER:
                    imageSource = R.drawable.ic_twitter;
                    break;
            }
        }

        /**
         * Resolves a string resource id through LocaleUtils, so the caption follows the app's
         * locale setting rather than a fixed string.
         */
        public void setCaption(int titleId) {
            this.caption = LocaleUtils.getInstance().getString(titleId);
        }
    }
}
