/*
 * Requests premium podcast posts for a source by registering for a notification key built from
 * that source, then handles any posts already returned. Fetched posts may also be handed to
 * FullPlayerUtils before the listener sees them. Helper methods add a clickable "more" link to
 * ellipsized subtitles, render subscription terms from HTML and build Fresco image controllers.
 * requestPostBundle builds the extras for opening a post. setListener must come before any
 * request, setPostToOpen before requestPostBundle, and destroy removes the registration made by
 * requestPremiumShows.
 */
package com.sollavo.v2.models.mvp;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.nobexinc.v2.rc.R;

/**
 * Loads premium podcast posts for a source through SollavoDataStore and reports results, errors and
 * UI text changes to a PremiumModelListener.
 */
public class PremiumPodcastModel implements DataStore.ModelsListener {

    /**
     * Prefixed to log messages from this class.
     */
    private static String TAG = "PREMIUM_ONDEMAND";
    /**
     * Read by requestPostBundle, which dereferences it without a null check.
     */
    private PostModel postToOpen;
    private PremiumModelListener listener;
    /**
     * Last source passed to requestPremiumShows. Both registration and unregistration build their
     * key from it.
     */
    private String sources;
    private RegistrationManager regManager;

    public PremiumPodcastModel(RegistrationManager regManager) {
        this.regManager = regManager;
    }

    /**
     * Posts go to the full player only when client features exist and allow player items. The
     * listener is notified either way.
     */
    private void handlePremiumPost(PostsModel postsModel) {
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        boolean shouldPreparePosts = clientFeaturesModel != null && clientFeaturesModel.isPlayerItemsAvailable();
        if (shouldPreparePosts)
            FullPlayerUtils.getInstance().setPosts(postsModel.getPosts());
        listener.fetchedModel(postsModel);
    }

    /**
     * For sources "abc", the key is "PODCAST_POSTS_NOTIFICATIONabcnull". If sources is null, the
     * key contains "null" twice.
     */
    private void registerShowsListener() {
        SollavoDataStore.getInstance().registerListener(this, "PODCAST_POSTS_NOTIFICATION" + sources + "null");
    }

    /**
     * Builds the key from the current sources. After two requestPremiumShows calls with different
     * sources, only the latest key is unregistered.
     */
    private void unregisterShowsListener() {
        SollavoDataStore.getInstance().unregisterListener(this, "PODCAST_POSTS_NOTIFICATION" + sources + "null");
    }

    /**
     * Only checks that a URL string is present. It does not check that the image can be loaded.
     */
    public boolean checkImageExists(String url) {
        return !TextUtils.isEmpty(url);
    }

    /**
     * Checks only the last line's ellipsis count. A title that is not ellipsized produces no
     * callback.
     */
    public void checkIsEllipsized(final String title, Layout layout) {
        if (layout != null && !TextUtils.isEmpty(title)) {
            int linesCount = layout.getLineCount();
            if (linesCount > 0) {
                int ellipsisCount = layout.getEllipsisCount(linesCount - 1);
                if (ellipsisCount > 0) {
                    String moreString = "  " + LocaleUtils.getInstance().getString(R.string.registration_more);
                    Paint paint = layout.getPaint();
                    float width = paint.measureText("a");
                    float moreWidth = paint.measureText(moreString);
                    // Converts the pixel width of the "more" text into an estimated count of
                    // "a"-sized characters, plus one. For example, "a" at 10px and "more" at 55px
                    // gives ceil(5.5) + 1 = 7.
                    double moreWidthInLetters = Math.ceil(moreWidth / width) + 1;
                    Spannable spanableText = Spannable.Factory.getInstance().newSpannable(moreString);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            listener.moreClick();
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    };
                    // The span covers the whole "more" text, including its two leading spaces, so
                    // tapping any part calls moreClick.
                    spanableText.setSpan(clickableSpan, 0, spanableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Trims the ellipsized characters plus room for the link. For a title of
                    // length 120 with ellipsisCount 20 and 7 letters of room, characters 0 to 92
                    // are kept. Math.max stops a negative end index.
                    SpannableStringBuilder finalSpanableStringBuilder = new SpannableStringBuilder(title.substring(0, Math.max(0, title.length() - (int) (ellipsisCount + moreWidthInLetters))));
                    CharSequence concat = TextUtils.concat(finalSpanableStringBuilder, spanableText);
                    Logger.logD(TAG + "Text is ellipsized. Show the 'More' button");
                    listener.subtitleTextChanged(concat);
                }
            }
        }
    }

    public void destroy() {
        unregisterShowsListener();
    }

    public void fetchSubscriptionDescription() {
        Spanned text;
        // Without client features the description is empty.
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        String terms = features != null ? features.getDetailedTerms() : "";
        // API 24 and above takes the compact HTML mode. Older versions fall back to the
        // single-argument fromHtml.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            text = Html.fromHtml(terms, Html.FROM_HTML_MODE_COMPACT);
        } else {
            text = Html.fromHtml(terms);
        }
        listener.subscriptionDescriptionFetched(text);
    }

    /**
     * Passing the old controller lets Fresco reuse it for the view. Progressive rendering shows
     * partial JPEGs while loading, and animated images start on their own.
     */
    public DraweeController getController(String imageUrl, DraweeController oldController) {
        ImageRequest sourceRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                .setProgressiveRenderingEnabled(true)
                .build();
        return Fresco.newDraweeControllerBuilder()
                .setOldController(oldController)
                .setAutoPlayAnimations(true)
                .setImageRequest(sourceRequest)
                .build();
    }

    /**
     * Builds a new hierarchy on each call. The same placeholder drawable serves while loading and
     * on failure, and images are center-cropped.
     */
    public GenericDraweeHierarchy getDraweeHierarchy() {
        return new GenericDraweeHierarchyBuilder(requestResources())
                .setFailureImage(R.drawable.album_cover_placeholder)
                .setPlaceholderImage(R.drawable.album_cover_placeholder)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .build();
    }

    public String getErrorMessage() {
        return requestResources().getString(R.string.connection_error_message);
    }

    /**
     * The catch covers missing client features and a missing page model. In either case an empty
     * title is returned.
     */
    public String getToolbarTitle(String source) {
        String title = "";
        try {
            PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.PODCAST_PREMIUM, source);
            title = pageModel.getTitle(SollavoApplication.getAppContext());
        } catch (NullPointerException e) {
            Logger.logE("DrawerBaseActivity: getToolbarTitle - null pointer exception");
        }
        return title;
    }

    /**
     * Registration only matters in personalized mode. When client features are missing or not
     * personalized this returns true, otherwise it returns regManager.isRegistered().
     */
    public boolean isUserRegistered() {
        PageFeatureModel featureModel = SollavoDataStore.getInstance().getClientFeatures();
        return (featureModel == null || !featureModel.isPersonalizedMode()) || regManager.isRegistered();
    }

    @Override
    public void onModelFetchFailed(String name, Throwable error) {
        listener.fetchingFailed();
    }

    /**
     * The notification name is ignored, and any object that is not a PostsModel throws
     * ClassCastException.
     */
    @Override
    public void onModelFetched(String name, Object object) {
        handlePremiumPost((PostsModel) object);
    }

    /**
     * Needs an Activity context for AlertDialog. The dialog shows at once with the message and no
     * buttons.
     */
    public void prepareFullTextDialog(Activity context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.show();
    }

    /**
     * Besides building the extras, this records the source as last selected and adds postToOpen to
     * the recent list. The add-date extra is set only when the post has a calendar.
     */
    public Bundle requestPostBundle(String title, boolean postBought) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.sollavo.activities.expanded.AUTOPLAY", true);
        bundle.putBoolean("com.sollavo.activities.expanded.FROMDEEPLINK", false);
        bundle.putParcelable("com.sollavo.activities.expanded.SHOW_MODEL_KEY", postToOpen.getShow());
        bundle.putBoolean("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
        bundle.putBoolean("com.sollavo.activities.expanded.USER_LOGGEDIN_KEY", isUserRegistered());
        bundle.putBoolean("com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY", postBought);
        if (postToOpen.getCalendar() != null) {
            bundle.putString("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(postToOpen.getCalendar()));
        }
        bundle.putBoolean("continuousPlay", postToOpen.isContinuousPlay());
        bundle.putString("source", title);
        PreferenceSettings.getInstance().setLastSelectedSources(title);
        PreferenceSettings.getInstance().writePostToRecentList(postToOpen);
        return bundle;
    }

    /**
     * The listener is registered before getPosts so later results for this key arrive through
     * onModelFetched. When getPosts already returns a model, it is handled right away.
     */
    public void requestPremiumShows(String sources) {
        this.sources = sources;
        registerShowsListener();
        PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, sources, "null", false);
        if (postsModel != null)
            handlePremiumPost(postsModel);
    }

    /**
     * Uses the application context, so resources follow app-wide configuration rather than any
     * Activity's theme.
     */
    public Resources requestResources() {
        return SollavoApplication.getAppContext().getResources();
    }

    public void setListener(PremiumModelListener listener) {
        this.listener = listener;
    }

    public void setPostToOpen(PostModel postToOpen) {
        this.postToOpen = postToOpen;
    }

    /**
     * Receives posts, fetch failures, the terms text, the shortened subtitle and taps on the
     * "more" link. It is called without null checks, so it must be set first.
     */
    public interface PremiumModelListener {
        void fetchedModel(Model postsModel);
        void subscriptionDescriptionFetched(Spanned text);
        void subtitleTextChanged(CharSequence subtitle);
        void moreClick();
        void fetchingFailed();
    }
}
