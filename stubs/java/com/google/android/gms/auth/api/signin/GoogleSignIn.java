// Stand-in for Google Sign-In (play-services-auth), which is not served here. No sign-in service
// is rebuilt: there is never an account. Any sign-in result is a completed Task that fails with
// ApiException status 12501 (sign-in cancelled); no token is ever given.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Fails the same way for any intent, even null; Play services reads the sign-in result the
        // intent carries.
        return Task.forException(new ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled: Google Sign-In is not available in this build"));
    }
}
