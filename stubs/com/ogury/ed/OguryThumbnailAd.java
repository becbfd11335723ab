/*
 * Stand-in for Ogury's thumbnail ad (the Ogury SDK and its ad server are not served). No ad is
 * requested: load() reports the ad loaded, show() puts a plain placeholder view of the loaded size
 * on the activity's screen at the given position, and the placeholder closes on a tap (or with its
 * screen) and reports the close. A black-listed activity, or a black-listed fragment that the user
 * sees (the resumed one), gets no placeholder.
 */
package com.ogury.ed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OguryThumbnailAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OguryThumbnailAdListener listener;
    private List<Class<? extends Activity>> blackListActivities = Collections.emptyList();
    private List<Class<? extends Fragment>> blackListFragments = Collections.emptyList();
    private boolean loaded = false;
    private int maxWidth;
    private int maxHeight;
    private View adView;

    /**
     * No ad server is asked, so the context and the ad unit id are not kept.
     */
    public OguryThumbnailAd(Context context, String adUnitId) {
    }

    public void setListener(OguryThumbnailAdListener listener) {
        this.listener = listener;
    }

    @SafeVarargs
    public final void setBlackListActivities(Class<? extends Activity>... activities) {
        blackListActivities = Arrays.asList(activities);
    }

    @SafeVarargs
    public final void setBlackListFragments(Class<? extends Fragment>... fragments) {
        blackListFragments = Arrays.asList(fragments);
    }

    public void setWhiteListPackages(String... packages) {
        // The placeholder stays in the activity it was shown in, so there is no other package to
        // follow into.
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Sizes are in dp. The load completes on the main thread, as a network answer would.
     */
    public void load(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Margins are in dp from the top left corner of the activity's content. The placeholder comes
     * up on the main thread's next turn, once a tab change has resumed the tab that the user sees.
     */
    public void show(final Activity activity, final int leftMargin, final int topMargin) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                place(activity, leftMargin, topMargin);
            }
        });
    }

    private void place(Activity activity, int leftMargin, int topMargin) {
        if (!loaded || adView != null || isBlackListed(activity)) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;

        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad  \u00d7");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        placeholder.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(maxWidth * density), Math.round(maxHeight * density));
        params.leftMargin = Math.round(leftMargin * density);
        params.topMargin = Math.round(topMargin * density);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        });
        // The close is reported when the placeholder leaves the screen: after a tap, or with its
        // activity.
        placeholder.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (adView == view) {
                    adView = null;
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }
            }
        });

        adView = placeholder;
        loaded = false;
        content.addView(placeholder, params);
        if (listener != null) {
            listener.onAdDisplayed();
        }
    }

    private boolean isBlackListed(Activity activity) {
        if (blackListActivities.contains(activity.getClass())) {
            return true;
        }
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isResumed() && blackListFragments.contains(fragment.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }
}
