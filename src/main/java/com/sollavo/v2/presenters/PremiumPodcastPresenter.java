/*
 * Presenter for a premium podcast page, configured through a string map whose keys are the
 * constants below. It asks a PremiumPodcastModel for shows, the image, the subscription
 * description and post bundles, and forwards the model's callbacks to a PremiumPodcastListener.
 * The constructor registers it as the model's listener. setParams must run before any method that
 * reads the map, because params is null until then. handleItemPressed decides whether a tapped
 * post opens or the user is told they are not subscribed.
 */
package com.sollavo.v2.presenters;

import android.app.Activity;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.view.Gravity;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.models.mvp.PremiumPodcastModel;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.Map;

public class PremiumPodcastPresenter implements PremiumPodcastModel.PremiumModelListener {

	/**
	 * Keys looked up in the map given to setParams; they are static but not final.
	 */
	public static String PREMIUM_TITLE_KEY = "PremiumTitle";
	public static String PREMIUM_DESCRIPTION_KEY = "PremiumSubtitle";
	public static String PREMIUM_SKU_NAME_KEY = "PremiumSkuNameSource";
	public static String PREMIUM_IMAGE_KEY = "PremiumImage";
	public static String PREMIUM_LIST_SOURCE_KEY = "PremiumListSource";

	private static String LOREM = "  --  Lorem input stream Lorem input stream Lorem input stream Lorem input stream Lorem input stream Lorem input stream Lorem input stream";
	private static String TAG = "PREMIUM_ONDEMAND";

	private PremiumPodcastListener premiumListener;
	private PremiumPodcastModel premiumModel;
	private Map<String, String> params;

	public PremiumPodcastPresenter(PremiumPodcastModel model, PremiumPodcastListener listener)
	{
		this.premiumListener = listener;
		this.premiumModel = model;

		premiumModel.setListener(this);
	}

	/**
	 * Every message is prefixed with the TAG so these logs can be filtered together.
	 */
	public void LogD(String message)
	{
		Logger.logD(TAG + ": " + message);
	}

	/**
	 * The model decides from the subtitle parameter and the given rendered layout whether the text
	 * is ellipsized.
	 */
	public void checkMoreVisibility(Layout layout)
	{
		premiumModel.checkIsEllipsized(getSubtitle(), layout);
	}

	public void destroy()
	{
		premiumModel.destroy();
	}

	public void fetchHTMLDescription()
	{
		premiumModel.fetchSubscriptionDescription();
	}

	@Override
	public void fetchedModel(Model model)
	{
		LogD("Fetched model");
		if(model instanceof PostsModel)
		{
			premiumListener.fetchedPremiumPosts(((PostsModel) model).getPosts());
		}
	}

	@Override
	public void fetchingFailed()
	{
		LogD("Failed to fetch model");
		premiumListener.failedToFetchPremiumPosts();
	}

	public void fillText()
	{
		premiumListener.fillTheTitles(params.get(PREMIUM_TITLE_KEY), getSubtitle());
	}

	public String getErrorMessage()
	{
		return premiumModel.getErrorMessage();
	}

	public String getSkuName()
	{
		return params.get(PREMIUM_SKU_NAME_KEY);
	}

	public String getSubtitle()
	{
		return params.get(PREMIUM_DESCRIPTION_KEY);
	}

	public String getToolbarTitle()
	{
		return premiumModel.getToolbarTitle(getSkuName());
	}

	public void handleItemPressed(boolean allowPlay, PostModel post)
	{
		// The post is stored in the model first, so requestPostBundle can build the bundle for it
		// later.
		premiumModel.setPostToOpen(post);
		// A post with no show counts as not premium.
		boolean premiumShow = post.getShow() != null && post.getShow().isPremium();

		// For a premium show: allowPlay false means not subscribed; allowPlay true but no
		// registered user also means not subscribed. Any other case opens the post with
		// hasPurchase equal to allowPlay. For example, allowPlay false on a non-premium show calls
		// handleSelectedItem(false).
		if(!allowPlay && premiumShow)
		{
			premiumListener.userNotSubscribed();
		} else
		{
			if(allowPlay && !premiumModel.isUserRegistered() && premiumShow)
			{
				premiumListener.userNotSubscribed();
			} else
			{
				handleSelectedItem(allowPlay);
			}
		}
	}

	public void handleSelectedItem(boolean hasPurchase)
	{
		// The bundle is built from the list-source parameter and the purchase flag.
		premiumListener.openSelectedPost(premiumModel.requestPostBundle(params.get(PREMIUM_LIST_SOURCE_KEY), hasPurchase));
	}

	public void loadImage(DraweeController current)
	{
		LogD("Try to load Premium Image");

		// The image key comes from the parameters; the model builds a controller from it and the
		// current one only after confirming the image exists.
		String key = params.get(PREMIUM_IMAGE_KEY);
		if(premiumModel.checkImageExists(key))
		{
			premiumListener.preparedToLoadImage(premiumModel.getController(key, current), premiumModel.getDraweeHierarchy());
		} else
		{
			LogD("Premium image not found");
			premiumListener.failedToLoadImage();
		}
	}

	@Override
	public void moreClick()
	{
		premiumListener.moreClick();
	}

	public void onMoreButtonClick(Activity activity, String fullText)
	{
		premiumModel.prepareFullTextDialog(activity, fullText);
	}

	public void requestPremiumShows()
	{
		premiumModel.requestPremiumShows(params.get(PREMIUM_LIST_SOURCE_KEY));
	}

	/**
	 * The map is stored even when it is empty; an empty map also makes the listener mark the page
	 * invalid.
	 */
	public void setParams(Map<String, String> params)
	{
		this.params = params;
		if(params.size() == 0)
		{
			LogD("params not found. Page not valid");
			premiumListener.pageNotValid();
		}
	}

	public void setUpGravity()
	{
		// An RTL locale gives RIGHT gravity and the RTL close icon; any other locale gives LEFT
		// gravity and the standard icon.
		premiumListener.gravityChanged(LocaleUtils.getInstance().isRtlLocale() ? Gravity.RIGHT : Gravity.LEFT);
		premiumListener.onCloseItemSetup(LocaleUtils.getInstance().isRtlLocale() ? R.drawable.ic_action_close_rtl : R.drawable.ic_action_close);
	}

	@Override
	public void subscriptionDescriptionFetched(Spanned fetched)
	{
		premiumListener.htmlDescriptionFetched(fetched);
	}

	@Override
	public void subtitleTextChanged(CharSequence text)
	{
		premiumListener.onSubtitleChanged(text);
	}

	/**
	 * Callbacks through which the presenter reports fetch results, image readiness, layout
	 * direction and navigation to the page.
	 */
	public interface PremiumPodcastListener {

		void fetchedPremiumPosts(ArrayList<PostModel> posts);

		void failedToFetchPremiumPosts();

		void openSelectedPost(Bundle bundle);

		void fillTheTitles(String title, String subtitle);

		void pageNotValid();

		void userNotSubscribed();

		void failedToLoadImage();

		void preparedToLoadImage(DraweeController controller, GenericDraweeHierarchy draweeHierarchy);

		void gravityChanged(int gravity);

		void moreClick();

		void onSubtitleChanged(CharSequence subtitle);

		void htmlDescriptionFetched(Spanned subscriptionDescription);

		void onCloseItemSetup(int iconRes);
	}
}
