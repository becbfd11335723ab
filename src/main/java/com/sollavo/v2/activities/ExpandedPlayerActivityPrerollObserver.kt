/*
 * Shows a preroll advert as a WebView in a non-cancelable dialog, then resumes playback when the
 * time is up. Each emission supplies frameUrl, the page to load, and time, the length in seconds.
 * Links load in the same WebView, except phone links, which open the dialer and clear
 * shouldContinuePlayAfterPreroll so that playNow is skipped at the end. The dialog appears only
 * when GcmRegisterUtils.checkForLiveActivity returns true.
 */
package com.sollavo.v2.activities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.Logger

/**
 * Preroll advert observer
 */
internal class ExpandedPlayerActivityPrerollObserver(private val activity: ExpandedPlayerActivity) : Observer<Map<String, Any>> {
    override fun onChanged(value: Map<String, Any>) {
        Logger.logD(ExpandedPlayerActivity.TAG + " : Preroll dialog livedata changed.")
        val mUrl = value["frameUrl"].toString()
        // time must be an Int number of seconds, and the cast throws on any other type.
        val nDuration = value["time"] as Int
        Logger.logD("${ExpandedPlayerActivity.TAG} : Create a new preroll dialog")
        activity.prerollAdBuilder = AlertDialog.Builder(activity)
        // Not cancelable, so neither back nor an outside tap closes the dialog; only the timer
        // does.
        activity.prerollAdBuilder?.setCancelable(false)
        activity.prerollAdBuilder?.setOnKeyListener { _, keyCode, keyEvent ->
            // Back key navigates inside the preroll WebView while it has history
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only the key-down half is handled. If the page has history it goes back and the
                // key is consumed; otherwise false lets the event pass.
                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    if (activity.prerollAdView?.canGoBack()!!) {
                        activity.prerollAdView?.goBack()
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
        Logger.logD("${ExpandedPlayerActivity.TAG} : Create preroll WebView")
        activity.prerollAdView = WebView(activity)
        activity.prerollAdView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                var result = true
                // The tel: check runs only on API 21 and above, and below that the superclass
                // result is returned instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val url = request.url.toString()
                    // Phone links open the dialer instead of loading in the WebView
                    result = if (url.startsWith("tel:")) {
                        Logger.logD("${ExpandedPlayerActivity.TAG} : preroll WebView on Phone pressed")
                        // The page reloads before the dialer opens, and playback after the preroll
                        // is cancelled.
                        view.reload()
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        activity.startActivity(intent)
                        activity.shouldContinuePlayAfterPreroll = false

                        true
                    } else {
                        // Any other link loads inside the preroll view and restores playback after
                        // the preroll.
                        view.loadUrl(url)
                        activity.shouldContinuePlayAfterPreroll = true

                        true
                    }
                }

                return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    super.shouldOverrideUrlLoading(view, request)
                } else result
            }

            // The string-URL overload applies the same rules.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("tel:")) {

                    view.reload()
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    activity.startActivity(intent)
                    activity.shouldContinuePlayAfterPreroll = false

                    return true
                } else {
                    view.loadUrl(url)
                    activity.shouldContinuePlayAfterPreroll = true

                    return true
                }
            }
        }
        activity.prerollAdView?.loadUrl(mUrl)
        activity.prerollAdBuilder?.setView(activity.prerollAdView)
        // If the check fails, the WebView still loads but no dialog is shown and no playback timer
        // starts.
        if (GcmRegisterUtils.checkForLiveActivity(activity)) {
            Logger.logD("${ExpandedPlayerActivity.TAG} : App in foreground. Show preroll dialog")
            val prerollDialog = activity.prerollAdBuilder?.show()
            // The delay is time times 1000 ms, so time 15 waits 15000 ms. It then dismisses, plays
            // if still allowed, resets the flag to true and drops the WebView.
            Handler().postDelayed({
                prerollDialog?.dismiss()
                if (activity.shouldContinuePlayAfterPreroll) {
                    activity.playNow(null)
                }
                activity.shouldContinuePlayAfterPreroll = true
                activity.prerollAdView = null
            }, (nDuration * 1000).toLong())
        }
    }
}
