/*
 * Stand-in for Ogury's thumbnail ad listener (the Ogury SDK is not served): the events that the
 * stand-in OguryThumbnailAd reports.
 */
package com.ogury.ed;

import com.ogury.core.OguryError;

public interface OguryThumbnailAdListener {
    void onAdLoaded();

    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();

    void onAdError(OguryError error);
}
