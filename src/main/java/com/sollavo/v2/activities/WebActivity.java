/*
 * Shows one web page in a WebView under the base toolbar, with the station chooser hidden.
 * getWebActivityIntent packs the URL, the title and three flags into the intent's extras, and
 * onCreate and onContentViewSet read them back. setContentView in onCreate calls onContentViewSet,
 * so the title is set before the WebView is configured. The back key moves through the page's own
 * history before it leaves the screen.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollavo.core.utils.Logger;
import com.nobexinc.v2.rc.R;

/**
 * Shows a post's page in a WebView, under the post's title (else its URL).
 */
public class WebActivity extends TrackableActivity {

    /**
     * These keys are shared by getWebActivityIntent and the reads below; a flag that is missing
     * from the intent reads as false.
     */
    private static final String URL_KEY = "com.sollavo.WebActivity.URL";
    private static final String TITLE_KEY = "com.sollavo.WebActivity.TITLE";
    private static final String FULL_SCREEN_KEY = "com.sollavo.WebActivity.FULL_SCREEN";
    private static final String ALLOW_ZOOM_KEY = "com.sollavo.WebActivity.ALLOW_ZOOM";
    private static final String IS_VIDEO_KEY = "com.sollavo.WebActivity.IS_VIDEO";

    private WebView webView;

    /**
     * @param fullScreen hides the toolbar
     * @param allowZoom  lets the page be zoomed
     * @param isVideo    lets the page's video start without a tap
     */
    public static Intent getWebActivityIntent(Context context, String url, String title, boolean fullScreen, boolean allowZoom, boolean isVideo) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(FULL_SCREEN_KEY, fullScreen);
        intent.putExtra(ALLOW_ZOOM_KEY, allowZoom);
        intent.putExtra(IS_VIDEO_KEY, isVideo);
        return intent;
    }

    /**
     * Without this override, setupStationSpinner would show the chooser whenever the config has
     * more than one station.
     */
    @Override
    protected boolean showStationSpinner() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar exists only after this call, so the full-screen hiding has to come after it.
        setContentView(R.layout.activity_web);
        if (getIntent().getBooleanExtra(FULL_SCREEN_KEY, false)) {
            getToolbar().setVisibility(View.GONE);
        }

        final View loadingView = findViewById(R.id.loadingProgressBar);
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(getIntent().getBooleanExtra(ALLOW_ZOOM_KEY, false));
        // This is the inverse of isVideo: isVideo true gives false here, so the video plays
        // without a tap.
        settings.setMediaPlaybackRequiresUserGesture(!getIntent().getBooleanExtra(IS_VIDEO_KEY, false));
        // Links open in this WebView, not in a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
            }
        });
        String url = getIntent().getStringExtra(URL_KEY);
        Logger.logD("WebActivity: Load " + url);
        webView.loadUrl(url);
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        String title = getIntent().getStringExtra(TITLE_KEY);
        // When the title is null or empty, the URL is shown in its place.
        setToolbarTitle(TextUtils.isEmpty(title) ? getIntent().getStringExtra(URL_KEY) : title);
    }

    @Override
    public void onBackPressed() {
        // webView is still null if the back key comes before onCreate has assigned it; in that
        // case the screen just closes.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
