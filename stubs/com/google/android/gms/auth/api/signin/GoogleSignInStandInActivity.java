/*
 * Stand-in for Google's sign-in screen (play-services-auth, not served here): it closes at once as
 * cancelled, so the caller gets a failed sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

public class GoogleSignInStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
