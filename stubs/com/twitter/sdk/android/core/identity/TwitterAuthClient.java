/*
 * Stand-in for Twitter Kit's TwitterAuthClient (twitter-core, not served here). Sign-in with
 * Twitter is not available: every authorization fails at once.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        callback.failure(new TwitterException("Sign-in with Twitter is not available"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
