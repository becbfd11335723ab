/*
 * Resolves a URL's redirect chain. The caller sets an OnRedirectHandler, starts the thread and may
 * cancel it. Each hop opens a new HttpURLConnection with automatic following off, so run sees
 * every 3xx status and its Location header. The handler hears each hop through OnRedirect and can
 * end the chain through shouldFollow, both called from run, while OnFinished is posted to the main
 * looper.
 */
package com.sollavo.core.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows the HTTP redirects of a URL on its own thread, then reports the final URL on the main
 * thread through OnFinished (null when the URL could not be reached). A cancelled resolver reports
 * nothing more.
 */
public class RedirectResolver extends Thread {
    /**
     * At most ten requests are made. When all ten redirect, the tenth Location is reported without
     * being requested.
     */
    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT = 10000;

    private final Uri _uri;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private OnRedirectHandler _handler;
    /**
     * volatile because cancel runs on another thread than run. The flag is checked before each
     * request and again on the main thread just before OnFinished.
     */
    private volatile boolean _cancelled;

    public interface OnRedirectHandler {
        void OnRedirect(Uri from, Uri to, int responseCode);

        boolean shouldFollow(Uri uri);

        void OnFinished(Uri uri);
    }

    public RedirectResolver(Uri uri) {
        _uri = uri;
    }

    public void setOnRedirectHandler(OnRedirectHandler handler) {
        _handler = handler;
    }

    public void cancel() {
        _cancelled = true;
        interrupt();
    }

    @Override
    public void run() {
        Uri current = _uri;
        try {
            for (int i = 0; i < MAX_REDIRECTS && !_cancelled; i++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(current.toString()).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                // A non-3xx status, or a 3xx with no Location header, ends the chain with the
                // current URL as the result.
                if (code < 300 || code >= 400 || location == null) {
                    break;
                }
                // Resolving against the current URL turns a relative Location such as ../next into
                // an absolute one.
                Uri next = Uri.parse(new URL(new URL(current.toString()), location).toString());
                Logger.logD("RedirectResolver: " + current + " redirects [" + code + "] to " + next);
                if (_handler != null) {
                    _handler.OnRedirect(current, next, code);
                }
                if (_handler != null && !_handler.shouldFollow(next)) {
                    break;
                }
                current = next;
            }
        } catch (IOException e) {
            Logger.logE("RedirectResolver: cannot resolve " + current, e);
            // Any I/O failure, including a malformed Location, reports null instead of the last
            // URL reached.
            current = null;
        }
        final Uri result = current;
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_cancelled && _handler != null) {
                    _handler.OnFinished(result);
                }
            }
        });
    }
}
