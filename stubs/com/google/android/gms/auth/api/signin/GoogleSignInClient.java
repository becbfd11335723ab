/*
 * Stand-in for Google Sign-In's client (play-services-auth, not served here). Its sign-in screen
 * is GoogleSignInStandInActivity, which closes at once without an account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, GoogleSignInStandInActivity.class);
    }
}
