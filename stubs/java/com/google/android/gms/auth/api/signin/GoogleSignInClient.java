// Stand-in for Google Sign-In (play-services-auth): the client. Its sign-in intent names an
// action that no activity handles, so no sign-in screen opens; sign-out succeeds at once, since
// nobody is ever signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    static final String ACTION_UNAVAILABLE = "com.google.android.gms.auth.api.signin.STAND_IN_UNAVAILABLE";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_UNAVAILABLE);
    }

    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
