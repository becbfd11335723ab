/*
 * Presenter for the contact screen that registers itself as the GetInTouchModel's listener and
 * passes the model's setup results on to the view's GetInTouchListener. setupContactList and
 * setupAdapter start work in the model, whose adapterConfigured, configuredSuccess and
 * failedToConfigure callbacks come back here and are forwarded. A contact tap is reported to
 * analytics and then sent to the listener method for its type, together with the model's contact
 * data. It also creates and loads a Google or Facebook banner ad in a given container.
 */
package com.sollavo.v2.presenters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.sollavo.v2.models.mvp.GetInTouchModel;

public class GetInTouchPresenter implements GetInTouchModel.GetInTouchModelListener {

	private GetInTouchModel model;

	private GetInTouchListener listener;

	private com.facebook.ads.AdView facebookBannerAd;
	private AdView chatBannerAd;

	/**
	 * Returns null when there is no ad unit id. Unlike the chat banner, the Google view here uses
	 * SMART_BANNER, while the Facebook view keeps the 50-high banner.
	 */
	private View getAdView(Context context)
	{
		String adUnitId = model.getAdUnitId();

		if(!TextUtils.isEmpty(adUnitId))
		{
			if(model.isGoogleAd())
			{
				AdView result = new AdView(context);
				result.setAdSize(AdSize.SMART_BANNER);
				result.setAdUnitId(model.getAdUnitId());
				return result;

			} else
			{
				return new com.facebook.ads.AdView(context, adUnitId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
			}
		}
		return null;
	}

	/**
	 * The branch decides which field is filled, so the cast from getAdView must match the model's
	 * isGoogleAd answer.
	 */
	public void initAdAndRequest(ViewGroup container)
	{
		if(model.isGoogleAd())
		{
			chatBannerAd = (AdView) getAdView(container.getContext());
			if(chatBannerAd != null)
			{
				container.addView(chatBannerAd);

				AdRequest adRequest = new AdRequest.Builder().build();
				chatBannerAd.loadAd(adRequest);
			}
		} else
		{
			facebookBannerAd = (com.facebook.ads.AdView) getAdView(container.getContext());
			if(facebookBannerAd != null)
			{
				container.addView(facebookBannerAd);

				facebookBannerAd.loadAd();
			}
		}
	}

	@Override
	public void onItemClick(GetInTouchModel.ContactType item)
	{
		// Analytics is reported before dispatch, so it is recorded even for types the switch does
		// not handle.
		AnalyticsHelper.reportGetInTouchByType(item);

		// Every handled type passes the same object from model.getGetInTouchModel(); any other
		// ContactType value leads to no callback.
		switch(item)
		{
			case EMAIL:
				listener.onEmailClicked(model.getGetInTouchModel());
				break;
			case CALL:
				listener.onCallClicked(model.getGetInTouchModel());
				break;
			case SMS:
				listener.onSmsClicked(model.getGetInTouchModel());
				break;
			case TWITTER:
				listener.onTwitterClicked(model.getGetInTouchModel());
				break;
		}
	}

	public void setupAdapter()
	{
		model.generateAdapter();
	}

	public void setupContactList()
	{
		model.setupList();
	}

	public interface GetInTouchListener
	{
		void adapterConfigured(ContactUsAdapter adapter);

		void OnConfigured();

		void failedToConfigure();

		void onCallClicked(com.sollavo.core.models.GetInTouchModel callModel);

		void onEmailClicked(com.sollavo.core.models.GetInTouchModel emailModel);

		void onSmsClicked(com.sollavo.core.models.GetInTouchModel smsModel);

		void onTwitterClicked(com.sollavo.core.models.GetInTouchModel twitterModel);
	}

	/**
	 * Registering as the model's listener routes the model's three callbacks through this
	 * presenter and on to the given listener.
	 */
	public GetInTouchPresenter(GetInTouchModel model, GetInTouchListener listener)
	{
		this.model = model;
		this.model.setListener(this);
		this.listener = listener;
	}

	@Override
	public void adapterConfigured(ContactUsAdapter adapter)
	{
		listener.adapterConfigured(adapter);
	}

	/**
	 * The model's configuredSuccess is forwarded as the listener's OnConfigured.
	 */
	@Override
	public void configuredSuccess()
	{
		listener.OnConfigured();
	}

	@Override
	public void failedToConfigure()
	{
		listener.failedToConfigure();
	}
}
