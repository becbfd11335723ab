package com.sollavo.v2.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.v2.view.NativeAdView;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the content adapter of a feed and places a native ad row before the content row at the
 * start position, then after every frequency content rows. Ads are placed only between content
 * rows, never after the last one.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FeedNativeAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int AD_VIEW_TYPE = Integer.MAX_VALUE;

    private final boolean useLargeImage;
    private final ClientFeaturesModel featuresModel;
    private RecyclerView.Adapter adapter;
    private int noOfDataBetweenAds;
    private int adStartPosition;
    private boolean canRequestAd = true;
    private final List<NativeAdView> adViews = new ArrayList<>();

    private final RecyclerView.AdapterDataObserver contentObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    public FeedNativeAdsAdapter(boolean useLargeImage, ClientFeaturesModel featuresModel) {
        this.useLargeImage = useLargeImage;
        this.featuresModel = featuresModel;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(contentObserver);
        }
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(contentObserver);
        notifyDataSetChanged();
    }

    public void setNoOfDataBetweenAds(int noOfDataBetweenAds) {
        this.noOfDataBetweenAds = noOfDataBetweenAds;
        notifyDataSetChanged();
    }

    public void setAdStartPosition(int adStartPosition) {
        this.adStartPosition = adStartPosition;
        notifyDataSetChanged();
    }

    /**
     * Lets the ad rows request ads, e.g. only while their page is the visible one.
     */
    public void setCanRequestAd(boolean canRequestAd) {
        this.canRequestAd = canRequestAd;
        for (NativeAdView adView : adViews) {
            requestAd(adView);
        }
    }

    /**
     * The number of ads placed before the content row at the given content position, so that
     * position + getAdCount(position) is its place in the list.
     */
    public int getAdCount(int position) {
        if (position < adStartPosition) {
            return 0;
        }
        // A frequency below one places only the first ad.
        if (noOfDataBetweenAds < 1) {
            return 1;
        }
        return 1 + (position - adStartPosition) / noOfDataBetweenAds;
    }

    private int getContentCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private boolean isAdPosition(int position) {
        if (position < adStartPosition) {
            return false;
        }
        if (noOfDataBetweenAds < 1) {
            return position == adStartPosition;
        }
        return (position - adStartPosition) % (noOfDataBetweenAds + 1) == 0;
    }

    /**
     * The content position of a list position that holds no ad.
     */
    private int getContentPosition(int position) {
        if (position < adStartPosition) {
            return position;
        }
        if (noOfDataBetweenAds < 1) {
            return position - 1;
        }
        return position - 1 - (position - adStartPosition) / (noOfDataBetweenAds + 1);
    }

    @Override
    public int getItemCount() {
        int contentCount = getContentCount();
        return contentCount == 0 ? 0 : contentCount + getAdCount(contentCount - 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (isAdPosition(position)) {
            return AD_VIEW_TYPE;
        }
        return adapter.getItemViewType(getContentPosition(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == AD_VIEW_TYPE) {
            int layout = useLargeImage ? R.layout.feed_native_ad_large : R.layout.feed_native_ad_small;
            NativeAdView adView = (NativeAdView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            if (featuresModel != null && featuresModel.getFeatureAds() != null) {
                adView.attachAdsModel(featuresModel.getFeatureAds());
            }
            adViews.add(adView);
            return new AdViewHolder(adView);
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdViewHolder) {
            requestAd((NativeAdView) holder.itemView);
        } else {
            adapter.onBindViewHolder(holder, getContentPosition(position));
        }
    }

    /**
     * Fetches an ad for the row when requests are allowed and it has none yet; a row whose ad
     * failed is hidden.
     */
    private void requestAd(NativeAdView adView) {
        adView.setAllowAdRequest(canRequestAd);
        if (canRequestAd && !adView.isAdAvailable() && !adView.isAdFailed()) {
            adView.fetchAd();
        }
        adView.setVisibility(adView.isAdFailed() ? View.GONE : View.VISIBLE);
    }

    static class AdViewHolder extends RecyclerView.ViewHolder {
        AdViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
